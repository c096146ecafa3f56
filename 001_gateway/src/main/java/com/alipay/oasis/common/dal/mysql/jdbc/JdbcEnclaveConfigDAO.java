/*
 * Reads enclave_config rows as EnclaveConfigDO, by id or by scene, through BaseJdbcDAO.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigDO;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcEnclaveConfigDAO extends BaseJdbcDAO<EnclaveConfigDO> implements EnclaveConfigDAO {

    public JdbcEnclaveConfigDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, EnclaveConfigDO.class);
    }

    @Override
    public EnclaveConfigDO querySingle(String configId) {
        // Null when no row has this config_id.
        return first("SELECT * FROM enclave_config WHERE config_id = ?", configId);
    }

    @Override
    public List<EnclaveConfigDO> queryBySceneId(String sceneId) {
        // All configs of the scene; an empty list, not null, when there are none.
        return list("SELECT * FROM enclave_config WHERE scene_id = ?", sceneId);
    }
}
