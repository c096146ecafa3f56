/*
 * Immutable addressing data for one enclave call. The host builds the URL, while the topic and
 * node id go into the ::-separated text prefix of the POST body, not into the URL.
 */
package com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice;

/**
 * 向Enclave节点发送http请求的参数
 **/
public class EnclaveParam {
    private final String host;
    private final String topic;
    private final String enclaveNodeId;

    public EnclaveParam(String host, String topic, String enclaveNodeId) {
        this.host = host;
        this.topic = topic;
        this.enclaveNodeId = enclaveNodeId;
    }

    public String getHost() {
        return this.host;
    }

    public String getTopic() {
        return this.topic;
    }

    public String getEnclaveNodeId() {
        return this.enclaveNodeId;
    }

}
