/*
 * Sends business queries to the gateway over a tunnel chosen by an attested challenger. Every call
 * builds a request header from the configured bizId and load-test flag. For queries with
 * party-data encryption, a fresh AES-GCM 128-bit key is generated per query. The synchronous query
 * uses it both to build the request and to parse the reply. The asynchronous query stores it under
 * the returned query id so later polls can parse their chunks, and the entry is dropped once a
 * poll reports the result ready at 100 percent. Task creation and finishing use neither a tunnel
 * nor a key. init must run before the tunnel-based queries.
 */
package com.alipay.oasis.client.challenger.client;

import com.alipay.api.internal.util.StringUtils;
import com.alipay.oasis.client.challenger.challenger.BaseChallenger;
import com.alipay.oasis.client.challenger.challenger.ChallengerGenerator;
import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.client.challenger.crypto.BizKeyGenerator;
import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.step.BizQuery;
import com.alipay.oasis.client.challenger.step.header.ReqHeader;
import com.alipay.oasis.client.challenger.step.request.BizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.CreateAsyncTaskRequest;
import com.alipay.oasis.client.challenger.step.request.FinishAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.PollAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.response.AsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.BizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.FinishAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.PollAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.stub.StubGenerator;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayClient {
    private String bizId;

    private boolean loadTest;

    private String topicId;

    /**
     * Keys of asynchronous encrypted queries awaiting polls, by query id; concurrent so parallel
     * queries and polls can share it.
     */
    private Map<String, AesGcm128BitKey> queryId2EncryptionKey = new ConcurrentHashMap<>();

    /**
     * 网关stub
     */
    private GatewayTrService gatewayTrService;

    private BaseChallenger challenger;

    public GatewayClient(InitConf initConf) {
        this.bizId = initConf.getBizId();
        this.loadTest = initConf.isLoadTest();
        this.topicId = initConf.getTopicId();

        // The stub is created first because the challenger is built around it and uses it for
        // attestation and heartbeats.
        this.gatewayTrService = StubGenerator.choseServiceStub(initConf);
        this.challenger = ChallengerGenerator.choseChallenger(initConf, this.gatewayTrService);
    }

    /**
     * 初始化方法
     */
    public void init() throws Exception {
        challenger.remoteAttestation();
    }

    /**
     * 关闭方法
     */
    public void shutdown() {
        challenger.shutdown();
    }

    public Tunnel getTunnel() {
        return challenger.getTunnel();
    }

    /**
     * Ra同步查询
     *
     * @param request BizQueryRequest
     * @return BizQueryResponse
     */
    public BizQueryResponse raQuery(BizQueryRequest request) throws Exception {
        // Null when the request does not ask for party-data encryption; otherwise a new key used
        // only by this query.
        AesGcm128BitKey queryEncryptionKey = getQueryEncryptionKey(request);

        // Chooses the tunnel before the request is built, and may overwrite the request's cluster
        // id.
        Tunnel tunnel = getTunnelAndSetClusterId(request);

        Common.RequestHeader requestHeader = ReqHeader.buildRequestHeader(loadTest, bizId);
        Gateway.GatewayRaBizQueryRequestV2 gatewayRequestV2 = BizQuery.buildGatewayRequestV2(
                request,
                requestHeader,
                this.topicId,
                tunnel,
                queryEncryptionKey
        );
        Gateway.GatewayRaBizQueryResponseV2 gatewayResponseV2 = BizQuery.raQueryV2(gatewayTrService, gatewayRequestV2);
        // The same key is passed to the parser, so an encrypted reply is read with the key its
        // request carried.
        return BizQuery.parseBizQueryResponseV2(gatewayResponseV2, queryEncryptionKey);
    }

    /**
     * Ra异步查询
     *
     * @param request 请求
     * @return 异步Biz查询响应
     * @throws Exception Exception
     */
    public AsyncBizQueryResponse raAsyncQuery(BizQueryRequest request) throws Exception {
        AesGcm128BitKey queryEncryptionKey = getQueryEncryptionKey(request);

        Tunnel tunnel = getTunnelAndSetClusterId(request);

        Common.RequestHeader requestHeader = ReqHeader.buildRequestHeader(loadTest, bizId);
        Gateway.GatewayRaBizQueryRequestV2 gatewayRequestV2 = BizQuery.buildGatewayRequestV2(
                request, requestHeader, this.topicId, tunnel, queryEncryptionKey
        );
        Gateway.GatewayAsyncBizQueryResponseV2 gatewayResponseV2 =
                BizQuery.raAsyncQueryV2(gatewayTrService, gatewayRequestV2);
        AsyncBizQueryResponse response = BizQuery.parseAsyncBizQueryResponseV2(gatewayResponseV2);
        // Only encrypted queries get an entry; a later poll for any other query id looks up null.
        if (request.isPartyDataEncrypt()) {
            queryId2EncryptionKey.put(response.getQueryId(), queryEncryptionKey);
        }
        return response;
    }

    /**
     * 创建异步任务
     *
     * @param request 请求
     * @return 异步Biz查询响应
     */
    public AsyncBizQueryResponse createAsyncTask(CreateAsyncTaskRequest request) {
        Common.RequestHeader requestHeader = ReqHeader.buildRequestHeader(loadTest, bizId);
        Gateway.GatewayCreateAsyncTaskRequest createRequest =
                BizQuery.buildGatewayCreateAsyncTaskRequest(request, requestHeader, this.topicId);
        Gateway.GatewayCreateAsyncTaskResponse response = BizQuery.createAsyncTask(gatewayTrService, createRequest);
        return BizQuery.parseCreateAsyncTaskResponse(response);
    }

    /**
     * 拉取结果
     *
     * @param request Request
     * @return Response
     */
    public PollAsyncBizQueryResponse pollAsyncQuery(PollAsyncBizQueryRequest request) {
        // Null when the query was not encrypted, the id is unknown, or its key was already removed
        // after the final chunk.
        AesGcm128BitKey aesGcm128BitKey = queryId2EncryptionKey.getOrDefault(request.getQueryId(), null);

        Common.RequestHeader requestHeader = ReqHeader.buildRequestHeader(loadTest, bizId);
        Gateway.GatewayPollAsyncBizQueryResultRequest pollRequest =
                BizQuery.buildGatewayPollAsyncRequest(request, requestHeader, this.topicId);

        Gateway.GatewayPollAsyncBizQueryResultResponse response =
                BizQuery.pollAsyncBizQuery(gatewayTrService, pollRequest);
        PollAsyncBizQueryResponse pollAsyncBizQueryResponse =
                BizQuery.parsePollAsyncBizQueryResponse(response, aesGcm128BitKey);

        // 最后一条清除缓存
        if (pollAsyncBizQueryResponse.getResultReady()
                && pollAsyncBizQueryResponse.getProgressBar().intValue() == 100) {
            // Removed only when the result is ready and progress equals 100; a poll at progress 60
            // keeps the key for the next poll.
            this.queryId2EncryptionKey.remove(request.getQueryId());
        }
        return pollAsyncBizQueryResponse;
    }

    /**
     * 结束异步拉取Biz查询
     *
     * @param request Request
     * @return Response
     */
    public FinishAsyncBizQueryResponse finishAsyncBizQuery(FinishAsyncBizQueryRequest request) {
        Common.RequestHeader requestHeader = ReqHeader.buildRequestHeader(loadTest, bizId);
        Gateway.GatewayFinishAsyncBizQueryRequest finishRequest =
                BizQuery.buildGatewayFinishAsyncBizQueryRequest(request, requestHeader, this.topicId);
        Gateway.GatewayFinishAsyncBizQueryResponse response =
                BizQuery.finishAsyncBizQuery(gatewayTrService, finishRequest);
        return BizQuery.parseFinishAsyncBizQueryResponse(response);
    }

    /**
     * Picks the tunnel for the request's cluster id, or the default tunnel when none is given, and
     * records the chosen cluster on the request.
     */
    @SuppressWarnings("ConstantConditions")
    private Tunnel getTunnelAndSetClusterId(BizQueryRequest request) {
        Tunnel tunnel = null;
        // A null or empty cluster id selects the challenger's default tunnel.
        if (StringUtils.isEmpty(request.getClusterId())) {
            tunnel = challenger.getTunnel();
        } else {
            tunnel = challenger.getTunnel(request.getClusterId());
        }
        // Writing the tunnel's cluster id back makes the request name the same cluster the chosen
        // tunnel belongs to.
        request.setClusterId(tunnel.getClusterId());
        return tunnel;
    }

    private AesGcm128BitKey getQueryEncryptionKey(BizQueryRequest request)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Without encryption no key is generated, and callers pass the null on to request building
        // and response parsing.
        if (!request.isPartyDataEncrypt()) {
            return null;
        }
        return BizKeyGenerator.generateBizKey();
    }
}
