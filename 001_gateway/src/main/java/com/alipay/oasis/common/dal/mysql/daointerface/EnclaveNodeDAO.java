/*
 * Lookups of enclave nodes: the whole table, one node by id, or the members of one cluster.
 */
package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;

import java.util.List;

/**
 * The enclave nodes.
 */
public interface EnclaveNodeDAO {
    List<EnclaveNodeDO> queryAll();

    EnclaveNodeDO querySingle(String enclaveNodeId);

    List<EnclaveNodeDO> queryByEnclaveNodeCluster(String enclaveNodeClusterId);
}
