/*
 * Unchecked exception that signals the named session has expired.
 */
package com.alipay.oasis.common.util.exception;

/**
 * The session has expired.
 */
public class SessionExpiredException extends RuntimeException {

    public SessionExpiredException(String message) {
        super(message);
    }
}
