package com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway;

import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;

/**
 * Provides GatewayTrService for OasisCall Tr and JSON Apis.
 */
public interface RemoteGatewayManager {
    /**
     * Get a GatewayTrService to support OasisCall Tr Apis, and JSON Apis will based on them.
     *
     * @param zoneName zone name for which TR service gateway in.
     * @return GatewayTrService.
     */
    GatewayTrService getGatewayTrServiceByZoneName(String zoneName);
}
