/*
 * Fetches one scene row by id as a SceneDO via BaseJdbcDAO.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.SceneDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.SceneDO;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcSceneDAO extends BaseJdbcDAO<SceneDO> implements SceneDAO {

    public JdbcSceneDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, SceneDO.class);
    }

    @Override
    public SceneDO querySingle(String sceneId) {
        // Null when no scene has this scene_id.
        return first("SELECT * FROM scene WHERE scene_id = ?", sceneId);
    }
}
