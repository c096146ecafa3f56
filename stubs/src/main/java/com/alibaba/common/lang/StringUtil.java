/*
 * Replacement for a string helper of the maker's common library, which is not served here: only
 * the members the gateway calls.
 */
package com.alibaba.common.lang;

public class StringUtil {

    /**
     * True for null and for a string of length zero.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a string are not.
     */
    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
