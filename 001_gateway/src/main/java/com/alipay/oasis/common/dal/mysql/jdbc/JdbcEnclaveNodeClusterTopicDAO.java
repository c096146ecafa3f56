/*
 * Lists which enclave node clusters serve a topic, reading enclave_node_cluster_topic through
 * BaseJdbcDAO.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveNodeClusterTopicDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeClusterTopicDO;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcEnclaveNodeClusterTopicDAO extends BaseJdbcDAO<EnclaveNodeClusterTopicDO> implements EnclaveNodeClusterTopicDAO {

    public JdbcEnclaveNodeClusterTopicDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, EnclaveNodeClusterTopicDO.class);
    }

    @Override
    public List<EnclaveNodeClusterTopicDO> queryByTopic(String topicId) {
        // Every matching row, in no set order since there is no ORDER BY; an empty list when no
        // cluster serves the topic.
        return list("SELECT * FROM enclave_node_cluster_topic WHERE topic_id = ?", topicId);
    }
}
