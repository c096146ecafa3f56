package com.alipay.oasis.common.util.exception;

/**
 * The request asks for something the gateway does not support.
 */
public class UnsupportedException extends RuntimeException {

    /**
     * Unchecked; ServiceFrame's error handler turns it into the response.
     */
    public UnsupportedException(String message) {
        super(message);
    }
}
