package com.alipay.oasis.common.dal.mysql.dataobject;

/**
 * The load status of an enclave config on an enclave node (table enclave_config_map); the status
 * is an EnclaveConfigMapStatus name.
 */
public class EnclaveConfigMapDO {
    private String enclaveConfigId;
    private String enclaveNodeId;
    /**
     * Text equal to an EnclaveConfigMapStatus name. Renaming a constant stops it matching stored
     * rows.
     */
    private String status;

    public String getEnclaveConfigId() {
        return enclaveConfigId;
    }

    public void setEnclaveConfigId(String enclaveConfigId) {
        this.enclaveConfigId = enclaveConfigId;
    }

    public String getEnclaveNodeId() {
        return enclaveNodeId;
    }

    public void setEnclaveNodeId(String enclaveNodeId) {
        this.enclaveNodeId = enclaveNodeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
