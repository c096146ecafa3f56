package com.alipay.oasis.client.challenger.exception;

/**
 * Checked exception for a certificate or certificate chain that does not verify.
 */
public class CertificateVerificationException extends Exception {

    public CertificateVerificationException(String message) {
        super(message);
    }

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message is the cause's toString, as for Exception(Throwable).
     */
    public CertificateVerificationException(Throwable cause) {
        super(cause);
    }
}
