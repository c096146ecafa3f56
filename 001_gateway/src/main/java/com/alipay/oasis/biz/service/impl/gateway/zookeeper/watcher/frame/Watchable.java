/*
 * Single-method callback that handles one request with a cache refresh dispatcher and may throw
 * any Exception.
 */
package com.alipay.oasis.biz.service.impl.gateway.zookeeper.watcher.frame;

import com.alipay.oasis.biz.service.impl.gateway.data.refresh.CacheRefreshDispatcher;

@FunctionalInterface
public interface Watchable<REQ> {
    void call(REQ req, CacheRefreshDispatcher cacheRefreshDispatcher) throws Exception;
}
