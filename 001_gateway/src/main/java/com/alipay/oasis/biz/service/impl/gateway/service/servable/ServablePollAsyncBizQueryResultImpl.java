/*
 * Forwards a poll for an asynchronous business query's result to the enclave node tied to that
 * query. call uses ServableCommon with QueryIdDAO and DataContainer to find the node for the query
 * id. It builds an EnclaveParam from the node's host, the request's topic and the node's id, then
 * passes the request and header to EnclaveServiceClient. pollAsyncBizQueryResultInner is a
 * package-private method that contains only that remote call.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveParam;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveServiceClient;
import com.alipay.oasis.common.dal.mysql.daointerface.QueryIdDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.gateway.Gateway.GatewayPollAsyncBizQueryResultRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayPollAsyncBizQueryResultResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

public class ServablePollAsyncBizQueryResultImpl implements
        Servable<GatewayPollAsyncBizQueryResultRequest, GatewayPollAsyncBizQueryResultResponse> {

    private final QueryIdDAO queryIdDAO;
    private final DataContainer dataContainer;

    public ServablePollAsyncBizQueryResultImpl(QueryIdDAO queryIdDAO,
                                               DataContainer dataContainer) {
        this.queryIdDAO = queryIdDAO;
        this.dataContainer = dataContainer;
    }

    @Override
    public GatewayPollAsyncBizQueryResultResponse call(
            GatewayPollAsyncBizQueryResultRequest request, Header header,
            Map<String, Object> context) throws Exception {

        EnclaveNodeDO enclaveNodeDO = ServableCommon.getEnclaveByQuery(
                request.getQueryId(), queryIdDAO, dataContainer);

        // The host comes from the node's stored info, but the topic is the one in the request and
        // is not checked against the node.
        EnclaveParam enclaveParam = new EnclaveParam(
                enclaveNodeDO.fetchStructInfoCopy().getHost(),
                request.getTopicId(), enclaveNodeDO.getEnclaveNodeId());

        return pollAsyncBizQueryResultInner(enclaveParam, request, header);
    }

    GatewayPollAsyncBizQueryResultResponse pollAsyncBizQueryResultInner(EnclaveParam enclaveParam,
                                                                        GatewayPollAsyncBizQueryResultRequest request,
                                                                        Header header)
            throws InvalidProtocolBufferException {

        // The client's response is returned as is; an InvalidProtocolBufferException from it
        // reaches the caller unchanged.
        return EnclaveServiceClient.pollAsyncBizQueryResult(enclaveParam, request, header);
    }
}
