/*
 * Puts an enclave config live by checking the request locally and then forwarding it unchanged to
 * the cluster manager of this gateway's zone. The checks come first, in this order: the
 * scene-topic relation, the number of configs stored for the scene, and the presence of a config
 * source. Only after all three pass does the code look up the zone's cluster manager host and set
 * it as the RPC target. The cluster manager's response is returned exactly as received.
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
import com.alipay.oasis.proto.gateway.Gateway.GatewayGoLiveEnclaveConfigRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGoLiveEnclaveConfigResponse;

import java.util.List;
import java.util.Map;

/**
 * goLive to enable the given enclave config on online
 * 
 */
public class ServableGoLiveEnclaveConfigImpl
                                            implements
                                            Servable<GatewayGoLiveEnclaveConfigRequest, GatewayGoLiveEnclaveConfigResponse> {

    /**
     * Upper bound on the number of config rows queryBySceneId may return for a scene before a new
     * goLive is refused.
     */
    private static final int        MAX_ONLINE_CONFIG_COUNT = 5;
    private final ForGatewayTrService       forGatewayTrService;
    private final ClusterManagerInfoDAO    clusterManagerInfoDAO;
    private final SceneDAO                 sceneDAO;
    private final EnclaveConfigDAO         enclaveConfigDAO;
    private final OasisAppConfiguration    oasisAppConfiguration;
    private final RpcInvokeContextHelper   rpcInvokeContextHelper;

    public ServableGoLiveEnclaveConfigImpl(ForGatewayTrService forGatewayTrService,
                                           ClusterManagerInfoDAO clusterManagerInfoDAO,
                                           SceneDAO sceneDAO, EnclaveConfigDAO enclaveConfigDAO,
                                           OasisAppConfiguration oasisAppConfiguration,
                                           RpcInvokeContextHelper rpcInvokeContextHelper) {
        this.forGatewayTrService = forGatewayTrService;
        this.clusterManagerInfoDAO = clusterManagerInfoDAO;
        this.sceneDAO = sceneDAO;
        this.enclaveConfigDAO = enclaveConfigDAO;
        this.oasisAppConfiguration = oasisAppConfiguration;
        this.rpcInvokeContextHelper = rpcInvokeContextHelper;
    }

    /**
     * A failed check throws before any remote call is made, so a rejected request leaves the
     * cluster manager untouched.
     */
    @Override
    public GatewayGoLiveEnclaveConfigResponse call(GatewayGoLiveEnclaveConfigRequest request,
                                                   Header header, Map<String, Object> ctx)
                                                                                          throws Exception {
        // 1. validate
        // 1.1 scene-topic relation
        ServableCommon.validateSceneAndTopic(sceneDAO, request.getScene(), request.getTopicId());
        // 1.2 check if the config count in db has reached the max limit count
        List<EnclaveConfigDO> enclaveConfigDOList = enclaveConfigDAO.queryBySceneId(request
            .getScene().getSceneId());
        // Every row queryBySceneId returns counts toward the limit. Example: 4 stored rows pass,
        // while 5 rows fail because 5 >= 5.
        if (enclaveConfigDOList.size() >= MAX_ONLINE_CONFIG_COUNT) {
            throw new UnexpectException("The count of online enclave configs is more than "
                                        + MAX_ONLINE_CONFIG_COUNT);
        }

        // 2. make sure the request carries a config source
        EnclaveConfigMetaInfo enclaveConfigMetaInfo = request.getEnclaveConfigMetaInfo();
        // hasConfigSource tests whether the config source message is set at all, so an empty but
        // present source still passes.
        if (!enclaveConfigMetaInfo.hasConfigSource()) {
            throw new UnexpectException("No config source in request");
        }

        // 3. find cmHost for local zone and invoke
        String cmHost = ServableCommon.getZoneCmHost(clusterManagerInfoDAO,
            oasisAppConfiguration.getZoneName());
        // The host looked up for this gateway's configured zone becomes the RPC target just before
        // goLiveEnclaveConfig is called.
        rpcInvokeContextHelper.setTargetUrl(cmHost);
        return forGatewayTrService.goLiveEnclaveConfig(request);
    }
}
