package com.alipay.oasis.common.util.msg;

/**
 * A message for a MsgDispatcher; its class decides the handler.
 */
public interface IMsg {
}
