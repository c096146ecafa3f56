/*
 * Builds an AppLogger over the commons-logging Log of a class.
 */
package com.alipay.oasis.common.util.logger;

import org.apache.commons.logging.LogFactory;

public class AppLoggerFactory {

    public static AppLogger getLogger(Class<?> clazz) {
        return new AppLogger(LogFactory.getLog(clazz));
    }
}
