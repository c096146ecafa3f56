/*
 * Plain bean for one scene row, filled by BeanPropertyRowMapper; topicId is the key under which
 * enclave_node_cluster_topic and topic_default_enclave_node_cluster are queried.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

/**
 * A scene of a topic (table scene).
 */
public class SceneDO {
    private String sceneId;
    private String sceneName;
    private String topicId;

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }
}
