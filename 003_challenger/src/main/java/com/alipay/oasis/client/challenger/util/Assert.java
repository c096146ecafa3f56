/*
 * Static guard checks that throw AssertException with the caller's message, or a fixed default
 * message, when a condition fails, and return silently otherwise. Each one-argument overload
 * delegates to or mirrors its two-argument form, so callers choose only whether to supply their
 * own text.
 */
package com.alipay.oasis.client.challenger.util;

import com.alipay.api.internal.util.StringUtils;
import com.alipay.oasis.client.challenger.exception.AssertException;

/**
 * An assert tool class
 */
public class Assert {
    public static void isTrue(boolean expression, String message) throws AssertException {
        if (!expression) {
            throw new AssertException(message);
        }
    }

    public static void isTrue(boolean expression) throws AssertException {
        isTrue(expression, "Assertion failed, expect: isTrue");
    }

    public static void isNull(Object object, String message) throws AssertException {
        if (object != null) {
            throw new AssertException(message);
        }
    }

    public static void isNull(Object object) throws AssertException {
        isNull(object, "Assertion failed, expect: isNull");
    }

    public static void notNull(Object object, String message) throws AssertException {
        if (object == null) {
            throw new AssertException(message);
        }
    }

    public static void notNull(Object object) throws AssertException {
        notNull(object, "Assertion failed, expect: notNull");
    }

    /**
     * The string checks rely on StringUtils.isEmpty, so whatever it counts as empty decides the
     * outcome: isEmpty passes only such strings and notEmpty rejects them.
     */
    public static void isEmpty(String str, String message) throws AssertException {
        if (!StringUtils.isEmpty(str)) {
            throw new AssertException(message);
        }
    }

    public static void isEmpty(String str) throws AssertException {
        if (!StringUtils.isEmpty(str)) {
            throw new AssertException("Assertion failed, expect: isEmpty");
        }
    }

    public static void notEmpty(String str, String message) throws AssertException {
        if (StringUtils.isEmpty(str)) {
            throw new AssertException(message);
        }
    }

    public static void notEmpty(String str) throws AssertException {
        if (StringUtils.isEmpty(str)) {
            throw new AssertException("Assertion failed, expect: notEmpty");
        }
    }

    /**
     * A null obj passes because the type test is skipped; otherwise the message names both the
     * expected and the actual canonical class names.
     */
    public static void isInstance(Class<?> clazz, Object obj) throws AssertException {
        if (null != obj && !clazz.isInstance(obj)) {
            throw new AssertException("Assertion failed"
                + ", expect type: " + clazz.getCanonicalName()
                + ", actual type: " + obj.getClass().getCanonicalName());
        }
    }

    /**
     * left must not be null because equals is called on it; right may be null, and then the check
     * fails unless left.equals(null) returns true.
     */
    public static void equals(Object left, Object right) throws AssertException {
        if (!left.equals(right)) {
            throw new AssertException("Assertion failed"
                + ", expect equals for left: " + left.toString()
                + ", right: " + right);
        }
    }
}
