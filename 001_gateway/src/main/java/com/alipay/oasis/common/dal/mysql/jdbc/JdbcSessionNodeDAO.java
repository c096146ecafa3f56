/*
 * Reads session_node rows as SessionNodeDO: the whole table, one node by id, or every node of one
 * session.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.SessionNodeDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeDO;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcSessionNodeDAO extends BaseJdbcDAO<SessionNodeDO> implements SessionNodeDAO {

    public JdbcSessionNodeDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, SessionNodeDO.class);
    }

    @Override
    public List<SessionNodeDO> queryAll() {
        // Unfiltered, so each call loads all session nodes of all sessions.
        return list("SELECT * FROM session_node");
    }

    @Override
    public SessionNodeDO querySingle(String sessionNodeId) {
        // Null when no row matches.
        return first("SELECT * FROM session_node WHERE session_node_id = ?", sessionNodeId);
    }

    @Override
    public List<SessionNodeDO> queryBySessionNodeCluster(String sessionNodeClusterId) {
        // An empty list for a session with no nodes.
        return list("SELECT * FROM session_node WHERE session_node_cluster_id = ?", sessionNodeClusterId);
    }
}
