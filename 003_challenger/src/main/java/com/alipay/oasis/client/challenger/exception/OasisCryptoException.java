/*
 * Unchecked exception thrown by the RSA key classes when PEM parsing fails. Its five-argument
 * constructor is protected, so only subclasses can control suppression and stack-trace
 * writability.
 */
package com.alipay.oasis.client.challenger.exception;

public class OasisCryptoException extends RuntimeException {

    public OasisCryptoException() {
    }

    public OasisCryptoException(String message) {
        super(message);
    }

    public OasisCryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public OasisCryptoException(Throwable cause) {
        super(cause);
    }

    protected OasisCryptoException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
