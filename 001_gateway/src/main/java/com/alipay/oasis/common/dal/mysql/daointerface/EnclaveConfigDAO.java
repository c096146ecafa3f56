/*
 * Lookups of enclave configs: one by its id, or every config that belongs to one scene.
 */
package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigDO;

import java.util.List;

/**
 * The enclave configs of the scenes.
 */
public interface EnclaveConfigDAO {
    EnclaveConfigDO querySingle(String configId);

    List<EnclaveConfigDO> queryBySceneId(String sceneId);
}
