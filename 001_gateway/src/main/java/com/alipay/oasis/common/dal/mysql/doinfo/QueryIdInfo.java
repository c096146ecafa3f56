package com.alipay.oasis.common.dal.mysql.doinfo;

/**
 * Struct info of an async query: its session, if any, and the enclave node that runs it.
 */
public class QueryIdInfo {
    /**
     * Null when the query belongs to no session. Check it before looking one up.
     */
    private String sessionId;
    private String enclaveNodeId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEnclaveNodeId() {
        return enclaveNodeId;
    }

    public void setEnclaveNodeId(String enclaveNodeId) {
        this.enclaveNodeId = enclaveNodeId;
    }
}
