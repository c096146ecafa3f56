/*
 * Routes gateway cache-refresh messages to a handler chosen by the message's class. init registers
 * the enclave-cluster handler for MsgRefreshEnclaveCluster and the session handler for
 * MsgRefreshSession on one MsgDispatcher, and dispatch hands each message to it. Both handler
 * fields must be injected or set before init runs. register receives the field values at that
 * moment, so a later setter call does not change what was registered.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.refresh;

import com.alipay.oasis.biz.service.impl.gateway.data.refresh.enclavecluster.HandlerRefreshEnclaveCluster;
import com.alipay.oasis.biz.service.impl.gateway.data.refresh.enclavecluster.MsgRefreshEnclaveCluster;
import com.alipay.oasis.biz.service.impl.gateway.data.refresh.session.HandlerRefreshSession;
import com.alipay.oasis.biz.service.impl.gateway.data.refresh.session.MsgRefreshSession;
import com.alipay.oasis.common.util.msg.IMsg;
import com.alipay.oasis.common.util.msg.MsgDispatcher;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 刷新缓存数据的消息分发器
 */
public class CacheRefreshDispatcher {

    private static final String DISPATCHER_NAME = "gateway_refresh_cache";

    private static final int THREAD_NUMBER = 4;

    /**
     * Built once per instance with the name and count above, and every dispatch of this instance
     * goes through it.
     */
    private final MsgDispatcher msgDispatcher =
            new MsgDispatcher(DISPATCHER_NAME, THREAD_NUMBER);

    @Autowired
    HandlerRefreshEnclaveCluster handlerRefreshEnclaveCluster;

    @Autowired
    HandlerRefreshSession handlerRefreshSession;

    public void init() {
        msgDispatcher.register(MsgRefreshEnclaveCluster.class, handlerRefreshEnclaveCluster);
        msgDispatcher.register(MsgRefreshSession.class, handlerRefreshSession);
    }

    public void dispatch(IMsg msg) {
        msgDispatcher.dispatch(msg);
    }

    public void setHandlerRefreshEnclaveCluster(HandlerRefreshEnclaveCluster handlerRefreshEnclaveCluster) {
        this.handlerRefreshEnclaveCluster = handlerRefreshEnclaveCluster;
    }

    public void setHandlerRefreshSession(HandlerRefreshSession handlerRefreshSession) {
        this.handlerRefreshSession = handlerRefreshSession;
    }
}
