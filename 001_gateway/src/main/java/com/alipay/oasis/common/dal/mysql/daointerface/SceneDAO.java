/*
 * Looks up one scene row by its scene id.
 */
package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.SceneDO;

/**
 * The scenes.
 */
public interface SceneDAO {
    SceneDO querySingle(String sceneId);
}
