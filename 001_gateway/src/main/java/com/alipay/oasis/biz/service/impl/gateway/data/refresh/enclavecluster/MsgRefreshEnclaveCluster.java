/*
 * An immutable message naming one enclave node cluster and the reload behavior to apply to its
 * cached data, and HandlerRefreshEnclaveCluster reads both fields to choose between deleting and
 * refreshing.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.refresh.enclavecluster;

import com.alipay.oasis.common.util.msg.IMsg;
import com.alipay.oasis.proto.ZkNotification;

/**
 * Enclave集群数据安排刷新的消息类
 */
public class MsgRefreshEnclaveCluster implements IMsg {
    private final String enclaveNodeClusterId;
    private final ZkNotification.ZkNotificationGatewayReloadData.ReloadDataBehavior reloadDataBehavior;

    /**
     * Neither argument is checked, so a null id or behavior is stored as given and only surfaces
     * in the handler.
     */
    public MsgRefreshEnclaveCluster(String enclaveNodeClusterId,
                                    ZkNotification.ZkNotificationGatewayReloadData.ReloadDataBehavior reloadDataBehavior) {
        this.enclaveNodeClusterId = enclaveNodeClusterId;
        this.reloadDataBehavior = reloadDataBehavior;
    }

    public String getEnclaveNodeClusterId() {
        return enclaveNodeClusterId;
    }

    public ZkNotification.ZkNotificationGatewayReloadData.ReloadDataBehavior getReloadDataBehavior() {
        return reloadDataBehavior;
    }
}
