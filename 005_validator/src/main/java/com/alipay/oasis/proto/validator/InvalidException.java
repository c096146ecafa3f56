package com.alipay.oasis.proto.validator;

/**
 * Thrown by a validator when the object it checks is invalid.
 */
public class InvalidException extends RuntimeException {

    /**
     * Unchecked, so validate need not declare it.
     */
    public InvalidException(String message) {
        super(message);
    }
}
