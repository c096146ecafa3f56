/*
 * Finishes an asynchronous business query. call resolves the request's query id to the enclave
 * node recorded when the query was started, then sends the request to that node's host through
 * EnclaveServiceClient. No zone check is made; the stored node's host is used directly.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveParam;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveServiceClient;
import com.alipay.oasis.common.dal.mysql.daointerface.QueryIdDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.gateway.Gateway;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

public class ServableFinishAsyncBizQueryImpl implements Servable<Gateway.GatewayFinishAsyncBizQueryRequest, Gateway.GatewayFinishAsyncBizQueryResponse> {

    /**
     * Used only to read the query id row written when the async query was started.
     */
    private final QueryIdDAO queryIdDAO;
    private final DataContainer dataContainer;

    public ServableFinishAsyncBizQueryImpl(QueryIdDAO queryIdDAO,
                                           DataContainer dataContainer) {
        this.queryIdDAO = queryIdDAO;
        this.dataContainer = dataContainer;
    }

    @Override
    public Gateway.GatewayFinishAsyncBizQueryResponse call(Gateway.GatewayFinishAsyncBizQueryRequest request, Header header,
                                                   Map<String, Object> context) throws Exception {

        // Throws when the query id, its node id or the node itself is not found, so an unknown id
        // never reaches an enclave.
        EnclaveNodeDO enclaveNodeDO = ServableCommon.getEnclaveByQuery(
            request.getQueryId(), queryIdDAO, dataContainer);

        // The host comes from the stored node, while the topic comes from this request.
        EnclaveParam enclaveParam = new EnclaveParam(enclaveNodeDO.fetchStructInfoCopy().getHost(),
            request.getTopicId(), enclaveNodeDO.getEnclaveNodeId());

        return finishAsyncBizQueryInner(enclaveParam, request, header);
    }

    /**
     * Package-private step that only forwards to the static
     * EnclaveServiceClient.finishAsyncBizQuery and returns its response.
     */
    Gateway.GatewayFinishAsyncBizQueryResponse finishAsyncBizQueryInner(
            EnclaveParam enclaveParam, Gateway.GatewayFinishAsyncBizQueryRequest request, Header header)
            throws InvalidProtocolBufferException {
        return EnclaveServiceClient.finishAsyncBizQuery(
                enclaveParam, request, header);
    }
}
