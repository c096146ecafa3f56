/*
 * Bean for one topic_default_enclave_node_cluster row; the DAO fetches it by topic_id and returns
 * only the first match, or null when the topic has no default.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

/**
 * The enclave node cluster a topic uses by default (table topic_default_enclave_node_cluster).
 */
public class TopicDefaultEnclaveNodeClusterDO {
    private String topicId;
    private String enclaveNodeClusterId;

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
