/*
 * Unchecked exception thrown by DefaultTrustedEnclaveLoader when a topic's config file cannot be
 * found, read or closed properly.
 */
package com.alipay.oasis.client.challenger.exception;

public class UnexpectException extends RuntimeException {
  private static final long serialVersionUID = -1183002151530545665L;

  public UnexpectException() {}

  public UnexpectException(String message) {
    super(message);
  }

  public UnexpectException(Throwable cause) {
    super(cause);
  }

  public UnexpectException(String message, Throwable cause) {
    super(message, cause);
  }
}
