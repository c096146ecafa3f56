/*
 * Caches session node cluster records by their cluster id, the same id that DataContainer calls a
 * session id. One read-write lock guards the map: a full refresh queries all rows and rebuilds it,
 * a single refresh re-queries one id and stores or removes it, and a delete removes one entry.
 * Lookups return null on a miss and leave any database fallback to the caller.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.container;

import com.alipay.oasis.common.dal.mysql.daointerface.SessionNodeClusterDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SessionNodeClusterCache {
    private final ReentrantReadWriteLock RW_LOCK = new ReentrantReadWriteLock();
    private final SessionNodeClusterDAO  sessionNodeClusterDAO;

    /**
     * Although the key is labelled sessionId, buildCache keys entries by getSessionNodeClusterId,
     * and DataContainer looks them up with a session id.
     */
    private Map<String/*sessionId*/, SessionNodeClusterDO> sessionIdMapSessionCluster = new ConcurrentHashMap<String, SessionNodeClusterDO>(
                                                                                           128);
    private List<SessionNodeClusterDO>                     sessionNodeClusterDOListFromDb = new ArrayList<SessionNodeClusterDO>(
                                                                                              128);

    public SessionNodeClusterCache(SessionNodeClusterDAO sessionNodeClusterDAO) {
        this.sessionNodeClusterDAO = sessionNodeClusterDAO;
    }

    /**
     * 刷新全部缓存
     */
    public void refreshAllCachedData() {
        // The database query runs under the write lock too, so a single-session change cannot
        // land between the query and the rebuild and be undone by the older rows.
        getWriteLock().lock();
        try {
            reloadDataFromDb();
            buildCache(sessionNodeClusterDOListFromDb);
        } finally {
            getWriteLock().unlock();
        }
    }

    private void reloadDataFromDb() {
        sessionNodeClusterDOListFromDb.clear();
        sessionNodeClusterDOListFromDb = sessionNodeClusterDAO.queryAll();
    }

    /***
     * 刷新指定sessionNodeCluster的cache
     */
    public void refreshCachedData(String sessionNodeClusterId) {
        getWriteLock().lock();
        try {
            // There is no old membership to evict here: the one entry is overwritten or removed
            // according to the query result, so a cluster deleted in the database leaves the
            // cache.
            SessionNodeClusterDO sessionNodeClusterDO = sessionNodeClusterDAO.querySingle(sessionNodeClusterId);
            if (sessionNodeClusterDO == null) {
                sessionIdMapSessionCluster.remove(sessionNodeClusterId);
            } else {
                sessionIdMapSessionCluster.put(sessionNodeClusterId, sessionNodeClusterDO);
            }
        } finally {
            getWriteLock().unlock();
        }
    }

    /**
     * 删除指定sessionNodeCluster的cache
     */
    public void deleteCacheData(String sessionNodeClusterId) {
        getWriteLock().lock();
        try {
            sessionIdMapSessionCluster.remove(sessionNodeClusterId);
        } finally {
            getWriteLock().unlock();
        }
    }

    /**
     * 获取指定sessionCluster
     */
    public SessionNodeClusterDO getSessionCluster(String sessionClusterId) {
        getReadLock().lock();
        try {
            // A miss returns null; DataContainer then queries the database without caching the
            // result.
            return sessionIdMapSessionCluster.get(sessionClusterId);
        } finally {
            getReadLock().unlock();
        }
    }

    /**
     * 根据sessionNodeClusterDOList填充cache
     */
    void buildCache(List<SessionNodeClusterDO> sessionNodeClusterDOList) {
        // Takes no lock itself; refreshAllCachedData calls it under the write lock. Clearing first
        // drops clusters deleted since the last load, and if a cluster id appears twice the last
        // row is kept.
        sessionIdMapSessionCluster.clear();
        for (SessionNodeClusterDO sessionNodeClusterDO : sessionNodeClusterDOList) {
            sessionIdMapSessionCluster.put(sessionNodeClusterDO.getSessionNodeClusterId(),
                    sessionNodeClusterDO);
        }
    }

    private ReentrantReadWriteLock.ReadLock getReadLock() {
        return RW_LOCK.readLock();
    }

    private ReentrantReadWriteLock.WriteLock getWriteLock() {
        return RW_LOCK.writeLock();
    }
}
