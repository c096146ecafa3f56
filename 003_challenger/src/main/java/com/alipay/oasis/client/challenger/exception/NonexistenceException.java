/*
 * Unchecked exception with the usual message/cause constructors. It also has the five-argument
 * form that controls suppression and whether the stack trace is writable.
 */
package com.alipay.oasis.client.challenger.exception;

public class NonexistenceException extends RuntimeException {
  public NonexistenceException() {
    super();
  }

  public NonexistenceException(String message) {
    super(message);
  }

  public NonexistenceException(String message, Throwable cause) {
    super(message, cause);
  }

  public NonexistenceException(Throwable cause) {
    super(cause);
  }

  public NonexistenceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
