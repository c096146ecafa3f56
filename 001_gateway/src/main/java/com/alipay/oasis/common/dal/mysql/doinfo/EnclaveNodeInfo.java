package com.alipay.oasis.common.dal.mysql.doinfo;

import com.alipay.oasis.proto.Common;

/**
 * Struct info of an enclave node: where it is served and its state in its cluster.
 */
public class EnclaveNodeInfo {
    private String host;
    private String zone;
    /**
     * Null when struct_info has no status. The host and zone strings are likewise null when
     * absent.
     */
    private Common.EnclaveNodeStatus status;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Common.EnclaveNodeStatus getStatus() {
        return status;
    }

    public void setStatus(Common.EnclaveNodeStatus status) {
        this.status = status;
    }
}
