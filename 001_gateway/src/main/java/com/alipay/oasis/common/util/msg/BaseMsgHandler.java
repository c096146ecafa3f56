package com.alipay.oasis.common.util.msg;

/**
 * Handles the messages of the class it is registered for.
 */
public abstract class BaseMsgHandler {

    /**
     * Runs on a dispatcher pool thread; the dispatcher is passed for dispatching follow-up
     * messages.
     */
    public abstract void handle(IMsg msg, MsgDispatcher msgDispatcher);
}
