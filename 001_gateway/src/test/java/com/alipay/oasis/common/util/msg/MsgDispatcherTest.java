/*
 * Registers a handler for Ping only, dispatches a Pong and then a Ping, and expects the handler to
 * receive just that Ping instance.
 */
package com.alipay.oasis.common.util.msg;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MsgDispatcherTest {

    static class Ping implements IMsg {
    }

    static class Pong implements IMsg {
    }

    @Test
    public void messageGoesToTheHandlerOfItsClass() throws Exception {
        BlockingQueue<IMsg> handled = new LinkedBlockingQueue<>();
        MsgDispatcher dispatcher = new MsgDispatcher("test", 2);
        dispatcher.register(Ping.class, new BaseMsgHandler() {
            @Override
            public void handle(IMsg msg, MsgDispatcher msgDispatcher) {
                handled.add(msg);
            }
        });

        dispatcher.dispatch(new Pong());
        Ping ping = new Ping();
        dispatcher.dispatch(ping);

        // Waits up to five seconds, so the check holds even if the handler runs on another thread.
        assertSame(ping, handled.poll(5, TimeUnit.SECONDS));
        // Nothing else arrived, so the Pong found no handler.
        assertTrue(handled.isEmpty());
    }
}
