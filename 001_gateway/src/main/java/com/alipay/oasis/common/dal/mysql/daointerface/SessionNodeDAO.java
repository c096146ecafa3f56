/*
 * Lookups of session nodes: the whole table, one node by id, or every node of one session.
 */
package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeDO;

import java.util.List;

/**
 * The enclave nodes of the sessions.
 */
public interface SessionNodeDAO {
    List<SessionNodeDO> queryAll();

    SessionNodeDO querySingle(String sessionNodeId);

    List<SessionNodeDO> queryBySessionNodeCluster(String sessionNodeClusterId);
}
