/*
 * Lookups of sessions: every session row, or a single one by its session node cluster id.
 */
package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;

import java.util.List;

/**
 * The sessions.
 */
public interface SessionNodeClusterDAO {
    List<SessionNodeClusterDO> queryAll();

    SessionNodeClusterDO querySingle(String sessionNodeClusterId);
}
