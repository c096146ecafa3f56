/*
 * The V2 counterpart of the async remote-attestation business query start. call picks a node and
 * config through ServableRaBizQueryV2Impl, forwards the request to the owning zone's gateway with
 * asyncRaBizQueryV2 when the node is elsewhere, and otherwise inserts a query id row and calls
 * EnclaveServiceClient.asyncRaBizQueryV2. The stored row links the new query id to the chosen
 * enclave node, which is what a later finish request resolves through
 * ServableCommon.getEnclaveByQuery. No session id is recorded on this path.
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

public class ServableAsyncRaBizQueryV2Impl implements Servable<Gateway.GatewayRaBizQueryRequestV2, Gateway.GatewayAsyncBizQueryResponseV2> {

    /**
     * queryIdDAO is used here directly. The remaining dependencies except remoteGatewayManager and
     * oasisAppConfiguration are only handed to the ServableRaBizQueryV2Impl created on each call.
     */
    private final DataContainer dataContainer;
    private final RemoteGatewayManager remoteGatewayManager;
    private final EnclaveConfigDAO enclaveConfigDAO;
    private final EnclaveConfigMapDAO enclaveConfigMapDAO;
    private final SceneDAO sceneDAO;
    private final QueryIdDAO queryIdDAO;
    private final OasisAppConfiguration oasisAppConfiguration;

    public ServableAsyncRaBizQueryV2Impl(DataContainer dataContainer,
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
    public Gateway.GatewayAsyncBizQueryResponseV2 call(Gateway.GatewayRaBizQueryRequestV2 request, Header header,
                                             Map<String, Object> context) throws Exception {
        // 查询 enclave 节点
        ServableRaBizQueryV2Impl servableRaBizQueryV2 = new ServableRaBizQueryV2Impl(dataContainer, remoteGatewayManager,
            enclaveConfigDAO, enclaveConfigMapDAO, sceneDAO, oasisAppConfiguration);
        // Node selection reuses the synchronous V2 servable, so both V2 paths choose enclaves the
        // same way. The returned pair also carries the config meta info the enclave needs.
        ServableCommon.EnclaveNodeWithConfig enclaveNodeWithConfig = servableRaBizQueryV2.getEnclaveNodeAndConfig(request);
        EnclaveNodeDO enclaveNodeForBizQuery = enclaveNodeWithConfig.getEnclaveNodeDO();
        // Zone and host are taken from the same copy of the node's struct info.
        EnclaveNodeInfo enclaveNodeInfo = enclaveNodeForBizQuery.fetchStructInfoCopy();
        String zone = enclaveNodeInfo.getZone();
        // 判断是否需要远程操作
        if (!oasisAppConfiguration.isSelfZone(zone)) {
            return remoteGatewayManager.getGatewayTrServiceByZoneName(zone).asyncRaBizQueryV2(request);
        }

        // Host, topic and node id address the one enclave that the query id will be bound to.
        EnclaveParam enclaveParam = new EnclaveParam(enclaveNodeInfo.getHost(), request.getTopicId(),
            enclaveNodeForBizQuery.getEnclaveNodeId());

        // 插入一个新的异步查询id
        QueryIdDO queryIdDO = ServableCommon.buildQueryIdDO(request.getTopicId(), null, enclaveNodeForBizQuery);
        // Inserted before the enclave call, so the id is already resolvable when the enclave sees
        // it. A failed insert stops the request before any enclave work.
        queryIdDAO.insert(queryIdDO);

        // Wraps only the new query id, which is how the enclave learns the id to report under.
        Common.AsyncQueryInfo asyncQueryInfo = Common.AsyncQueryInfo
            .newBuilder()
            .setQueryId(queryIdDO.getQueryId())
            .build();

        return asyncBizQueryInner(enclaveParam, request, header,
            enclaveNodeWithConfig.getEnclaveConfigMetaInfo(), asyncQueryInfo);
    }

    /**
     * Private here and only delegates to the static V2 client call. Its response is what call
     * returns for the local zone.
     */
    private Gateway.GatewayAsyncBizQueryResponseV2 asyncBizQueryInner(
        EnclaveParam enclaveParam, Gateway.GatewayRaBizQueryRequestV2 request, Header header,
        Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo, Common.AsyncQueryInfo asyncQueryInfo)
        throws InvalidProtocolBufferException {
        return EnclaveServiceClient.asyncRaBizQueryV2(enclaveParam, request, header,
            enclaveConfigMetaInfo, asyncQueryInfo);
    }
}
