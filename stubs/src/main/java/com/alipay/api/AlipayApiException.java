/*
 * Replacement for the OpenAPI SDK's exception, which is not served here: thrown by the stand-in
 * client when the platform cannot be reached.
 */
package com.alipay.api;

public class AlipayApiException extends Exception {

    public AlipayApiException(Throwable cause) {
        super(cause);
    }
}
