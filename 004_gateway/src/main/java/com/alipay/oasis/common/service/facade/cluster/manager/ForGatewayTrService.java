package com.alipay.oasis.common.service.facade.cluster.manager;

import com.alipay.oasis.proto.cluster.manager.ClusterManagerGateway;
import com.alipay.oasis.proto.gateway.Gateway;

/**
 * The cluster manager's service for gateways: sessions on enclave clusters, and the enclave
 * configs of a scene.
 */
public interface ForGatewayTrService {
    ClusterManagerGateway.CreateSessionResponse createSession(ClusterManagerGateway.CreateSessionRequest request);

    Gateway.GatewayGoLiveEnclaveConfigResponse goLiveEnclaveConfig(Gateway.GatewayGoLiveEnclaveConfigRequest request);

    Gateway.GatewayGoOfflineEnclaveConfigResponse goOfflineEnclaveConfig(Gateway.GatewayGoOfflineEnclaveConfigRequest request);

    Gateway.GatewaySetEnclaveConfigFlowRatioResponse setEnclaveConfigFlowRatio(Gateway.GatewaySetEnclaveConfigFlowRatioRequest request);
}
