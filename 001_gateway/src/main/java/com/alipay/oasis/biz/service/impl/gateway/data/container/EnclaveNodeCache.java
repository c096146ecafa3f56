/*
 * Holds enclave nodes in memory in two views, one by node id and one by cluster id, guarded by one
 * read-write lock so readers see both views change together. refreshAllCachedData replaces
 * everything from a full table query, while refreshCacheData and deleteCacheData update or drop a
 * single cluster. Lookups take the read lock and return null or an empty list on a miss, leaving
 * any database fallback to the caller.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.container;

import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveNodeDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.util.CollectionUtils;

public class EnclaveNodeCache {
    /**
     * Many readers may hold the read lock at once; the write lock shuts out readers and other
     * writers.
     */
    private final ReentrantReadWriteLock RW_LOCK = new ReentrantReadWriteLock();
    private final EnclaveNodeDAO enclaveNodeDAO;
    // key:enclaveNodeId value: enclaveNodeDO
    Map<String, EnclaveNodeDO> enclaveNodeMap = new ConcurrentHashMap<String, EnclaveNodeDO>(1024);
    // db fetched
    List<EnclaveNodeDO> enclaveNodeDOListFromDb = new ArrayList<EnclaveNodeDO>(1024);
    // key:enclaveNodeClusterId value: enclaveNode cluster
    Map<String, List<EnclaveNodeDO>> clusterEnclaveNodeDOMap = new ConcurrentHashMap<String, List<EnclaveNodeDO>>(1024);

    public EnclaveNodeCache(EnclaveNodeDAO enclaveNodeDAO) {
        this.enclaveNodeDAO = enclaveNodeDAO;
    }

    /**
     * 刷新全部缓存
     */
    public void refreshAllCachedData() {
        // The database query runs under the write lock too, so a cluster refresh cannot land
        // between the query and the rebuild and be undone by the older rows.
        getWriteLock().lock();
        try {
            reloadDataFromDb();
            buildCache(enclaveNodeDOListFromDb);
        } finally {
            getWriteLock().unlock();
        }
    }

    private void reloadDataFromDb() {
        enclaveNodeDOListFromDb.clear();
        enclaveNodeDOListFromDb = enclaveNodeDAO.queryAll();
    }

    /**
     * 刷新指定enclaveNodeClusterId的缓存
     */
    public void refreshCacheData(String enclaveNodeClusterId) {
        getWriteLock().lock();
        try {
            // Ids of the cluster's old members are removed first, so a node that left the cluster
            // in the database also leaves the id map. Example: cached C=[a,b] and database
            // C=[b,c]; a and b are removed, C is mapped to [b,c], and b and c are added back.
            List<EnclaveNodeDO> enclaveNodeDOListInCache = clusterEnclaveNodeDOMap.get(enclaveNodeClusterId);
            if (!CollectionUtils.isEmpty(enclaveNodeDOListInCache)) {
                for (EnclaveNodeDO enclaveNodeDO : enclaveNodeDOListInCache) {
                    enclaveNodeMap.remove(enclaveNodeDO.getEnclaveNodeId());
                }
            }
            // This refresh and deleteCacheData hold the write lock, so readers never see the
            // cluster list and the id map between updates.
            List<EnclaveNodeDO> enclaveNodeDOListInDb = enclaveNodeDAO.queryByEnclaveNodeCluster(enclaveNodeClusterId);
            // An empty result drops the cluster key rather than storing an empty list, so
            // getEnclaveNodeDOList then gives a fresh empty list for it.
            if (CollectionUtils.isEmpty(enclaveNodeDOListInDb)) {
                clusterEnclaveNodeDOMap.remove(enclaveNodeClusterId);
            } else {
                // The DAO's list is stored as it is and becomes the list later handed to readers.
                clusterEnclaveNodeDOMap.put(enclaveNodeClusterId, enclaveNodeDOListInDb);
                for (EnclaveNodeDO enclaveNodeDO : enclaveNodeDOListInDb) {
                    enclaveNodeMap.put(enclaveNodeDO.getEnclaveNodeId(), enclaveNodeDO);
                }
            }
        } finally {
            getWriteLock().unlock();
        }
    }

    /**
     * 删除指定enclaveNodeClusterId的缓存
     */
    public void deleteCacheData(String enclaveNodeClusterId) {
        getWriteLock().lock();
        try {
            List<EnclaveNodeDO> enclaveNodeDOListInCache = clusterEnclaveNodeDOMap.get(enclaveNodeClusterId);
            if (!CollectionUtils.isEmpty(enclaveNodeDOListInCache)) {
                for (EnclaveNodeDO enclaveNodeDO : enclaveNodeDOListInCache) {
                    enclaveNodeMap.remove(enclaveNodeDO.getEnclaveNodeId());
                }
            }
            clusterEnclaveNodeDOMap.remove(enclaveNodeClusterId);
        } finally {
            getWriteLock().unlock();
        }
    }

    /**
     * 根据指定EnclaveNodeId获取 EnclaveNodeDO
     */
    public EnclaveNodeDO getEnclaveNodeDO(String enclaveNodeId) {
        getReadLock().lock();
        try {
            return enclaveNodeMap.get(enclaveNodeId);
        } finally {
            getReadLock().unlock();
        }
    }

    /**
     * 根据指定ClusterId获取 EnclaveNodeDO list
     */
    public List<EnclaveNodeDO> getEnclaveNodeDOList(String clusterId) {
        getReadLock().lock();
        try {
            // The key check and the get both run under the read lock, so a delete cannot remove
            // the key between them.
            if (clusterEnclaveNodeDOMap.containsKey(clusterId)) {
                return clusterEnclaveNodeDOMap.get(clusterId);
            }
        } finally {
            getReadLock().unlock();
        }
        // Each miss gets a new empty list, so changing it never touches the cache.
        return new ArrayList<EnclaveNodeDO>(0);
    }

    /**
     * 用最新数据填充所有缓存
     */
    void buildCache(List<EnclaveNodeDO> enclaveNodeDOS) {
        // Takes no lock itself; refreshAllCachedData calls it under the write lock, and both maps
        // are cleared before the refill. Node and cluster ids must be non-null because
        // ConcurrentHashMap rejects null keys.
        enclaveNodeMap.clear();
        clusterEnclaveNodeDOMap.clear();
        for (EnclaveNodeDO enclaveNodeDO : enclaveNodeDOS) {
            // If two rows share a node id, the later row wins in the id map while both stay in
            // their cluster lists.
            enclaveNodeMap.put(enclaveNodeDO.getEnclaveNodeId(), enclaveNodeDO);

            String clusterId = enclaveNodeDO.getEnclaveNodeClusterId();
            List<EnclaveNodeDO> enclaveNodeDOList;
            if (clusterEnclaveNodeDOMap.containsKey(clusterId)) {
                enclaveNodeDOList = clusterEnclaveNodeDOMap.get(clusterId);
            } else {
                enclaveNodeDOList = new ArrayList<EnclaveNodeDO>(8);
                clusterEnclaveNodeDOMap.put(clusterId, enclaveNodeDOList);
            }
            enclaveNodeDOList.add(enclaveNodeDO);
        }
    }

    private ReentrantReadWriteLock.ReadLock getReadLock() {
        return RW_LOCK.readLock();
    }

    private ReentrantReadWriteLock.WriteLock getWriteLock() {
        return RW_LOCK.writeLock();
    }

}
