/*
 * Adds an enclave cluster id to the host, topic and node id. getEnclaveReport uses it both inside
 * each per-node request and as the key of the merged report map.
 */
package com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice;

/**
 * 向Enclave节点发送http请求的参数，带clusterId
 **/
public class EnclaveParamWithClusterId extends EnclaveParam{
    private final String enclaveNodeClusterId;

    public EnclaveParamWithClusterId(String host, String topic, String enclaveNodeId, String enclaveNodeClusterId) {
        super(host, topic, enclaveNodeId);
        this.enclaveNodeClusterId = enclaveNodeClusterId;
    }

    public String getEnclaveNodeClusterId() {
        return enclaveNodeClusterId;
    }
}
