/*
 * Bean for one query_id row, read and inserted by JdbcQueryIdDAO; the session and the chosen
 * enclave node live in struct_info as a QueryIdInfo.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

import com.alipay.oasis.common.dal.mysql.doinfo.QueryIdInfo;

/**
 * An async query and the enclave node it was handed to (table query_id).
 */
public class QueryIdDO extends BaseStructInfoDO<QueryIdInfo> {
    private String queryId;
    private String topicId;
    private String enclaveNodeClusterId;

    /**
     * Binds struct_info to QueryIdInfo; call setStructInfo(info) before insert, which writes the
     * JSON text as it is stored.
     */
    public QueryIdDO() {
        super(QueryIdInfo.class);
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getEnclaveNodeClusterId() {
        return enclaveNodeClusterId;
    }

    public void setEnclaveNodeClusterId(String enclaveNodeClusterId) {
        this.enclaveNodeClusterId = enclaveNodeClusterId;
    }
}
