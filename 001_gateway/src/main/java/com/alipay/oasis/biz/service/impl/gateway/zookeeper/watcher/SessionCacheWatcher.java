/*
 * Turns changes under the session notification path into session cache refresh messages. Each
 * child event's payload is parsed as a reload notification whose id is a session id, and the event
 * type selects create, delete or update. WatcherFrame then runs a step that dispatches a refresh
 * message with that id and behavior. Other event types produce no message, and failures are logged
 * and swallowed.
 */
package com.alipay.oasis.biz.service.impl.gateway.zookeeper.watcher;

import com.alipay.oasis.biz.service.impl.gateway.data.refresh.CacheRefreshDispatcher;
import com.alipay.oasis.biz.service.impl.gateway.data.refresh.session.MsgRefreshSession;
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

public class SessionCacheWatcher extends BaseChildrenWatcher {

    static final AppLogger LOGGER = AppLoggerFactory.getLogger(SessionCacheWatcher.class);

    @Autowired
    private CacheRefreshDispatcher cacheRefreshDispatcher;

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
        try {
            final ChildData childData = event.getData();
            // Parsing comes before the type check, so a payload that cannot be parsed is logged
            // even when the event type would have been ignored.
            final ZkNotificationGatewayReloadData zkNotificationGatewayReloadData = ZkNotificationGatewayReloadData.parseFrom(childData.getData());
            final String sessionId = zkNotificationGatewayReloadData.getId();
            ReloadDataBehavior reloadDataBehavior = null;
            // Added, removed and updated children give CREATE, DELETE and UPDATE; anything else
            // leaves the behavior null and returns below.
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
                    // other events are ignored
                    break;
            }

            if (reloadDataBehavior == null) {
                return;
            }

            final ReloadDataBehavior reloadDataBehaviorForMsg = reloadDataBehavior;
            // The lambda dispatches through the dispatcher that WatcherFrame passes to it, which
            // here is this watcher's injected dispatcher; the id and behavior are captured from
            // the enclosing call.
            WatcherFrame.newInstance().run(childData, this.cacheRefreshDispatcher, (data, cacheRefreshDispatcher) -> {

                // dispatch message
                MsgRefreshSession msgRefreshSession = new MsgRefreshSession(sessionId, reloadDataBehaviorForMsg);
                cacheRefreshDispatcher.dispatch(msgRefreshSession);

            });
        } catch (Exception e) {
            // Only Exception is caught here, so an Error thrown while handling the event
            // propagates out of the callback.
            LOGGER.error(false, "system", null, this.getClass().getSimpleName(), e);
        }
    }

    public void setCacheRefreshDispatcher(CacheRefreshDispatcher cacheRefreshDispatcher) {
        this.cacheRefreshDispatcher = cacheRefreshDispatcher;
    }
}
