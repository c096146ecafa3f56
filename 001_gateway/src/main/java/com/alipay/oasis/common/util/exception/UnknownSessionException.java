package com.alipay.oasis.common.util.exception;

/**
 * The session id names no session.
 */
public class UnknownSessionException extends RuntimeException {

    /**
     * Unchecked; ServiceFrame catches it like any other Throwable.
     */
    public UnknownSessionException(String message) {
        super(message);
    }
}
