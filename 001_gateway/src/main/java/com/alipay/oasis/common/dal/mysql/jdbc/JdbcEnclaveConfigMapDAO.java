/*
 * Lists the enclave_config_map rows of one config as EnclaveConfigMapDO, each naming an enclave
 * node and its load status.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigMapDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigMapDO;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcEnclaveConfigMapDAO extends BaseJdbcDAO<EnclaveConfigMapDO> implements EnclaveConfigMapDAO {

    public JdbcEnclaveConfigMapDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, EnclaveConfigMapDO.class);
    }

    @Override
    public List<EnclaveConfigMapDO> queryByEnclaveConfigId(String enclaveConfigId) {
        // An empty list when the config is mapped to no node.
        return list("SELECT * FROM enclave_config_map WHERE enclave_config_id = ?", enclaveConfigId);
    }
}
