/*
 * Handles a gateway request that sets how traffic is split across enclave configs. It checks the
 * request's scene and topic, checks that each listed config is online, and checks that their gray
 * percentages add up to exactly 100. It then forwards the unchanged request to the local zone's
 * cluster manager over TR. All checks finish before any remote call, so one bad entry means
 * nothing is forwarded. The target URL is set on the RPC invoke context just before the forwarding
 * call, and the call relies on that order.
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
import com.alipay.oasis.proto.Common.EnclaveConfigMetaInfo;
import com.alipay.oasis.proto.Common.EnclaveConfigStatus;
import com.alipay.oasis.proto.gateway.Gateway.GatewaySetEnclaveConfigFlowRatioRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewaySetEnclaveConfigFlowRatioRequest.EnclaveConfigFlowRatio;
import com.alipay.oasis.proto.gateway.Gateway.GatewaySetEnclaveConfigFlowRatioResponse;

import java.util.List;
import java.util.Map;

/**
 * Set enclave config's flow ratio.
 **/
public class ServableSetEnclaveConfigFlowRatioImpl implements Servable<GatewaySetEnclaveConfigFlowRatioRequest,
        GatewaySetEnclaveConfigFlowRatioResponse> {
    /**
     * Required sum of all gray percentages in one request: for example 30 + 70 passes, while 50 +
     * 40 = 90 is rejected.
     */
    private static final int EXPECTED_GRAY_RELEASE_PERCENT_COUNT = 100;

    private final ForGatewayTrService        forGatewayTrService;
    private final ClusterManagerInfoDAO      clusterManagerInfoDAO;
    private final SceneDAO                   sceneDAO;
    private final EnclaveConfigDAO           enclaveConfigDAO;
    private final OasisAppConfiguration      oasisAppConfiguration;
    private final RpcInvokeContextHelper     rpcInvokeContextHelper;

    /**
     * Constructor
     *
     * @param forGatewayTrService     for gateway TR service
     * @param clusterManagerInfoDAO   cluster manager info dao
     * @param sceneDAO                scene dao
     * @param enclaveConfigDAO        enclave config dao
     * @param oasisAppConfiguration   oasis app configuration
     * @param rpcInvokeContextHelper  rpc invoke context helper
     */
    public ServableSetEnclaveConfigFlowRatioImpl(ForGatewayTrService forGatewayTrService,
                                                 ClusterManagerInfoDAO clusterManagerInfoDAO,
                                                 SceneDAO sceneDAO,
                                                 EnclaveConfigDAO enclaveConfigDAO,
                                                 OasisAppConfiguration oasisAppConfiguration,
                                                 RpcInvokeContextHelper rpcInvokeContextHelper) {
        this.forGatewayTrService    = forGatewayTrService;
        this.clusterManagerInfoDAO  = clusterManagerInfoDAO;
        this.sceneDAO               = sceneDAO;
        this.enclaveConfigDAO       = enclaveConfigDAO;
        this.oasisAppConfiguration  = oasisAppConfiguration;
        this.rpcInvokeContextHelper = rpcInvokeContextHelper;
    }

    /**
     * Returns whatever the cluster manager's setEnclaveConfigFlowRatio returns; the header and
     * context arguments are not read.
     */
    @Override
    public GatewaySetEnclaveConfigFlowRatioResponse call(GatewaySetEnclaveConfigFlowRatioRequest request,
                                                         Header header, Map<String, Object> context)
            throws Exception {
        // Scene and topic are checked first, so a request naming an unknown scene or topic fails
        // before any config is looked up.
        ServableCommon.validateSceneAndTopic(sceneDAO, request.getScene(), request.getTopicId());

        // validate enclave config's status and flow ratios
        List<EnclaveConfigFlowRatio> enclaveConfigGrayReleaseList = request.getConfigFlowRatioListList();
        // Running sum of gray percentages; an empty list leaves it at 0 and so fails the 100 check
        // below.
        int totalPercent = 0;
        for (EnclaveConfigFlowRatio enclaveConfigGrayRelease : enclaveConfigGrayReleaseList) {
            EnclaveConfigMetaInfo enclaveConfigMetaInfo = enclaveConfigGrayRelease.getConfigMetaInfo();
            // Each entry's meta info is resolved to its stored config record, whose status is
            // checked next; a config listed twice is checked and summed twice.
            EnclaveConfigDO enclaveConfigDO = ServableCommon.validateEnclaveConfigMetaInfo(
                    enclaveConfigMetaInfo, enclaveConfigDAO);
            // Only ONLINE configs may receive traffic, and the first config that is not online
            // aborts the whole request.
            if (EnclaveConfigStatus.valueOf(enclaveConfigDO.getConfigStatus()) != EnclaveConfigStatus.ONLINE) {
                throw new UnexpectException("Enclave config [" + enclaveConfigDO.getConfigId()
                        + "] is not online!");
            }
            totalPercent += enclaveConfigGrayRelease.getGrayPercent();
        }
        // The check is exact equality, so totals both under and over 100 are rejected.
        if (totalPercent != EXPECTED_GRAY_RELEASE_PERCENT_COUNT) {
            throw new UnexpectException("The total flow ratios is not 100%");
        }

        // get to-be-forwarded cluster manager's host
        String cmHost = ServableCommon.getZoneCmHost(clusterManagerInfoDAO, oasisAppConfiguration.getZoneName());

        // call cluster manager service by TR
        rpcInvokeContextHelper.setTargetUrl(cmHost);
        // The target URL set just above decides which cluster manager this TR call reaches; the
        // host comes from the cluster manager record for this gateway's configured zone.
        return forGatewayTrService.setEnclaveConfigFlowRatio(request);
    }
}
