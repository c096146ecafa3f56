/*
 * Gives gateway code one place to look up enclave nodes, session nodes and session node clusters,
 * backed by three in-memory caches and their DAOs. init builds the caches from the injected DAOs,
 * so the DAOs must be set before init, and init must run before any other method or the cache
 * fields are null. Each lookup asks a cache first and queries the database on a miss without
 * storing the result. Refresh and delete calls keep the caches in step with database changes, and
 * a session id is passed as the session node cluster key to both session caches.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.container;

import com.alibaba.common.lang.StringUtil;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveNodeDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SessionNodeClusterDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SessionNodeDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.TopicDefaultEnclaveNodeClusterDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeDO;
import com.alipay.oasis.common.dal.mysql.dataobject.TopicDefaultEnclaveNodeClusterDO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class DataContainer {
    /**
     * Created by init or supplied through the setters; these fields are not final, so a cache set
     * later is used from the next call on.
     */
    SessionNodeCache sessionNodeCache;
    SessionNodeClusterCache sessionNodeClusterCache;
    EnclaveNodeCache enclaveNodeCache;
    @Autowired
    private EnclaveNodeDAO enclaveNodeDAO;
    @Autowired
    private SessionNodeDAO sessionNodeDAO;
    @Autowired
    private SessionNodeClusterDAO sessionNodeClusterDAO;
    @Autowired
    private TopicDefaultEnclaveNodeClusterDAO topicDefaultEnclaveNodeClusterDAO;

    /**
     * Each cache starts empty until refreshAllCache or a per-key refresh fills it, so until then
     * every lookup falls through to the database.
     */
    public void init(){
        this.sessionNodeCache = new SessionNodeCache(sessionNodeDAO);
        this.sessionNodeClusterCache = new SessionNodeClusterCache(sessionNodeClusterDAO);
        this.enclaveNodeCache = new EnclaveNodeCache(enclaveNodeDAO);
    }

    /**
     * 刷新全部缓存
     */
    public void refreshAllCache() {
        // Each cache takes its own write lock, so the three reload one after another and a reader
        // can see the enclave cache reloaded while the session caches still hold older rows.
        enclaveNodeCache.refreshAllCachedData();
        sessionNodeCache.refreshAllCachedData();
        sessionNodeClusterCache.refreshAllCachedData();
    }

    /**
     * 刷新enclave cluster缓存
     */
    public void refreshCacheEnclave(String enclaveNodeClusterId) {
        enclaveNodeCache.refreshCacheData(enclaveNodeClusterId);
    }

    /**
     * 刷新session缓存
     */
    public void refreshCacheSession(String sessionId) {
        // The same id is the session node cluster key in both caches, so one call refreshes both
        // the cluster's node list and the cluster record.
        sessionNodeCache.refreshCachedData(sessionId);
        sessionNodeClusterCache.refreshCachedData(sessionId);
    }

    /**
     * 删除enclave cluster缓存
     */
    public void deleteCacheEnclave(String enclaveNodeClusterId) {
        enclaveNodeCache.deleteCacheData(enclaveNodeClusterId);
    }

    /**
     * 删除session缓存
     */
    public void deleteCacheSession(String sessionId) {
        sessionNodeCache.deleteCacheData(sessionId);
        sessionNodeClusterCache.deleteCacheData(sessionId);
    }

    /**
     * 根据指定topicId,获取其默认绑定的目的enclaveNodeClusterId
     */
    public String getEnclaveNodeClusterIdByTopicId(String topicId) {
        // Topic defaults are not cached; each call queries the database, and a topic with no row
        // yields null.
        TopicDefaultEnclaveNodeClusterDO topicDefaultEnclaveNodeClusterDO = topicDefaultEnclaveNodeClusterDAO.queryByTopic(topicId);
        if (topicDefaultEnclaveNodeClusterDO == null) {
            return null;
        } else {
            return topicDefaultEnclaveNodeClusterDO.getEnclaveNodeClusterId();
        }
    }

    /**
     * 根据指定sessionId,获取绑定的目的enclaveNodeClusterId
     */
    public String getEnclaveNodeClusterIdBySessionId(String sessionId) {
        SessionNodeClusterDO sessionCluster = getSessionNodeCluster(sessionId);
        return sessionCluster == null ? null : sessionCluster.getEnclaveNodeClusterId();
    }

    /***
     * 获取指定sessionId绑定的目的enclaveNode Leader
     */
    public EnclaveNodeDO getLeaderEnclave(String sessionId) {
        SessionNodeClusterDO sessionNodeClusterDO = getSessionNodeCluster(sessionId);
        if (sessionNodeClusterDO == null) {
            return null;
        }

        // The leader is a session node id read from the cluster's struct info. It is resolved to a
        // SessionNodeDO and then to that node's enclave node, and any missing link (no cluster,
        // empty leader id, unknown session node) returns null instead of throwing.
        String leaderSessionNodeId = sessionNodeClusterDO.fetchStructInfoCopy().getLeader();
        if(StringUtil.isEmpty(leaderSessionNodeId)){
            return null;
        }

        SessionNodeDO sessionNodeDO = getSessionNode(leaderSessionNodeId);
        if (sessionNodeDO == null) {
            return null;
        }
        // getEnclaveNode may also query the database, so when every cache misses this path costs
        // three queries.
        return getEnclaveNode(sessionNodeDO.getEnclaveNodeId());
    }

    /**
     * 从缓存中获取指定sessionNodeCluster，没有的话则从数据库中获取
     */
    public SessionNodeClusterDO getSessionNodeCluster(String sessionId) {
        SessionNodeClusterDO sessionNodeClusterDO = sessionNodeClusterCache.getSessionCluster(sessionId);
        if (sessionNodeClusterDO != null) {
            return sessionNodeClusterDO;
        } else {
            // A database hit is returned but not put into the cache, so repeated misses for the
            // same id query again until a refresh loads it. Null means the cluster is in neither
            // the cache nor the database.
            return  sessionNodeClusterDAO.querySingle(sessionId);
        }
    }
    /**
     * 从数据库中获取指定sessionCluster的sessionNodes,不使用缓存
     */
    public List<SessionNodeDO> getSessionNodesFromDb(String sessionClusterId) {
        return sessionNodeDAO.queryBySessionNodeCluster(sessionClusterId);
    }

    /**
     * 从缓存中获取指定enclaveNode，没有的话则从数据库中获取
     */
    public  EnclaveNodeDO getEnclaveNode(String enclaveNodeId) {
        EnclaveNodeDO enclaveNodeDO = enclaveNodeCache.getEnclaveNodeDO(enclaveNodeId);
        if (enclaveNodeDO != null) {
            return enclaveNodeDO;
        } else {
            return  enclaveNodeDAO.querySingle(enclaveNodeId);
        }
    }

    /**
     * 从缓存中获取指定sessionNode，没有的话则从数据库中获取
     */
    public  SessionNodeDO getSessionNode(String sessionNodeId) {
        SessionNodeDO sessionNodeDO = sessionNodeCache.getSessionNode(sessionNodeId);
        if (sessionNodeDO != null) {
            return sessionNodeDO;
        } else {
            return sessionNodeDAO.querySingle(sessionNodeId);
        }
    }

    /**
     * 获取指定enclaveNodeCluster的enclaveNodes,先从缓存中获取，没有的话则从数据库中获取
     */
    public List<EnclaveNodeDO> getEnclaveNodes(String enclaveNodeClusterId){
        List<EnclaveNodeDO> enclaveNodeDOList = enclaveNodeCache.getEnclaveNodeDOList(enclaveNodeClusterId);
        // The cache never holds an empty cluster list, so an empty result means the cluster is not
        // cached and the database is asked. On a hit the list returned is the one held in the
        // cache, not a copy.
        if (!enclaveNodeDOList.isEmpty()) {
            return enclaveNodeDOList;
        } else {
            return enclaveNodeDAO.queryByEnclaveNodeCluster(enclaveNodeClusterId);
        }
    }

    /**
     * 获取指定sessionCluster的SessionNodes
     */
    public List<SessionNodeDO> getSessionNodes(String sessionId){
        List<SessionNodeDO> sessionNodeDOList = sessionNodeCache.getSessionNodes(sessionId);
        // As with enclave nodes, a cluster with no session nodes is never cached, so it is queried
        // from the database on every call.
        if (!sessionNodeDOList.isEmpty()){
            return sessionNodeDOList;
        } else {
            return sessionNodeDAO.queryBySessionNodeCluster(sessionId);
        }
    }

    public void setSessionNodeDAO(SessionNodeDAO sessionNodeDAO) {
        this.sessionNodeDAO = sessionNodeDAO;
    }

    public void setEnclaveNodeDAO(EnclaveNodeDAO enclaveNodeDAO) {
        this.enclaveNodeDAO = enclaveNodeDAO;
    }

    public void setSessionNodeClusterDAO(SessionNodeClusterDAO sessionNodeClusterDAO) {
        this.sessionNodeClusterDAO = sessionNodeClusterDAO;
    }

    /**
     * Unlike the other setters, this one returns the container, so calls can be chained.
     */
    public DataContainer setTopicDefaultEnclaveNodeClusterDAO(TopicDefaultEnclaveNodeClusterDAO topicDefaultEnclaveNodeClusterDAO) {
        this.topicDefaultEnclaveNodeClusterDAO = topicDefaultEnclaveNodeClusterDAO;
        return this;
    }

    public void setSessionNodeCache(SessionNodeCache sessionNodeCache) {
        this.sessionNodeCache = sessionNodeCache;
    }

    public void setSessionNodeClusterCache(SessionNodeClusterCache sessionNodeClusterCache) {
        this.sessionNodeClusterCache = sessionNodeClusterCache;
    }

    public void setEnclaveNodeCache(EnclaveNodeCache enclaveNodeCache) {
        this.enclaveNodeCache = enclaveNodeCache;
    }
}
