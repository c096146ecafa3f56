package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigMapDO;

import java.util.List;

/**
 * The load status of enclave configs on enclave nodes.
 */
public interface EnclaveConfigMapDAO {
    /**
     * Returns an empty list when the config appears on no node.
     */
    List<EnclaveConfigMapDO> queryByEnclaveConfigId(String enclaveConfigId);
}
