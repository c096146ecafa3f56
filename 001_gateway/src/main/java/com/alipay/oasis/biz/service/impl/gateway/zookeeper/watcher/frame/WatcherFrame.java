/*
 * Runs a supplied callback on a request and a dispatcher, and catches whatever it throws instead
 * of passing it to the caller. On failure the request is serialized to JSON with fastjson and
 * handed, with its simple class name, to a replaceable IocLogger. If serializing or logging
 * throws, it logs again without the payload.
 */
package com.alipay.oasis.biz.service.impl.gateway.zookeeper.watcher.frame;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.biz.service.impl.gateway.data.refresh.CacheRefreshDispatcher;
import com.alipay.oasis.common.util.logger.AppLogger;
import com.alipay.oasis.common.util.logger.AppLoggerFactory;

public class WatcherFrame {
    final static AppLogger LOGGER = AppLoggerFactory.getLogger(WatcherFrame.class);

    /**
     * Error-reporting hook; passing a subclass to the constructor changes how failures are logged.
     */
    private final IocLogger logger;

    public WatcherFrame() {
        this.logger = new IocLogger();
    }

    public WatcherFrame(IocLogger logger) {
        this.logger = logger;
    }

    public static WatcherFrame newInstance() {
        return new WatcherFrame();
    }

    public static WatcherFrame newInstance(IocLogger logger) {
        return new WatcherFrame(logger);
    }

    /**
     * Catches every Throwable from the callback, including Errors, and logs it rather than
     * rethrowing.
     */
    public <REQ> void run(REQ req, CacheRefreshDispatcher cacheRefreshDispatcher, Watchable<REQ> watchable) {
        try {
            watchable.call(req, cacheRefreshDispatcher);
        } catch (Throwable e) {
            try {
                String msg = JSONObject.toJSONString(req);
                logger.errorLogger(LOGGER, req.getClass().getSimpleName(), e, msg);
            } catch (Throwable err) {
                // serializing or logging the request failed; log without the payload
                logger.errorLogger(LOGGER, req.getClass().getSimpleName(), err, null);
            }
        }
    }

    public static class IocLogger {
        public void errorLogger(AppLogger logger, String msgName, Throwable e, String msg) {
            logger.error(false, "system", null, msgName, e, msg);
        }
    }
}
