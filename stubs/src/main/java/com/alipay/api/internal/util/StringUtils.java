/*
 * Replacement for the OpenAPI SDK's string helper, which is not served here: only the member the
 * client library calls.
 */
package com.alipay.api.internal.util;

public class StringUtils {

    /**
     * True for null and for a string of length zero.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
