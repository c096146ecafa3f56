/*
 * Bean for one enclave_node_cluster_topic row, linking a topic to one cluster that serves it;
 * JdbcEnclaveNodeClusterTopicDAO returns every such row of a topic.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

/**
 * An enclave node cluster that serves a topic (table enclave_node_cluster_topic).
 */
public class EnclaveNodeClusterTopicDO {
    private String enclaveNodeClusterId;
    private String topicId;

    public String getEnclaveNodeClusterId() {
        return enclaveNodeClusterId;
    }

    public void setEnclaveNodeClusterId(String enclaveNodeClusterId) {
        this.enclaveNodeClusterId = enclaveNodeClusterId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }
}
