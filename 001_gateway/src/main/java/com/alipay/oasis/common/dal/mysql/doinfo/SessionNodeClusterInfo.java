package com.alipay.oasis.common.dal.mysql.doinfo;

/**
 * Struct info of a session: its leader session node and whether it has expired.
 */
public class SessionNodeClusterInfo {
    private String leader;
    /**
     * False when struct_info omits it, so a session counts as live by default.
     */
    private boolean expired;

    public String getLeader() {
        return leader;
    }

    public void setLeader(String leader) {
        this.leader = leader;
    }

    public boolean getExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
