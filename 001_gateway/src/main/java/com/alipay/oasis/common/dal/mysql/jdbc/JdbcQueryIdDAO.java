/*
 * Stores and fetches the rows of async queries in query_id.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.QueryIdDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.QueryIdDO;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcQueryIdDAO extends BaseJdbcDAO<QueryIdDO> implements QueryIdDAO {

    public JdbcQueryIdDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, QueryIdDO.class);
    }

    @Override
    public QueryIdDO querySingle(String queryId) {
        // Null when the query id was never inserted.
        return first("SELECT * FROM query_id WHERE query_id = ?", queryId);
    }

    @Override
    public int insert(QueryIdDO queryIdDO) {
        // Writes the four columns in order and returns the affected-row count from JdbcTemplate, 1
        // for a stored row; struct_info goes in as whatever JSON text the object holds.
        return jdbcTemplate.update(
                "INSERT INTO query_id (query_id, topic_id, enclave_node_cluster_id, struct_info) VALUES (?, ?, ?, ?)",
                queryIdDO.getQueryId(), queryIdDO.getTopicId(), queryIdDO.getEnclaveNodeClusterId(),
                queryIdDO.getStructInfo());
    }
}
