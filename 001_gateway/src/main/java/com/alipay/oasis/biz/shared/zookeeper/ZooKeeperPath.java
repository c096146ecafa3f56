package com.alipay.oasis.biz.shared.zookeeper;

/**
 * The ZooKeeper nodes under which cache notifications are written, one child per changed enclave
 * cluster or session, below the configured base path.
 */
public class ZooKeeperPath {
    private final String basePath;

    public ZooKeeperPath(String basePath) {
        this.basePath = basePath;
    }

    public String getCacheNotificationEnclaveClusterBasePath() {
        // A base path of /oasis gives /oasis/cache_notification/enclave_cluster. A trailing '/' on
        // the base would double the slash.
        return basePath + "/cache_notification/enclave_cluster";
    }

    public String getCacheNotificationSessionBasePath() {
        return basePath + "/cache_notification/session";
    }
}
