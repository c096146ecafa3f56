/*
 * Writes log lines through one commons-logging Log. Each line starts with bracketed context
 * fields, and the message parts follow, each preceded by a space. All three levels build the line
 * with the same formatter.
 */
package com.alipay.oasis.common.util.logger;

import org.apache.commons.logging.Log;

/**
 * Logs with the request's context in front of the message: load test flag, biz id, trace id and
 * the name of the part that logs.
 */
public class AppLogger {
    private final Log log;

    /**
     * Package-private, so instances come from AppLoggerFactory.getLogger.
     */
    AppLogger(Log log) {
        this.log = log;
    }

    public void info(boolean loadtest, String bizId, String traceId, String name, Object... messages) {
        // Only info checks whether its level is on, which skips building the string when it is
        // off; warn and error always format.
        if (log.isInfoEnabled()) {
            log.info(format(loadtest, bizId, traceId, name, messages));
        }
    }

    public void warn(boolean loadtest, String bizId, String traceId, String name, Object... messages) {
        log.warn(format(loadtest, bizId, traceId, name, messages));
    }

    public void error(boolean loadtest, String bizId, String traceId, String name, Throwable e, Object... messages) {
        log.error(format(loadtest, bizId, traceId, name, messages), e);
    }

    private static String format(boolean loadtest, String bizId, String traceId, String name, Object[] messages) {
        StringBuilder builder = new StringBuilder();
        // For example, loadtest true, bizId "b1", traceId "t9", name "Job" and messages "a", 2
        // give "[T][b1][t9][Job] a 2". A null field is appended as the text "null".
        builder.append('[').append(loadtest ? "T" : "F").append("][").append(bizId).append("][").append(traceId)
                .append("][").append(name).append(']');
        // An empty messages array leaves just the bracketed prefix.
        for (Object message : messages) {
            builder.append(' ').append(message);
        }
        return builder.toString();
    }
}
