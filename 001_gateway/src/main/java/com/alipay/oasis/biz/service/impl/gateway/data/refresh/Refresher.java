/*
 * A Runnable that asks the injected DataContainer to reload all its cached data, and logs any
 * failure rather than rethrowing it.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.refresh;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.util.logger.AppLogger;
import com.alipay.oasis.common.util.logger.AppLoggerFactory;

import org.springframework.beans.factory.annotation.Autowired;

public class Refresher implements Runnable {

    private static final AppLogger LOGGER = AppLoggerFactory.getLogger(Refresher.class);

    @Autowired
    private DataContainer dataContainer;

    @Override
    public void run() {
        // Catching Throwable keeps any error, including an Error, from leaving run, so the thread
        // running it only sees a log entry.
        try {
            dataContainer.refreshAllCache();

        } catch (Throwable th) {
            LOGGER.error(false, "system",
                    null, this.getClass().getSimpleName(), th,"Error while refreshing all cache. ");
        }
    }

    public void setDataContainer(DataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }
}
