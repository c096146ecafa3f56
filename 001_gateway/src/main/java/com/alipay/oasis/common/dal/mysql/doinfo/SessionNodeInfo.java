package com.alipay.oasis.common.dal.mysql.doinfo;

import com.alipay.oasis.proto.Common;

/**
 * Struct info of a session node: its state in the session.
 */
public class SessionNodeInfo {
    /**
     * Null when struct_info has no status.
     */
    private Common.SessionNodeStatus status;

    public Common.SessionNodeStatus getStatus() {
        return status;
    }

    public void setStatus(Common.SessionNodeStatus status) {
        this.status = status;
    }
}
