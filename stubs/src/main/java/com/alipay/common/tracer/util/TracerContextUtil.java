/*
 * Replacement for the maker's tracer context, which is not served here: the trace id of the current
 * thread, made on first use.
 */
package com.alipay.common.tracer.util;

import java.util.UUID;

public class TracerContextUtil {
    private static final ThreadLocal<String> TRACE_ID = ThreadLocal.withInitial(
            () -> UUID.randomUUID().toString().replace("-", ""));

    public static String getTraceId() {
        return TRACE_ID.get();
    }
}
