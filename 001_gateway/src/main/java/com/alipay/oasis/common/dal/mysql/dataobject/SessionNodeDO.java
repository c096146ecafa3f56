/*
 * Bean for one session_node row, joining a session (sessionNodeClusterId) to one enclave node
 * (enclaveNodeId); the node's state in that session is a SessionNodeInfo inside struct_info.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

import com.alipay.oasis.common.dal.mysql.doinfo.SessionNodeInfo;

/**
 * An enclave node taking part in a session (table session_node).
 */
public class SessionNodeDO extends BaseStructInfoDO<SessionNodeInfo> {
    private String sessionNodeId;
    /**
     * Matched by queryBySessionNodeCluster to list every node of one session.
     */
    private String sessionNodeClusterId;
    private String enclaveNodeId;

    /**
     * Binds struct_info to SessionNodeInfo for fetchStructInfoCopy.
     */
    public SessionNodeDO() {
        super(SessionNodeInfo.class);
    }

    public String getSessionNodeId() {
        return sessionNodeId;
    }

    public void setSessionNodeId(String sessionNodeId) {
        this.sessionNodeId = sessionNodeId;
    }

    public String getSessionNodeClusterId() {
        return sessionNodeClusterId;
    }

    public void setSessionNodeClusterId(String sessionNodeClusterId) {
        this.sessionNodeClusterId = sessionNodeClusterId;
    }

    public String getEnclaveNodeId() {
        return enclaveNodeId;
    }

    public void setEnclaveNodeId(String enclaveNodeId) {
        this.enclaveNodeId = enclaveNodeId;
    }
}
