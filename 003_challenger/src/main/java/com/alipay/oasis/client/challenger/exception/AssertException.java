package com.alipay.oasis.client.challenger.exception;

/**
 * Unchecked exception thrown by Assert when a checked condition does not hold.
 */
public class AssertException extends RuntimeException {

    /**
     * Being unchecked, it needs no catch and may appear in a throws clause for documentation only.
     */
    public AssertException(String message) {
        super(message);
    }
}
