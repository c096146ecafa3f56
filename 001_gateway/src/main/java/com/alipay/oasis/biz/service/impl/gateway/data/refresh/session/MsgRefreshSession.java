/*
 * An immutable message carrying a session id and the reload behavior that HandlerRefreshSession
 * uses to decide whether to delete or refresh that session's cached data.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.refresh.session;

import com.alipay.oasis.common.util.msg.IMsg;
import com.alipay.oasis.proto.ZkNotification;

/**
 * Session节点数据安排刷新的消息类
 */
public class MsgRefreshSession implements IMsg {
    private final String sessionId;
    private final ZkNotification.ZkNotificationGatewayReloadData.ReloadDataBehavior reloadDataBehavior;

    /**
     * Values are stored unchecked, so a null behavior reaches the handler's switch and throws
     * there.
     */
    public MsgRefreshSession(String sessionId,
                             ZkNotification.ZkNotificationGatewayReloadData.ReloadDataBehavior reloadDataBehavior) {
        this.sessionId = sessionId;
        this.reloadDataBehavior = reloadDataBehavior;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ZkNotification.ZkNotificationGatewayReloadData.ReloadDataBehavior getReloadDataBehavior() {
        return reloadDataBehavior;
    }
}
