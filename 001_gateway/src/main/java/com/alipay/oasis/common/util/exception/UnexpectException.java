package com.alipay.oasis.common.util.exception;

/**
 * An unexpected state: missing data, a failed call or a broken rule.
 */
public class UnexpectException extends RuntimeException {

    /**
     * Unchecked; ZooKeeperClient and PbJson wrap checked failures' messages in it.
     */
    public UnexpectException(String message) {
        super(message);
    }
}
