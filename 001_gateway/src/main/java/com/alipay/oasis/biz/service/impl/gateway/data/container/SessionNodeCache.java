/*
 * Caches session nodes by session node cluster id and by node id, with both maps guarded by one
 * read-write lock. A full refresh reloads every row and rebuilds both maps. A per-cluster refresh
 * or delete first evicts the cluster's old members from the id map, then re-adds or drops them.
 * Reads take the read lock and return null or an empty list on a miss, and DataContainer then
 * falls back to the database.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.container;

import com.alipay.oasis.common.dal.mysql.daointerface.SessionNodeDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeDO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.util.CollectionUtils;

public class SessionNodeCache {
    private final ReentrantReadWriteLock RW_LOCK = new ReentrantReadWriteLock();
    private final SessionNodeDAO sessionNodeDAO;
    // key: sessionNodeClusterId, value: sessionNodeDO list
    Map<String, List<SessionNodeDO>> sessionClusterMapSessionNodes = new ConcurrentHashMap<String, List<SessionNodeDO>>(128);
    // db fetched
    List<SessionNodeDO> sessionNodeDOListFromDb = new ArrayList<SessionNodeDO>(1024);
    // key: sessionNodeId, value: sessionNodeDO
    Map<String, SessionNodeDO> sessionNodeMap = new ConcurrentHashMap<String, SessionNodeDO>(1024);

    public SessionNodeCache(SessionNodeDAO sessionNodeDAO) {
        this.sessionNodeDAO = sessionNodeDAO;
    }

    /**
     * 刷新全部缓存
     */
    public void refreshAllCachedData() {
        // The load and the rebuild in buildCache both run under the write lock, so a session
        // refresh cannot be undone by older rows.
        getWriteLock().lock();
        try {
            reloadDataFromDb();
            buildCache(sessionNodeDOListFromDb);
        } finally {
            getWriteLock().unlock();
        }
    }

    private void reloadDataFromDb() {
        sessionNodeDOListFromDb.clear();
        // The newly queried list replaces the field, and buildCache copies its rows into new
        // per-cluster lists.
        sessionNodeDOListFromDb = sessionNodeDAO.queryAll();
    }


    /**
     * 刷新指定sessionCluster的缓存
     */
    public void refreshCachedData(String sessionNodeClusterId) {
        getWriteLock().lock();
        try {
            // Old members are evicted from the id map before the query, so a node that was moved
            // or removed in the database stops resolving. Example: cached S=[n1,n2] and database
            // S=[n2]; both are removed, S maps to [n2], and n2 is added back.
            List<SessionNodeDO> sessionNodeDOListInCache = sessionClusterMapSessionNodes.get(sessionNodeClusterId);
            if (!CollectionUtils.isEmpty(sessionNodeDOListInCache)) {
                for (SessionNodeDO sessionNodeDO : sessionNodeDOListInCache) {
                    sessionNodeMap.remove(sessionNodeDO.getSessionNodeId());
                }
            }
            // This refresh and deleteCacheData hold the write lock, so readers never see the two
            // maps out of step.
            List<SessionNodeDO> sessionNodeDOListInDb = sessionNodeDAO.queryBySessionNodeCluster(sessionNodeClusterId);
            // A cluster with no nodes is removed rather than cached empty, so hasSessionCluster
            // then reports false for it.
            if (CollectionUtils.isEmpty(sessionNodeDOListInDb)) {
                sessionClusterMapSessionNodes.remove(sessionNodeClusterId);
            } else {
                sessionClusterMapSessionNodes.put(sessionNodeClusterId, sessionNodeDOListInDb);
                for (SessionNodeDO sessionNodeDO : sessionNodeDOListInDb) {
                    sessionNodeMap.put(sessionNodeDO.getSessionNodeId(), sessionNodeDO);
                }
            }
        } finally {
            getWriteLock().unlock();
        }
    }

    /**
     * 删除指定sessionCluster的缓存
     */
    public void deleteCacheData(String sessionNodeClusterId) {
        getWriteLock().lock();
        try {
            // Only ids listed under this cluster are evicted; nodes of other clusters stay as they
            // are.
            List<SessionNodeDO> sessionNodeDOListInCache = sessionClusterMapSessionNodes.get(sessionNodeClusterId);
            if (!CollectionUtils.isEmpty(sessionNodeDOListInCache)) {
                for (SessionNodeDO sessionNodeDO : sessionNodeDOListInCache) {
                    sessionNodeMap.remove(sessionNodeDO.getSessionNodeId());
                }
            }
            sessionClusterMapSessionNodes.remove(sessionNodeClusterId);
        } finally {
            getWriteLock().unlock();
        }
    }

    /**
     * check是否包含指定sesionCluster
     */
    public boolean hasSessionCluster(String sessionClusterId) {
        getReadLock().lock();
        try {
            return sessionClusterMapSessionNodes.containsKey(sessionClusterId);
        } finally {
            getReadLock().unlock();
        }
    }

    /**
     * 获取指定sessionNodeClusterId的sessionNode
     */
    public List<SessionNodeDO> getSessionNodes(String sessionClusterId) {
        getReadLock().lock();
        try {
            // hasSessionCluster takes the read lock again. ReentrantReadWriteLock lets a thread
            // that holds the read lock acquire it again, so this nested call does not block.
            if (hasSessionCluster(sessionClusterId)) {
                return sessionClusterMapSessionNodes.get(sessionClusterId);
            }
        } finally {
            getReadLock().unlock();
        }
        // A miss gets a fresh list built outside the lock, whereas a hit returns the cached list
        // itself.
        return new ArrayList<SessionNodeDO>(0);
    }

    /**
     * 获取指定sessionNodeId对应的SessionNode
     */
    public SessionNodeDO getSessionNode(String sessionNodeId) {
        getReadLock().lock();
        try {
            return sessionNodeMap.get(sessionNodeId);
        } finally {
            getReadLock().unlock();
        }
    }

    /**
     * 填充cache
     *
     * @param sessionNodeDOList cache cluster data
     */
    void buildCache(List<SessionNodeDO> sessionNodeDOList) {
        // Takes no lock itself; refreshAllCachedData calls it under the write lock. Both maps are
        // cleared first so that rows deleted from the database do not stay in the cache.
        sessionClusterMapSessionNodes.clear();
        sessionNodeMap.clear();
        for (SessionNodeDO sessionNodeDO : sessionNodeDOList) {
            String sessionClusterId = sessionNodeDO.getSessionNodeClusterId();
            // The first node seen for a cluster creates that cluster's list, and later nodes of
            // the same cluster are appended in query order.
            if (!sessionClusterMapSessionNodes.containsKey(sessionClusterId)) {
                List<SessionNodeDO> newSessionNodes = new ArrayList<SessionNodeDO>(16);
                newSessionNodes.add(sessionNodeDO);
                sessionClusterMapSessionNodes.put(sessionClusterId, newSessionNodes);
            } else {
                sessionClusterMapSessionNodes.get(sessionClusterId).add(sessionNodeDO);
            }
            sessionNodeMap.put(sessionNodeDO.getSessionNodeId(), sessionNodeDO);
        }
    }

    private ReentrantReadWriteLock.ReadLock getReadLock() {
        return RW_LOCK.readLock();
    }

    private ReentrantReadWriteLock.WriteLock getWriteLock() {
        return RW_LOCK.writeLock();
    }
}
