/*
 * Unchecked exception whose four constructors forward message and cause unchanged to
 * RuntimeException.
 */
package com.alipay.oasis.client.challenger.exception;

public class OasisServiceException extends RuntimeException {
  private static final long serialVersionUID = -5296234973735381979L;

  public OasisServiceException() {}

  public OasisServiceException(String message) {
    super(message);
  }

  public OasisServiceException(Throwable cause) {
    super(cause);
  }

  public OasisServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
