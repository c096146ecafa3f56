package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.QueryIdDO;

/**
 * The async queries and the enclave nodes that run them.
 */
public interface QueryIdDAO {
    QueryIdDO querySingle(String queryId);

    /**
     * Returns the number of rows inserted.
     */
    int insert(QueryIdDO queryIdDO);
}
