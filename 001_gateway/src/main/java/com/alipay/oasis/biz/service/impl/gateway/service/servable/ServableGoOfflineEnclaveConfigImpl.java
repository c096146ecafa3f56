/*
 * Takes an enclave config offline after local checks, then hands the request to the cluster
 * manager of this gateway's own zone. call first runs the scene and topic check and loads the
 * stored config record through ServableCommon. It then requires the record to be ONLINE and its
 * flow ratio to be exactly zero. Any failed check throws UnexpectException before a remote call is
 * made. If all checks pass, the zone's cluster manager host is looked up, set as the RPC target,
 * and the request is forwarded through forGatewayTrService.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.shared.rpc.RpcInvokeContextHelper;
import com.alipay.oasis.common.dal.mysql.daointerface.ClusterManagerInfoDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SceneDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigDO;
import com.alipay.oasis.common.service.facade.cluster.manager.ForGatewayTrService;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.Common.EnclaveConfigStatus;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGoOfflineEnclaveConfigRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGoOfflineEnclaveConfigResponse;

import java.util.Map;

public class ServableGoOfflineEnclaveConfigImpl
        implements
        Servable<GatewayGoOfflineEnclaveConfigRequest, GatewayGoOfflineEnclaveConfigResponse> {

    /**
     * The remote service the request is finally passed to; its destination is chosen per call
     * through rpcInvokeContextHelper rather than fixed here.
     */
    private final ForGatewayTrService forGatewayTrService;
    private final ClusterManagerInfoDAO clusterManagerInfoDAO;
    private final SceneDAO sceneDAO;
    private final EnclaveConfigDAO enclaveConfigDAO;
    private final OasisAppConfiguration oasisAppConfiguration;
    private final RpcInvokeContextHelper rpcInvokeContextHelper;

    public ServableGoOfflineEnclaveConfigImpl(ForGatewayTrService forGatewayTrService,
                                              ClusterManagerInfoDAO clusterManagerInfoDAO, SceneDAO sceneDAO,
                                              EnclaveConfigDAO enclaveConfigDAO, OasisAppConfiguration oasisAppConfiguration,
                                              RpcInvokeContextHelper rpcInvokeContextHelper
    ) {
        this.forGatewayTrService = forGatewayTrService;
        this.clusterManagerInfoDAO = clusterManagerInfoDAO;
        this.sceneDAO = sceneDAO;
        this.enclaveConfigDAO = enclaveConfigDAO;
        this.oasisAppConfiguration = oasisAppConfiguration;
        this.rpcInvokeContextHelper = rpcInvokeContextHelper;
    }

    @Override
    public GatewayGoOfflineEnclaveConfigResponse call(GatewayGoOfflineEnclaveConfigRequest request,
                                                      Header header, Map<String, Object> context) throws Exception {
        // check scene and topic
        ServableCommon.validateSceneAndTopic(sceneDAO, request.getScene(), request.getTopicId());
        // Read from the request only to label error messages; the record checked below comes from
        // the validation call.
        String configUuid = request.getEnclaveConfigMetaInfo().getConfigUuid();

        // check if config is legal
        EnclaveConfigDO enclaveConfigDO = ServableCommon.validateEnclaveConfigMetaInfo(
                request.getEnclaveConfigMetaInfo(), enclaveConfigDAO);

        // check if config is online
        if (EnclaveConfigStatus.valueOf(enclaveConfigDO.getConfigStatus()) != EnclaveConfigStatus.ONLINE) {
            // Any stored status other than ONLINE stops here, so a config that is already offline
            // cannot be taken offline a second time through this path.
            throw new UnexpectException("Enclave config[" + configUuid + "] is not online");
        }
        // check if config is ready for go offline
        if (enclaveConfigDO.fetchStructInfoCopy().getFlowRatio() != 0) {
            // A config still taking traffic, for example with a ratio of 30, is refused; its ratio
            // has to be brought to 0 first.
            throw new UnexpectException("Flow ratio of config[" + configUuid + "] is not zero and not allowed to go offline");
        }

        // The target URL is set on the RPC context just before the call, so it applies to the
        // goOfflineEnclaveConfig invocation that follows.
        String cmHost = ServableCommon.getZoneCmHost(clusterManagerInfoDAO, oasisAppConfiguration.getZoneName());
        rpcInvokeContextHelper.setTargetUrl(cmHost);
        // The cluster manager's response is returned unchanged, and no local record is updated
        // here; the zone comes from this app's configuration, not from the request.
        return forGatewayTrService.goOfflineEnclaveConfig(request);
    }
}
