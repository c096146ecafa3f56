/*
 * Bean for one enclave_node row; host, zone and status are not columns but fields of an
 * EnclaveNodeInfo parsed from struct_info.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveNodeInfo;

/**
 * An enclave node of an enclave node cluster (table enclave_node).
 */
public class EnclaveNodeDO extends BaseStructInfoDO<EnclaveNodeInfo> {
    private String enclaveNodeId;
    /**
     * Matched by queryByEnclaveNodeCluster to list the nodes of a cluster.
     */
    private String enclaveNodeClusterId;

    /**
     * Needed by BeanPropertyRowMapper; binds struct_info to EnclaveNodeInfo.
     */
    public EnclaveNodeDO() {
        super(EnclaveNodeInfo.class);
    }

    public String getEnclaveNodeId() {
        return enclaveNodeId;
    }

    public void setEnclaveNodeId(String enclaveNodeId) {
        this.enclaveNodeId = enclaveNodeId;
    }

    public String getEnclaveNodeClusterId() {
        return enclaveNodeClusterId;
    }

    public void setEnclaveNodeClusterId(String enclaveNodeClusterId) {
        this.enclaveNodeClusterId = enclaveNodeClusterId;
    }
}
