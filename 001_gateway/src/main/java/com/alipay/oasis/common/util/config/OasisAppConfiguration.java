package com.alipay.oasis.common.util.config;

/**
 * The gateway's own settings: the zone it serves.
 */
public class OasisAppConfiguration {
    private final String zoneName;

    public OasisAppConfiguration(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneName() {
        return zoneName;
    }

    /**
     * Zone names compare without regard to case, so "zone_a" and "ZONE_A" are the same zone.
     */
    public boolean isSelfZone(String zone) {
        // A null zone gives false; a null zoneName throws NullPointerException.
        return zoneName.equalsIgnoreCase(zone);
    }
}
