/*
 * Reads enclave_node rows as EnclaveNodeDO: all of them, one by id, or those of one cluster.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveNodeDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcEnclaveNodeDAO extends BaseJdbcDAO<EnclaveNodeDO> implements EnclaveNodeDAO {

    public JdbcEnclaveNodeDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, EnclaveNodeDO.class);
    }

    @Override
    public List<EnclaveNodeDO> queryAll() {
        // No filter or paging, so every call loads the whole table into memory.
        return list("SELECT * FROM enclave_node");
    }

    @Override
    public EnclaveNodeDO querySingle(String enclaveNodeId) {
        // Null when the id is unknown.
        return first("SELECT * FROM enclave_node WHERE enclave_node_id = ?", enclaveNodeId);
    }

    @Override
    public List<EnclaveNodeDO> queryByEnclaveNodeCluster(String enclaveNodeClusterId) {
        // An empty list for a cluster with no nodes.
        return list("SELECT * FROM enclave_node WHERE enclave_node_cluster_id = ?", enclaveNodeClusterId);
    }
}
