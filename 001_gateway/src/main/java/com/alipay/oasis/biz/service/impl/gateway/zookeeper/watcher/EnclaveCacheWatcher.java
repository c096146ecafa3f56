/*
 * Turns changes under the enclave cluster notification path into cache refresh messages. Each
 * child event's payload is parsed as a reload notification whose id names an enclave node cluster,
 * and the event type picks create, delete or update. A refresh message carrying both is then
 * handed to the cache refresh dispatcher through WatcherFrame. Events of other types are dropped,
 * and any failure is logged rather than thrown back into the watcher callback.
 */
package com.alipay.oasis.biz.service.impl.gateway.zookeeper.watcher;

import com.alipay.oasis.biz.service.impl.gateway.data.refresh.CacheRefreshDispatcher;
import com.alipay.oasis.biz.service.impl.gateway.data.refresh.enclavecluster.MsgRefreshEnclaveCluster;
import com.alipay.oasis.biz.service.impl.gateway.zookeeper.watcher.frame.WatcherFrame;
import com.alipay.oasis.common.util.logger.AppLogger;
import com.alipay.oasis.common.util.logger.AppLoggerFactory;
import com.alipay.oasis.common.util.zookeeper.BaseChildrenWatcher;
import com.alipay.oasis.proto.ZkNotification.ZkNotificationGatewayReloadData;
import com.alipay.oasis.proto.ZkNotification.ZkNotificationGatewayReloadData.ReloadDataBehavior;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.springframework.beans.factory.annotation.Autowired;

public class EnclaveCacheWatcher extends BaseChildrenWatcher {

    static final AppLogger LOGGER = AppLoggerFactory.getLogger(EnclaveCacheWatcher.class);

    @Autowired
    private CacheRefreshDispatcher cacheRefreshDispatcher;

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
        try {
            final ChildData childData = event.getData();
            // The payload is parsed before the event type is checked, so a missing or unparsable
            // payload ends in the catch block even for event types that would be ignored.
            final ZkNotificationGatewayReloadData zkNotificationGatewayReloadData = ZkNotificationGatewayReloadData.parseFrom(childData.getData());
            final String enclaveNodeClusterId = zkNotificationGatewayReloadData.getId();
            ReloadDataBehavior reloadDataBehavior = null;
            // Added, removed and updated children map to CREATE, DELETE and UPDATE; every other
            // type leaves the behavior null.
            switch (event.getType()) {
                case CHILD_ADDED:
                    reloadDataBehavior = ReloadDataBehavior.CREATE;
                    break;

                case CHILD_REMOVED:
                    reloadDataBehavior = ReloadDataBehavior.DELETE;
                    break;

                case CHILD_UPDATED:
                    reloadDataBehavior = ReloadDataBehavior.UPDATE;
                    break;

                default:
                    // unsupported events
                    break;
            }

            if (reloadDataBehavior == null) {
                return;
            }

            // An effectively final copy is needed because the lambda below captures it.
            final ReloadDataBehavior reloadDataBehaviorForMsg = reloadDataBehavior;
            WatcherFrame.newInstance().run(childData, this.cacheRefreshDispatcher, (data, cacheRefreshDispatcher) -> {

                // dispatch message
                MsgRefreshEnclaveCluster msgRefreshEnclaveCluster = new MsgRefreshEnclaveCluster(enclaveNodeClusterId, reloadDataBehaviorForMsg);
                cacheRefreshDispatcher.dispatch(msgRefreshEnclaveCluster);

            });


        } catch (Throwable e) {
            // Catching Throwable keeps errors as well as exceptions from escaping the callback.
            LOGGER.error(false, "system", null, this.getClass().getSimpleName(), e);
        }
    }

    public void setCacheRefreshDispatcher(CacheRefreshDispatcher cacheRefreshDispatcher) {
        this.cacheRefreshDispatcher = cacheRefreshDispatcher;
    }
}
