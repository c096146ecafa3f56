/*
 * Keeps one HTTP-backed GatewayTrService proxy per remote zone, built from a comma-separated
 * setting and then looked up by zone name.
 */
package com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway;

import com.alibaba.common.lang.StringUtil;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.common.util.exception.UnexpectException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The gateways of the other zones, by zone name (case ignored).
 */
public class RemoteGatewayManagerImpl implements RemoteGatewayManager {
    private final Map<String, GatewayTrService> gateways = new HashMap<>();

    /**
     * @param remoteGatewayUrls "ZONE_B=http://host:port,ZONE_C=http://host:port"; empty when the
     *                          gateway serves the only zone
     */
    public void setRemoteGatewayUrls(String remoteGatewayUrls) {
        if (StringUtil.isEmpty(remoteGatewayUrls)) {
            return;
        }
        for (String zoneAndUrl : remoteGatewayUrls.split(",")) {
            // Splitting at the first '=' only keeps any '=' inside the URL; an entry with no '='
            // throws ArrayIndexOutOfBoundsException.
            String[] parts = zoneAndUrl.trim().split("=", 2);
            // Keys are upper-cased with an English locale so that lookups ignore case; a zone
            // listed twice keeps its last URL.
            gateways.put(parts[0].trim().toUpperCase(Locale.ENGLISH), HttpGatewayTrService.create(parts[1].trim()));
        }
    }

    @Override
    public GatewayTrService getGatewayTrServiceByZoneName(String zoneName) {
        // Example: zone_b and Zone_B both find ZONE_B; an unknown zone throws instead of returning
        // null.
        GatewayTrService gateway = gateways.get(zoneName.toUpperCase(Locale.ENGLISH));
        if (gateway == null) {
            throw new UnexpectException("No gateway for zone [" + zoneName + "]");
        }
        return gateway;
    }
}
