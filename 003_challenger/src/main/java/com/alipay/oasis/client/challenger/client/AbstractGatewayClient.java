/*
 * Generic base that lets a business client use its own request and response types for gateway
 * queries. Each public operation follows one path: the subclass converts REQUEST into the gateway
 * request type, the shared GatewayClient sends it, and the subclass converts the gateway response
 * back into RESPONSE. One GatewayClient is built per instance from the same InitConf as the topic
 * id. init must run before queries, because it performs the challenger's remote attestation. An
 * asynchronous query starts with raAsyncQuery or createAsyncTask, is read with pollAsyncQuery and
 * closed with finishAsyncQuery.
 */
package com.alipay.oasis.client.challenger.client;

import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.client.challenger.step.request.BizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.CreateAsyncTaskRequest;
import com.alipay.oasis.client.challenger.step.request.FinishAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.PollAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.response.AsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.BizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.FinishAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.PollAsyncBizQueryResponse;

/**
 * One REQUEST and one RESPONSE type serve all five operations, so each converter reads or fills
 * only the fields its own operation needs.
 */
public abstract class AbstractGatewayClient<REQUEST, RESPONSE> {
    /**
     * 处理TopicId
     */
    private final String topicId;

    /**
     * 处理AES128加密后的query查询
     */
    private final GatewayClient gatewayClient;

    /**
     * 【提供】构造函数
     *
     * @param initConf InitConf
     */
    protected AbstractGatewayClient(InitConf initConf) {
        // The stored topic id and the GatewayClient's own topic id both come from this InitConf,
        // so they match.
        topicId = initConf.getTopicId();
        // Building the GatewayClient picks the service stub and challenger but contacts nothing;
        // connection work waits for init.
        this.gatewayClient = new GatewayClient(initConf);
    }

    /**
     * 【提供】初始化函数
     */
    protected void init() throws Exception {
        // Runs remote attestation through the challenger; a failure is thrown to the caller and
        // leaves the client without an attested tunnel.
        gatewayClient.init();
    }

    /**
     * 【提供】关闭函数
     */
    protected void shutdown() throws Exception {
        // Shuts down the challenger, which also stops any heartbeat a decorator added around it.
        gatewayClient.shutdown();
    }

    /**
     * 【提供】获取通道
     */
    protected Tunnel getTunnel() {
        return gatewayClient.getTunnel();
    }

    /**
     * 【提供】同步RA查询
     *
     * @param request REQUEST
     * @return RESPONSE
     * @throws Exception Exception
     */
    public RESPONSE raQuery(REQUEST request) throws Exception {
        // If the request asks for party-data encryption, the GatewayClient generates the key and
        // also uses it to decrypt the reply, so the converters only map fields.
        BizQueryRequest bizQueryRequest = convertToBizRequest(request);
        BizQueryResponse bizQueryResponse = gatewayClient.raQuery(bizQueryRequest);
        return convertToResponse(bizQueryResponse);
    }

    /**
     * 【提供】RA异步查询
     *
     * @param request REQUEST
     * @return RESPONSE
     * @throws Exception Exception
     */
    public RESPONSE raAsyncQuery(REQUEST request) throws Exception {
        BizQueryRequest bizQueryRequest = convertToBizRequest(request);
        AsyncBizQueryResponse asyncBizQueryResponse = gatewayClient.raAsyncQuery(bizQueryRequest);
        // Shares its response converter with createAsyncTask, since both gateway calls return an
        // AsyncBizQueryResponse carrying the query id used by later polls.
        return convertToAsyncBizQueryResponse(asyncBizQueryResponse);
    }

    /**
     * 【提供】创建异步任务
     *
     * @param request REQUEST
     * @return RESPONSE
     * @throws Exception Exception
     */
    public RESPONSE createAsyncTask(REQUEST request) throws Exception {
        CreateAsyncTaskRequest createAsyncTaskRequest = convertToCreateAsyncTaskRequest(request);
        // Unlike raAsyncQuery, this path uses no tunnel or encryption key, so polling such a task
        // gets no stored key.
        AsyncBizQueryResponse asyncBizQueryResponse = gatewayClient.createAsyncTask(createAsyncTaskRequest);
        return convertToAsyncBizQueryResponse(asyncBizQueryResponse);
    }

    /**
     * 【提供】拉取异步查询
     *
     * @param request REQUEST
     * @return RESPONSE
     * @throws Exception Exception
     */
    public RESPONSE pollAsyncQuery(REQUEST request) throws Exception {
        PollAsyncBizQueryRequest pollAsyncBizQueryRequest = convertToPollAsyncBizQueryRequest(request);
        // Polls are repeated by the caller until the result is ready; the GatewayClient keeps the
        // query's key until the final chunk arrives.
        PollAsyncBizQueryResponse pollAsyncBizQueryResponse = gatewayClient.pollAsyncQuery(pollAsyncBizQueryRequest);
        return convertToPollAsyncBizQueryResponse(pollAsyncBizQueryResponse);
    }

    /**
     * 【提供】结束拉取异步查询
     *
     * @param request REQUEST
     * @return RESPONSE
     * @throws Exception Exception
     */
    public RESPONSE finishAsyncQuery(REQUEST request) throws Exception {
        FinishAsyncBizQueryRequest finishAsyncBizQueryRequest = convertToFinishAsyncBizRequest(request);
        // Sends the finish request for an asynchronous query; no tunnel or encryption key is
        // involved.
        FinishAsyncBizQueryResponse finishAsyncBizQueryResponse = gatewayClient.finishAsyncBizQuery(finishAsyncBizQueryRequest);
        return convertToFinishAsyncBizQueryResponse(finishAsyncBizQueryResponse);
    }

    /**
     * 将REQUEST转为BizQueryRequest
     *
     * @param request REQUEST
     * @return BizQueryRequest
     */
    protected abstract BizQueryRequest convertToBizRequest(REQUEST request);

    /**
     * 将REQUEST转为CreateAsyncTaskRequest
     *
     * @param request REQUEST
     * @return CreateAsyncTaskRequest
     */
    protected abstract CreateAsyncTaskRequest convertToCreateAsyncTaskRequest(REQUEST request);

    /**
     * 将REQUEST转为PollAsyncBizQueryRequest
     *
     * @param request REQUEST
     * @return PollAsyncBizQueryRequest
     */
    protected abstract PollAsyncBizQueryRequest convertToPollAsyncBizQueryRequest(REQUEST request);

    /**
     * 将REQUEST转为FinishAsyncBizQueryRequest
     *
     * @param request REQUEST
     * @return FinishAsyncBizQueryRequest
     */
    protected abstract FinishAsyncBizQueryRequest convertToFinishAsyncBizRequest(REQUEST request);

    /**
     * 将BizQueryResponse转为RESPONSE
     *
     * @param bizQueryResponse BizQueryResponse
     * @return RESPONSE
     */
    protected abstract RESPONSE convertToResponse(BizQueryResponse bizQueryResponse);

    /**
     * 将AsyncBizQueryResponse转为RESPONSE
     *
     * @param asyncBizQueryResponse AsyncBizQueryResponse
     * @return RESPONSE
     */
    protected abstract RESPONSE convertToAsyncBizQueryResponse(AsyncBizQueryResponse asyncBizQueryResponse);

    /**
     * 将PollAsyncBizQueryResponse转为RESPONSE
     *
     * @param pollAsyncBizQueryResponse PollAsyncBizQueryResponse
     * @return RESPONSE
     */
    protected abstract RESPONSE convertToPollAsyncBizQueryResponse(PollAsyncBizQueryResponse pollAsyncBizQueryResponse);

    /**
     * 将FinishAsyncBizQueryResponse转为RESPONSE
     *
     * @param finishAsyncBizQueryResponse FinishAsyncBizQueryResponse
     * @return RESPONSE
     */
    protected abstract RESPONSE convertToFinishAsyncBizQueryResponse(FinishAsyncBizQueryResponse finishAsyncBizQueryResponse);

    /**
     * 获取topicId
     */
    public String getTopicId() {
        return topicId;
    }
}
