/*
 * Routes each message to the handler registered for its exact runtime class, and runs that handler
 * on a fixed pool of daemon threads, so dispatch returns without waiting. Handlers live in a
 * concurrent map, so registering and dispatching can happen on different threads. Each handler
 * gets this dispatcher back, so it can dispatch follow-up messages.
 */
package com.alipay.oasis.common.util.msg;

import com.alipay.oasis.common.util.logger.AppLogger;
import com.alipay.oasis.common.util.logger.AppLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands each dispatched message, on a named pool of daemon threads, to the handler registered for
 * the message's class.
 */
public class MsgDispatcher {
    private static final AppLogger LOGGER = AppLoggerFactory.getLogger(MsgDispatcher.class);

    private final Map<Class<? extends IMsg>, BaseMsgHandler> handlers = new ConcurrentHashMap<>();
    private final ExecutorService executor;

    public MsgDispatcher(String name, int threadNumber) {
        AtomicInteger count = new AtomicInteger();
        // Threads are numbered from 1, so the name "zk" gives "zk-1", "zk-2" and so on. They are
        // daemons, so the pool does not keep the JVM alive.
        this.executor = Executors.newFixedThreadPool(threadNumber, runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void register(Class<? extends IMsg> msgClass, BaseMsgHandler handler) {
        // Registering a second handler for the same class replaces the first.
        handlers.put(msgClass, handler);
    }

    /**
     * A message without a handler, and a handler that fails, are logged.
     */
    public void dispatch(IMsg msg) {
        // The lookup uses the exact class, so a subclass of a registered message class finds no
        // handler.
        BaseMsgHandler handler = handlers.get(msg.getClass());
        if (handler == null) {
            LOGGER.warn(false, "system", null, getClass().getSimpleName(),
                    "No handler for message " + msg.getClass().getName());
            return;
        }
        executor.execute(() -> {
            try {
                handler.handle(msg, this);
            } catch (RuntimeException e) {
                LOGGER.error(false, "system", null, handler.getClass().getSimpleName(), e);
            }
        });
    }
}
