/*
 * Applies one enclave-cluster refresh message to the shared DataContainer, where the message's
 * behavior decides whether the cached entry for its cluster id is removed or refreshed.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.refresh.enclavecluster;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.msg.BaseMsgHandler;
import com.alipay.oasis.common.util.msg.IMsg;
import com.alipay.oasis.common.util.msg.MsgDispatcher;

import org.springframework.beans.factory.annotation.Autowired;

public class HandlerRefreshEnclaveCluster extends BaseMsgHandler {
    @Autowired
    private DataContainer dataContainer;

    @Override
    public void handle(IMsg msg, MsgDispatcher msgDispatcher) {
        // The cast assumes only MsgRefreshEnclaveCluster messages reach this handler, as
        // CacheRefreshDispatcher registers it; any other IMsg fails with ClassCastException.
        MsgRefreshEnclaveCluster msgRefreshEnclaveCluster = (MsgRefreshEnclaveCluster) msg;
        String enclaveNodeClusterId = msgRefreshEnclaveCluster.getEnclaveNodeClusterId();

        switch (msgRefreshEnclaveCluster.getReloadDataBehavior()) {
            case DELETE:
                dataContainer.deleteCacheEnclave(enclaveNodeClusterId);
                break;

            case CREATE:
            // CREATE falls through to UPDATE, so both refresh the entry for this cluster id.
            case UPDATE:
                dataContainer.refreshCacheEnclave(msgRefreshEnclaveCluster.getEnclaveNodeClusterId());
                break;

            // Any enum constant not listed above ends in UnexpectException, while a null behavior
            // fails earlier with NullPointerException at the switch.
            default:
                throw new UnexpectException("Unknown reload data behavior");
        }
    }

    public void setDataContainer(DataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }
}
