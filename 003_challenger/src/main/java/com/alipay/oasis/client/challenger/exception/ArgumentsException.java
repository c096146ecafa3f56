/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException,
 * so callers need not declare it.
 */
package com.alipay.oasis.client.challenger.exception;

public class ArgumentsException extends RuntimeException {
  private static final long serialVersionUID = -2459501311800100998L;

  public ArgumentsException() {}

  public ArgumentsException(String message) {
    super(message);
  }

  public ArgumentsException(Throwable cause) {
    super(cause);
  }

  public ArgumentsException(String message, Throwable cause) {
    super(message, cause);
  }
}
