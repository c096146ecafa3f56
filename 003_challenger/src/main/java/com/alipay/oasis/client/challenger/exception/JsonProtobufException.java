/*
 * Checked exception, since it extends Exception, so callers must catch or declare it. Message and
 * cause pass straight to the superclass.
 */
package com.alipay.oasis.client.challenger.exception;

public class JsonProtobufException extends Exception {
  private static final long serialVersionUID = -1705575003695028086L;

  public JsonProtobufException() {}

  public JsonProtobufException(String message) {
    super(message);
  }

  public JsonProtobufException(Throwable cause) {
    super(cause);
  }

  public JsonProtobufException(String message, Throwable cause) {
    super(message, cause);
  }
}
