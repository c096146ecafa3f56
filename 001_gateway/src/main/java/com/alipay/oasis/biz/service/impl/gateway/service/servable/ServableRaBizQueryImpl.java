/*
 * Carries out a raBizQuery by choosing an enclave node and then either calling it directly or
 * forwarding the request to the gateway of the node's zone. getEnclaveNodeAndConfig chooses the
 * node by query mode. Session mode is the default when no mode is set: it looks up the session,
 * checks that it has not expired, and asks DataStrategy for a node. Cluster mode chooses by scene
 * when a scene is given; otherwise it uses the request's cluster ID, or the topic's cluster from
 * DataContainer. Only the scene path supplies config meta info; the other paths leave it null.
 * That value reaches EnclaveServiceClient only for local calls.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.data.strategy.DataStrategy;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveParam;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveServiceClient;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway.RemoteGatewayManager;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableCommon.EnclaveNodeWithConfig;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigMapDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SceneDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;
import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveNodeInfo;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.exception.UnsupportedException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.Common.EnclaveConfigMetaInfo;
import com.alipay.oasis.proto.Common.QueryMode;
import com.alipay.oasis.proto.gateway.Gateway.GatewayRaBizQueryRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayRaBizQueryResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

public class ServableRaBizQueryImpl
        implements Servable<GatewayRaBizQueryRequest, GatewayRaBizQueryResponse> {

    private final DataContainer dataContainer;
    private final RemoteGatewayManager remoteGatewayManager;
    private final EnclaveConfigDAO enclaveConfigDAO;
    private final EnclaveConfigMapDAO enclaveConfigMapDAO;
    private final SceneDAO sceneDAO;
    private final OasisAppConfiguration oasisAppConfiguration;

    public ServableRaBizQueryImpl(DataContainer dataContainer,
                                  RemoteGatewayManager remoteGatewayManager,
                                  EnclaveConfigDAO enclaveConfigDAO,
                                  EnclaveConfigMapDAO enclaveConfigMapDAO,
                                  SceneDAO sceneDAO,
                                  OasisAppConfiguration oasisAppConfiguration
    ) {
        this.dataContainer = dataContainer;
        this.remoteGatewayManager = remoteGatewayManager;
        this.enclaveConfigDAO = enclaveConfigDAO;
        this.enclaveConfigMapDAO = enclaveConfigMapDAO;
        this.sceneDAO = sceneDAO;
        this.oasisAppConfiguration = oasisAppConfiguration;
    }

    @Override
    public GatewayRaBizQueryResponse call(GatewayRaBizQueryRequest request, Header header,
                                          Map<String, Object> context) throws Exception {

        EnclaveNodeWithConfig enclaveNodeWithConfig = getEnclaveNodeAndConfig(request);
        EnclaveNodeDO enclaveNodeForBizQuery = enclaveNodeWithConfig.getEnclaveNodeDO();

        EnclaveNodeInfo enclaveNodeInfo = enclaveNodeForBizQuery.fetchStructInfoCopy();
        // The zone of the chosen node, not the zone of the caller, decides where the query runs.
        String zone = enclaveNodeInfo.getZone();

        if (!oasisAppConfiguration.isSelfZone(zone)) {
            // The original request is forwarded unchanged to that zone's gateway; the node chosen
            // here is not sent with it.
            return remoteGatewayManager.getGatewayTrServiceByZoneName(zone).raBizQuery(request);
        } else {
            EnclaveParam enclaveParam = new EnclaveParam(enclaveNodeInfo.getHost(),
                    request.getTopicId(),
                    enclaveNodeForBizQuery.getEnclaveNodeId());

            // The config meta info is null unless the node was chosen by scene.
            return raBizQueryInner(enclaveParam, request, header,
                    enclaveNodeWithConfig.getEnclaveConfigMetaInfo());
        }
    }

    /**
     * Either returns a node or throws, so call never gets a null node. On the session and plain
     * cluster paths the config part is always null.
     */
    EnclaveNodeWithConfig getEnclaveNodeAndConfig(GatewayRaBizQueryRequest request) {
        EnclaveNodeDO enclaveNodeForBizQuery = null;
        switch (getQueryMode(request)) {
            case SESSION_QUERY_MODE:
                // Scenes are accepted only in cluster mode; in session mode they are rejected
                // before any lookup is made.
                if (request.hasScene()) {
                    throw new UnsupportedException(
                            "Scene is not supported in session query mode");
                }
                String sessionId = request.getSessionId();
                SessionNodeClusterDO sessionNodeClusterDO = ServableCommon.getSessionNodeClusterDO(
                        sessionId, dataContainer);
                // The expiry check comes before node selection, so an expired session fails even
                // if nodes are available.
                ServableCommon.checkSessionExpired(sessionNodeClusterDO);
                enclaveNodeForBizQuery = getEnclaveNodeForBizQueryBySessionId(sessionId);
                break;
            case CLUSTER_QUERY_MODE:
                String clusterId = null;
                // An explicit cluster ID in the request takes priority over the cluster mapped to
                // the topic.
                if (request.getClusterQueryModeInfo().hasClusterId()) {
                    clusterId = request.getClusterQueryModeInfo().getClusterId();
                } else {
                    clusterId = dataContainer.getEnclaveNodeClusterIdByTopicId(
                            request.getTopicId());
                }
                // With a scene, the cluster ID worked out above is not used; the node comes from
                // the scene's configs instead.
                if (request.hasScene()) {
                    ServableCommon.validateSceneAndTopic(sceneDAO, request.getScene(),
                            request.getTopicId());

                    EnclaveNodeWithConfig enclaveNodeWithConfig =
                            ServableCommon.getEnclaveNodeByScene(dataContainer, enclaveConfigDAO,
                                    enclaveConfigMapDAO, oasisAppConfiguration,
                                    request.getScene().getSceneId());
                    // This path returns early, so it repeats the null check that the other paths
                    // share at the end of the method.
                    if (enclaveNodeWithConfig.getEnclaveNodeDO() == null) {
                        throw new UnexpectException("Can not get an legal enclave for biz query");
                    }
                    return enclaveNodeWithConfig;
                }
                enclaveNodeForBizQuery = getEnclaveNodeForBizQueryByClusterId(clusterId);
                break;
            default:
                throw new UnsupportedException("Unsupported query mode in request.");
        }

        // Shared null check for session mode and for cluster mode without a scene.
        if (enclaveNodeForBizQuery == null) {
            throw new UnexpectException("Can not get an legal enclave for biz query");
        }
        return new EnclaveNodeWithConfig(enclaveNodeForBizQuery, null);
    }

    GatewayRaBizQueryResponse raBizQueryInner(EnclaveParam enclaveParam,
                                              GatewayRaBizQueryRequest request,
                                              Header header,
                                              EnclaveConfigMetaInfo enclaveConfigMetaInfo) throws
            InvalidProtocolBufferException {

        return EnclaveServiceClient.raBizQuery(enclaveParam, request, header, enclaveConfigMetaInfo);
    }

    /**
     * Node selection for a session also takes this gateway's zone name as input.
     */
    EnclaveNodeDO getEnclaveNodeForBizQueryBySessionId(String sessionId) {
        return DataStrategy.getAnEnclaveForBizQuery(sessionId, dataContainer,
                oasisAppConfiguration.getZoneName());
    }

    /**
     * Package-private wrapper that chooses a node from a cluster ID, using this app's
     * configuration.
     */
    EnclaveNodeDO getEnclaveNodeForBizQueryByClusterId(String clusterId) {
        return ServableCommon.getEnclaveNodeByClusterId(dataContainer, oasisAppConfiguration,
                clusterId);
    }

    QueryMode getQueryMode(GatewayRaBizQueryRequest request) {
        // A request that has no query mode set is treated as session mode, so its session id is
        // required.
        if (!request.hasQueryMode()) {
            return QueryMode.SESSION_QUERY_MODE;
        }
        return request.getQueryMode();
    }
}
