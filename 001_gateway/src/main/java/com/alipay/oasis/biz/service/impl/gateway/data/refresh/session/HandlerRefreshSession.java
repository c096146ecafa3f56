/*
 * Applies one session refresh message to the shared DataContainer, removing the cached session on
 * DELETE and refreshing it on CREATE or UPDATE.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.refresh.session;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.msg.BaseMsgHandler;
import com.alipay.oasis.common.util.msg.IMsg;
import com.alipay.oasis.common.util.msg.MsgDispatcher;

import org.springframework.beans.factory.annotation.Autowired;

public class HandlerRefreshSession extends BaseMsgHandler {
    @Autowired
    private DataContainer dataContainer;

    @Override
    public void handle(IMsg msg, MsgDispatcher msgDispatcher) {
        // The cast assumes the dispatcher routed only MsgRefreshSession here; another IMsg type
        // throws ClassCastException.
        MsgRefreshSession msgRefreshSession = (MsgRefreshSession) msg;
        String sessionId = msgRefreshSession.getSessionId();

        switch (msgRefreshSession.getReloadDataBehavior()) {
            case DELETE:
                dataContainer.deleteCacheSession(sessionId);
                break;

            case CREATE:
            // CREATE falls through to UPDATE, so both refresh the cached data for this session id.
            case UPDATE:

                dataContainer.refreshCacheSession(msgRefreshSession.getSessionId());
                break;

            // Unlisted enum values throw UnexpectException, which propagates out of handle to its
            // caller.
            default:
                throw new UnexpectException("Unknown reload data behavior");
        }
    }


    public void setDataContainer(DataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }
}
