package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.ClusterManagerInfoDO;

/**
 * The cluster managers, by zone.
 */
public interface ClusterManagerInfoDAO {
    /**
     * Returns null when no cluster manager is recorded for the zone.
     */
    ClusterManagerInfoDO queryByZone(String zoneName);
}
