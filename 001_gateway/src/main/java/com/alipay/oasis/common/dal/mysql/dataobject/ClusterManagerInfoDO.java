/*
 * Plain bean for one cluster_manager_info row; BeanPropertyRowMapper fills zoneName and host from
 * the columns zone_name and host.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

/**
 * The cluster manager serving a zone (table cluster_manager_info).
 */
public class ClusterManagerInfoDO {
    private String zoneName;
    private String host;

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
