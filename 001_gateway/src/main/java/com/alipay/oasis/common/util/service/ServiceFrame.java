package com.alipay.oasis.common.util.service;

import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.logger.AppLogger;
import com.alipay.oasis.common.util.logger.AppLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one service call: the header step, then the servable, both with one context; anything
 * either throws is handed to the error handler, whose answer is returned.
 */
public class ServiceFrame<REQ, RESP> {
    private static final AppLogger LOGGER = AppLoggerFactory.getLogger(ServiceFrame.class);

    public static <REQ, RESP> ServiceFrame<REQ, RESP> newInstance() {
        return new ServiceFrame<>();
    }

    public RESP run(REQ request, HeaderBuildable<REQ> headerBuildable, Servable<REQ, RESP> servable,
                    ErrorHandler<REQ, RESP> errorHandler) {
        // A new context for every call, so values never pass between requests.
        Map<String, Object> context = new HashMap<>(8);
        try {
            Header header = headerBuildable.call(request, context);
            return servable.call(request, header, context);
        } catch (Throwable e) {
            // biz id and trace id are null because the header may not have been built.
            LOGGER.warn(false, null, null, servable.getClass().getSimpleName(), e);
            // Whatever the error handler throws reaches the caller.
            return errorHandler.call(request, e, context);
        }
    }

    /**
     * Turns a failure into the response.
     */
    @FunctionalInterface
    public interface ErrorHandler<REQ, RESP> {
        RESP call(REQ request, Throwable e, Map<String, Object> context);
    }
}
