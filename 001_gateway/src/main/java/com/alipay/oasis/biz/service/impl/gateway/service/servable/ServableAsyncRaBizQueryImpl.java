/*
 * Starts an asynchronous remote-attestation business query. call has ServableRaBizQueryImpl pick
 * an enclave node and its config, and forwards the whole request to the gateway of the node's zone
 * when that zone is not this one. Otherwise it records a new query id and passes the request,
 * config meta info and id to EnclaveServiceClient. ServableFinishAsyncBizQueryImpl later reads the
 * stored query id row through ServableCommon.getEnclaveByQuery to reach the same node, so the row
 * is written before the enclave is called.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveParam;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveServiceClient;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway.RemoteGatewayManager;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigMapDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.QueryIdDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SceneDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.dataobject.QueryIdDO;
import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveNodeInfo;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

public class ServableAsyncRaBizQueryImpl implements Servable<Gateway.GatewayRaBizQueryRequest, Gateway.GatewayAsyncBizQueryResponse> {

    /**
     * Apart from queryIdDAO, these dependencies go straight into a ServableRaBizQueryImpl built on
     * each call. remoteGatewayManager and oasisAppConfiguration are also used here for zone
     * routing, and queryIdDAO only for storing the new query id.
     */
    private final DataContainer dataContainer;
    private final RemoteGatewayManager remoteGatewayManager;
    private final EnclaveConfigDAO enclaveConfigDAO;
    private final EnclaveConfigMapDAO enclaveConfigMapDAO;
    private final SceneDAO sceneDAO;
    private final QueryIdDAO queryIdDAO;
    private final OasisAppConfiguration oasisAppConfiguration;

    public ServableAsyncRaBizQueryImpl(DataContainer dataContainer,
                                       RemoteGatewayManager remoteGatewayManager,
                                       EnclaveConfigDAO enclaveConfigDAO,
                                       EnclaveConfigMapDAO enclaveConfigMapDAO,
                                       SceneDAO sceneDAO,
                                       QueryIdDAO queryIdDAO,
                                       OasisAppConfiguration oasisAppConfiguration) {
        this.dataContainer = dataContainer;
        this.remoteGatewayManager = remoteGatewayManager;
        this.enclaveConfigDAO = enclaveConfigDAO;
        this.enclaveConfigMapDAO = enclaveConfigMapDAO;
        this.sceneDAO = sceneDAO;
        this.queryIdDAO = queryIdDAO;
        this.oasisAppConfiguration = oasisAppConfiguration;
    }

    @Override
    public Gateway.GatewayAsyncBizQueryResponse call(Gateway.GatewayRaBizQueryRequest request, Header header,
                                             Map<String, Object> context) throws Exception {
        // 查询 enclave 节点
        ServableRaBizQueryImpl servableRaBizQuery = new ServableRaBizQueryImpl(dataContainer, remoteGatewayManager,
            enclaveConfigDAO, enclaveConfigMapDAO, sceneDAO, oasisAppConfiguration);
        // Selection is delegated to the synchronous query servable, so the async path chooses its
        // node and config by the same rules. The config meta info comes back with the node because
        // it is sent to the enclave together with the request.
        ServableCommon.EnclaveNodeWithConfig enclaveNodeWithConfig = servableRaBizQuery.getEnclaveNodeAndConfig(request);
        EnclaveNodeDO enclaveNodeForBizQuery = enclaveNodeWithConfig.getEnclaveNodeDO();
        // Zone and host are both read from one copy of the node's struct info.
        EnclaveNodeInfo enclaveNodeInfo = enclaveNodeForBizQuery.fetchStructInfoCopy();
        String zone = enclaveNodeInfo.getZone();
        // 判断是否需要远程操作
        if (!oasisAppConfiguration.isSelfZone(zone)) {
            return remoteGatewayManager.getGatewayTrServiceByZoneName(zone).asyncRaBizQuery(request);
        }

        // Identifies the target enclave by host, topic and node id for EnclaveServiceClient.
        EnclaveParam enclaveParam = new EnclaveParam(enclaveNodeInfo.getHost(), request.getTopicId(),
            enclaveNodeForBizQuery.getEnclaveNodeId());

        // 插入一个新的异步查询id
        QueryIdDO queryIdDO = ServableCommon.buildQueryIdDO(request.getTopicId(), request.hasSessionId() ? request.getSessionId() : null,
            enclaveNodeForBizQuery);
        // The row is inserted before the enclave call, so the id the enclave receives already
        // resolves to this node. If the insert throws, the enclave is never contacted.
        queryIdDAO.insert(queryIdDO);

        // Only the query id is set. It is the id that was just inserted, so a later finish request
        // with it finds the node chosen here.
        Common.AsyncQueryInfo asyncQueryInfo = Common.AsyncQueryInfo
            .newBuilder()
            .setQueryId(queryIdDO.getQueryId())
            .build();

        return asyncBizQueryInner(enclaveParam, request, header,
                enclaveNodeWithConfig.getEnclaveConfigMetaInfo(), asyncQueryInfo);
    }

    /**
     * Package-private single step that only calls the static EnclaveServiceClient.asyncRaBizQuery.
     * Its response becomes the result of call on the local-zone path.
     */
    Gateway.GatewayAsyncBizQueryResponse asyncBizQueryInner(
            EnclaveParam enclaveParam, Gateway.GatewayRaBizQueryRequest request, Header header,
            Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo, Common.AsyncQueryInfo asyncQueryInfo)
            throws InvalidProtocolBufferException {
        return EnclaveServiceClient.asyncRaBizQuery(enclaveParam, request, header,
                        enclaveConfigMetaInfo, asyncQueryInfo);
    }
}
