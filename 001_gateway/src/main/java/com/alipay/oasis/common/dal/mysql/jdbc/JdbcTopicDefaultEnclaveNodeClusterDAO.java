/*
 * Finds the default enclave node cluster of a topic in topic_default_enclave_node_cluster.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.TopicDefaultEnclaveNodeClusterDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.TopicDefaultEnclaveNodeClusterDO;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcTopicDefaultEnclaveNodeClusterDAO extends BaseJdbcDAO<TopicDefaultEnclaveNodeClusterDO> implements TopicDefaultEnclaveNodeClusterDAO {

    public JdbcTopicDefaultEnclaveNodeClusterDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, TopicDefaultEnclaveNodeClusterDO.class);
    }

    @Override
    public TopicDefaultEnclaveNodeClusterDO queryByTopic(String topicId) {
        // Only the first matching row is returned, or null when the topic has no default; any
        // further rows for the same topic are ignored.
        return first("SELECT * FROM topic_default_enclave_node_cluster WHERE topic_id = ?", topicId);
    }
}
