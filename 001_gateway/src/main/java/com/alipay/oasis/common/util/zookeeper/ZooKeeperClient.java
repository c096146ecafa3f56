/*
 * Wraps one Curator client for a ZooKeeper connection. start must run before nodes are created or
 * watched. Each watcher registration opens a children cache, and close shuts every cache it
 * recorded before closing the client, since the caches run on that client.
 */
package com.alipay.oasis.common.util.zookeeper;

import com.alipay.oasis.common.util.exception.UnexpectException;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;

/**
 * The gateway's ZooKeeper session, over Curator.
 */
public class ZooKeeperClient {
    private final CuratorFramework client;
    private final List<PathChildrenCache> caches = new ArrayList<>();

    public ZooKeeperClient(String connectString) {
        // Retries use exponential backoff, with a base sleep of 1000 ms and at most 3 retries.
        this.client = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
    }

    public void start() {
        client.start();
    }

    public void close() throws Exception {
        // Caches are closed before the client they depend on.
        for (PathChildrenCache cache : caches) {
            cache.close();
        }
        client.close();
    }

    /**
     * Creates the node, and its parents, unless it is there already.
     */
    public void createNodeGuaranteed(String path) {
        try {
            // Missing ancestors are created too: with only /a present, the path /a/b/c creates
            // /a/b and then /a/b/c. A node that already exists is not an error.
            client.create().creatingParentsIfNeeded().forPath(path);
        } catch (KeeperException.NodeExistsException e) {
            // already there
        } catch (Exception e) {
            // Any other failure is wrapped with the path.
            throw new UnexpectException("Can not create zookeeper node [" + path + "]: " + e.getMessage());
        }
    }

    /**
     * Calls the watcher on every child added, updated or removed under the path.
     */
    public void registerChildrenNodesWatcher(String path, BaseChildrenWatcher watcher) {
        // The true flag makes the cache keep node data, so events carry each child's data.
        PathChildrenCache cache = new PathChildrenCache(client, path, true);
        // The listener is added before start, so the events for children that already exist also
        // reach the watcher.
        cache.getListenable().addListener(watcher);
        try {
            cache.start();
        } catch (Exception e) {
            throw new UnexpectException("Can not watch zookeeper node [" + path + "]: " + e.getMessage());
        }
        // A cache is recorded only after it starts, so one that failed to start is not closed by
        // close.
        caches.add(cache);
    }
}
