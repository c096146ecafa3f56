/*
 * Prepares the gateway's cache notification paths in ZooKeeper and attaches a children watcher to
 * each. Enclave cluster notifications go to the enclave cache watcher and session notifications to
 * the session cache watcher. start() must be called once the dependencies are set; it creates both
 * base nodes before registering any watcher.
 */
package com.alipay.oasis.biz.service.impl.gateway.starter;

import com.alipay.oasis.biz.service.impl.gateway.zookeeper.watcher.EnclaveCacheWatcher;
import com.alipay.oasis.biz.service.impl.gateway.zookeeper.watcher.SessionCacheWatcher;
import com.alipay.oasis.biz.shared.zookeeper.ZooKeeperPath;
import com.alipay.oasis.common.util.zookeeper.ZooKeeperClient;

import org.springframework.beans.factory.annotation.Autowired;

public class GatewayStarter {
    @Autowired
    ZooKeeperClient zooKeeperClient;

    @Autowired
    ZooKeeperPath zooKeeperPath;

    @Autowired
    private EnclaveCacheWatcher enclaveCacheWatcher;

    @Autowired
    private SessionCacheWatcher sessionCacheWatcher;

    public void start() {
        initZooKeeperNode();
        watchZooKeeperNode();
    }

    /**
     * Both base paths are created first, so each watcher is registered on a path that already
     * exists.
     */
    void initZooKeeperNode() {
        zooKeeperClient.createNodeGuaranteed(zooKeeperPath.getCacheNotificationEnclaveClusterBasePath());
        zooKeeperClient.createNodeGuaranteed(zooKeeperPath.getCacheNotificationSessionBasePath());
    }

    void watchZooKeeperNode() {
        zooKeeperClient.registerChildrenNodesWatcher(zooKeeperPath.getCacheNotificationEnclaveClusterBasePath(), enclaveCacheWatcher);
        zooKeeperClient.registerChildrenNodesWatcher(zooKeeperPath.getCacheNotificationSessionBasePath(), sessionCacheWatcher);
    }


    /**
     * These setters let the dependencies be supplied directly instead of through field autowiring.
     */
    public void setZooKeeperClient(ZooKeeperClient zooKeeperClient) {
        this.zooKeeperClient = zooKeeperClient;
    }

    public void setEnclaveCacheWatcher(EnclaveCacheWatcher enclaveCacheWatcher) {
        this.enclaveCacheWatcher = enclaveCacheWatcher;
    }

    public void setSessionCacheWatcher(SessionCacheWatcher sessionCacheWatcher) {
        this.sessionCacheWatcher = sessionCacheWatcher;
    }

    public void setZooKeeperPath(ZooKeeperPath zooKeeperPath) {
        this.zooKeeperPath = zooKeeperPath;
    }
}
