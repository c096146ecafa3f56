package com.alipay.oasis.common.util.zookeeper;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

/**
 * Watches the children of one ZooKeeper node (see ZooKeeperClient.registerChildrenNodesWatcher).
 */
public abstract class BaseChildrenWatcher implements PathChildrenCacheListener {
}
