/*
 * Reads session_node_cluster rows as SessionNodeClusterDO, either all sessions or one by id.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.SessionNodeClusterDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcSessionNodeClusterDAO extends BaseJdbcDAO<SessionNodeClusterDO> implements SessionNodeClusterDAO {

    public JdbcSessionNodeClusterDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, SessionNodeClusterDO.class);
    }

    @Override
    public List<SessionNodeClusterDO> queryAll() {
        // The whole table, expired sessions included, since the expired flag sits in struct_info
        // and is not filtered here.
        return list("SELECT * FROM session_node_cluster");
    }

    @Override
    public SessionNodeClusterDO querySingle(String sessionNodeClusterId) {
        // Null for an unknown session id.
        return first("SELECT * FROM session_node_cluster WHERE session_node_cluster_id = ?", sessionNodeClusterId);
    }
}
