/*
 * Bean for one session_node_cluster row; the leader session node and the expired flag are not
 * columns but SessionNodeClusterInfo fields held as JSON in struct_info.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

import com.alipay.oasis.common.dal.mysql.doinfo.SessionNodeClusterInfo;

/**
 * A session: the enclave node cluster it runs on (table session_node_cluster).
 */
public class SessionNodeClusterDO extends BaseStructInfoDO<SessionNodeClusterInfo> {
    private String sessionNodeClusterId;
    private String enclaveNodeClusterId;

    /**
     * Required by BeanPropertyRowMapper; a null struct_info parses to an info whose leader is null
     * and whose expired flag is false.
     */
    public SessionNodeClusterDO() {
        super(SessionNodeClusterInfo.class);
    }

    public String getSessionNodeClusterId() {
        return sessionNodeClusterId;
    }

    public void setSessionNodeClusterId(String sessionNodeClusterId) {
        this.sessionNodeClusterId = sessionNodeClusterId;
    }

    public String getEnclaveNodeClusterId() {
        return enclaveNodeClusterId;
    }

    public void setEnclaveNodeClusterId(String enclaveNodeClusterId) {
        this.enclaveNodeClusterId = enclaveNodeClusterId;
    }
}
