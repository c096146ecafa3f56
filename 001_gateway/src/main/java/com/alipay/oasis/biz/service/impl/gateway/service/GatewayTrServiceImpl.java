/*
 * Exposes the gateway RPC endpoints for remote attestation, enclave reports, business queries,
 * enclave configuration changes, heartbeats and async query tasks. Every endpoint except
 * createAsyncTask hands its request to ServiceFrame together with three pieces: a header builder
 * that resolves the request's topic id or session id through dataContainer, a freshly constructed
 * servable object that receives the injected DAOs and services it needs, and an error lambda that
 * builds a response holding only a failure header from buildErrorResponseHeader. The only state
 * shared across calls is the injected collaborators, which the setters at the end can also
 * replace. createAsyncTask rewraps its request and delegates to asyncRaBizQueryV2.
 */
package com.alipay.oasis.biz.service.impl.gateway.service;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway.RemoteGatewayManager;
import com.alipay.oasis.biz.service.impl.gateway.service.headerbuildable.HeaderBuildableHelper;
import com.alipay.oasis.biz.service.impl.gateway.service.headerbuildable.HeaderHeartbeatImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.headerbuildable.HeaderRaBizQueryImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableAsyncRaBizQueryImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableAsyncRaBizQueryV2Impl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableFinishAsyncBizQueryImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableGetEnclaveReportImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableGetIasEnclaveReportImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableGoLiveEnclaveConfigImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableGoOfflineEnclaveConfigImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableHeartbeatImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServablePollAsyncBizQueryResultImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableQueryEnclaveConfigInfoImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableRaBizQueryImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableRaBizQueryV2Impl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableRaFetchMsg1Impl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableRaFetchMsg3Impl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableRaFetchSigRlImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableRaFetchVerificationReportImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableRaSetSessionBizKeyImpl;
import com.alipay.oasis.biz.service.impl.gateway.service.servable.ServableSetEnclaveConfigFlowRatioImpl;
import com.alipay.oasis.biz.shared.rpc.RpcInvokeContextHelper;
import com.alipay.oasis.common.dal.mysql.daointerface.ClusterManagerInfoDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigMapDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveNodeClusterTopicDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.QueryIdDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SceneDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;
import com.alipay.oasis.common.service.facade.cluster.manager.ForGatewayTrService;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.common.service.facade.service.provider.TrustedTrService;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.exception.SessionExpiredException;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.exception.UnknownSessionException;
import com.alipay.oasis.common.util.service.ServiceFrame;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.heartbeat.Heartbeat;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state: each endpoint reads the collaborator fields at call time and passes
 * them into a new servable, so replacing a field through its setter affects only later calls.
 */
public class GatewayTrServiceImpl implements GatewayTrService {
    /**
     * Application settings handed to the servables for message 1 and 3, both report endpoints,
     * session biz keys, every biz query variant and the three enclave config changes.
     */
    @Autowired
    OasisAppConfiguration               oasisAppConfiguration;

    /**
     * Passed only to the servables for message 1, go-live, go-offline and flow-ratio changes, the
     * same endpoints that also get forGatewayTrService.
     */
    @Autowired
    RpcInvokeContextHelper              rpcInvokeContextHelper;

    /**
     * Central lookup used by every header builder to map a topic id to an enclave node cluster or
     * a session id to its session cluster. Most servables also receive it.
     */
    @Autowired
    private DataContainer               dataContainer;

    /**
     * Cluster manager facade used by message 1 and the three enclave config change endpoints.
     */
    @Autowired
    private ForGatewayTrService         forGatewayTrService;

    /**
     * Used by the endpoints that reach another gateway: message 3, both report endpoints, setting
     * a session biz key and all four biz query variants.
     */
    @Autowired
    private RemoteGatewayManager        remoteGatewayManager;

    /**
     * Used by message 1, SigRL fetching, the IAS enclave report and the verification report.
     */
    @Autowired
    private TrustedTrService            trustedTrService;

    /**
     * Read by message 1 and the go-live, go-offline and flow-ratio servables, alongside
     * forGatewayTrService.
     */
    @Autowired
    private ClusterManagerInfoDAO       clusterManagerInfoDAO;

    /**
     * Used by both report endpoints and by heartbeat.
     */
    @Autowired
    private EnclaveNodeClusterTopicDAO  enclaveNodeClusterTopicDAO;

    /**
     * Scene records, used by the biz query variants, the three config change endpoints and the
     * config info query.
     */
    @Autowired
    private SceneDAO                    sceneDAO;

    /**
     * Enclave config records, used by the same endpoints as sceneDAO.
     */
    @Autowired
    private EnclaveConfigDAO            enclaveConfigDAO;

    /**
     * Config mapping records, used by the four biz query variants and the config info query, not
     * by the config change endpoints.
     */
    @Autowired
    private EnclaveConfigMapDAO         enclaveConfigMapDAO;

    /**
     * Query id records, used only by the two async biz queries and by polling and finishing their
     * results.
     */
    @Autowired
    private QueryIdDAO                  queryIdDAO;

    /**
     * Fetches attestation message 1. The header is resolved from the request's topic id; any
     * exception is turned into a response that has only a failed header and no payload.
     */
    @Override
    public Gateway.GatewayRaFetchMsg1Response raFetchMsg1(Gateway.GatewayRaFetchMsg1Request request) {
        // The explicit type arguments bind ServiceFrame to this request/response pair, so the
        // header lambda, servable and error lambda must all agree on these two proto types.
        return ServiceFrame.<Gateway.GatewayRaFetchMsg1Request, Gateway.GatewayRaFetchMsg1Response>newInstance()
                .run(
                        request,
                        (req, context) -> HeaderBuildableHelper.buildHeaderByTopicId(req.getTopicId(),
                                req.getHeader(), dataContainer),
                        new ServableRaFetchMsg1Impl(
                                dataContainer, forGatewayTrService, clusterManagerInfoDAO,
                                trustedTrService, rpcInvokeContextHelper, oasisAppConfiguration),
                        (req, e, context) -> Gateway.GatewayRaFetchMsg1Response.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Fetches attestation message 3 through the remote gateway manager, with the header resolved
     * from the topic id.
     */
    @Override
    public Gateway.GatewayRaFetchMsg3Response raFetchMsg3(Gateway.GatewayRaFetchMsg3Request request) {
        return ServiceFrame.<Gateway.GatewayRaFetchMsg3Request, Gateway.GatewayRaFetchMsg3Response>newInstance()
                .run(
                        request,
                        (req, context) -> HeaderBuildableHelper.buildHeaderByTopicId(req.getTopicId(),
                                req.getHeader(), dataContainer),
                        new ServableRaFetchMsg3Impl(dataContainer, remoteGatewayManager, oasisAppConfiguration),
                        (req, e, context) -> Gateway.GatewayRaFetchMsg3Response.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Fetches the signature revocation list. Its servable needs only the trusted service and the
     * data container.
     */
    @Override
    public Gateway.GatewayRaFetchSigRlResponse raFetchSigRl(Gateway.GatewayRaFetchSigRlRequest request) {
        return ServiceFrame.<Gateway.GatewayRaFetchSigRlRequest, Gateway.GatewayRaFetchSigRlResponse>newInstance()
                .run(
                        request,
                        (req, context) -> HeaderBuildableHelper.buildHeaderByTopicId(req.getTopicId(),
                                req.getHeader(), dataContainer),
                        new ServableRaFetchSigRlImpl(trustedTrService, dataContainer),
                        (req, e, context) -> Gateway.GatewayRaFetchSigRlResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Gets an IAS enclave report. Unlike the plain topic-id endpoints, the header step first
     * checks that the topic maps to an enclave node cluster.
     */
    @Override
    public Gateway.GatewayGetIasEnclaveReportResponse getIasEnclaveReport(Gateway.GatewayGetIasEnclaveReportRequest request) {
        return ServiceFrame.<Gateway.GatewayGetIasEnclaveReportRequest, Gateway.GatewayGetIasEnclaveReportResponse>newInstance()
                .run(
                        request,
                        (req, context) -> {

                            String topicId = req.getTopicId();

                            // Resolving the cluster here, before the header is built, rejects an
                            // unknown topic with a message naming it, instead of leaving the
                            // servable to meet a null cluster id.
                            String enclaveNodeClusterId = dataContainer.getEnclaveNodeClusterIdByTopicId(topicId);
                            if (null == enclaveNodeClusterId) {
                                // UnexpectException is neither of the session exceptions, so
                                // buildErrorResponseHeader sets no error code for it: the caller
                                // sees isSuccess false with the message "Unknown topicId id [t1]"
                                // for topic t1.
                                throw new UnexpectException("Unknown topicId id [" + topicId + "]");
                            }

                            // The cluster id looked up above is used only for the check; the
                            // header is rebuilt from the topic id by the shared helper.
                            return HeaderBuildableHelper.buildHeaderByTopicId(topicId, req.getHeader(), dataContainer);

                        },
                        new ServableGetIasEnclaveReportImpl(
                                dataContainer,
                                trustedTrService,
                                enclaveNodeClusterTopicDAO,
                                remoteGatewayManager,
                                oasisAppConfiguration),
                        (req, e, context) -> Gateway.GatewayGetIasEnclaveReportResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Gets a plain enclave report with the same topic check as getIasEnclaveReport, but its
     * servable receives no trusted service.
     */
    @Override
    public Gateway.GatewayGetEnclaveReportResponse getEnclaveReport(Gateway.GatewayGetEnclaveReportRequest request) {
        return ServiceFrame.<Gateway.GatewayGetEnclaveReportRequest, Gateway.GatewayGetEnclaveReportResponse>newInstance()
                .run(
                        request,
                        (req, context) -> {

                            String topicId = req.getTopicId();

                            // Same existence check as the IAS report: a null cluster id means the
                            // topic is not known to dataContainer.
                            String enclaveNodeClusterId = dataContainer.getEnclaveNodeClusterIdByTopicId(topicId);
                            if (null == enclaveNodeClusterId) {
                                throw new UnexpectException("Unknown topicId id [" + topicId + "]");
                            }

                            return HeaderBuildableHelper.buildHeaderByTopicId(topicId, req.getHeader(), dataContainer);

                        },
                        new ServableGetEnclaveReportImpl(
                                dataContainer,
                                enclaveNodeClusterTopicDAO,
                                remoteGatewayManager,
                                oasisAppConfiguration),
                        (req, e, context) -> Gateway.GatewayGetEnclaveReportResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Fetches the attestation verification report, for either an established session or a topic.
     */
    @Override
    public Gateway.GatewayRaFetchVerificationReportResponse raFetchVerificationReport(
            Gateway.GatewayRaFetchVerificationReportRequest request) {
        return ServiceFrame.<Gateway.GatewayRaFetchVerificationReportRequest, Gateway.GatewayRaFetchVerificationReportResponse>newInstance()
                .run(
                        request,
                        (req, context) -> {
                            Common.RequestHeader header = req.getHeader();
                            // A session id takes priority: when the request has both fields set,
                            // the header comes from the session and the topic id is ignored for
                            // header building. Without a session id the topic id is used.
                            if (req.hasSessionId()) {
                                return HeaderBuildableHelper.buildHeaderBySessionId(
                                        req.getSessionId(), header, dataContainer);
                            } else {
                                return HeaderBuildableHelper.buildHeaderByTopicId(req.getTopicId(), header, dataContainer);
                            }
                        },

                        new ServableRaFetchVerificationReportImpl(trustedTrService, dataContainer),
                        (req, e, context) -> Gateway.GatewayRaFetchVerificationReportResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Stores the business key for an attested session. This endpoint is keyed only by session id
     * and has no topic fallback.
     */
    @Override
    public Gateway.GatewayRaSetSessionBizKeyResponse raSetSessionBizKey(Gateway.GatewayRaSetSessionBizKeyRequest request) {
        return ServiceFrame.<Gateway.GatewayRaSetSessionBizKeyRequest, Gateway.GatewayRaSetSessionBizKeyResponse>newInstance()
                .run(
                        request,
                        (req, context) -> {
                            String sessionId = req.getSessionId();

                            // The session must already be known to dataContainer; the header step
                            // checks this before the servable gets the request.
                            SessionNodeClusterDO sessionNodeClusterDO = dataContainer.getSessionNodeCluster(sessionId);
                            if (sessionNodeClusterDO == null) {
                                // Because buildErrorResponseHeader maps UnknownSessionException to
                                // EXPIRED_SESSION, a client passing session s9 that is not found
                                // gets isSuccess false, errorMsg "Unknown session id [s9]" and
                                // error code EXPIRED_SESSION, and can treat it like an expired
                                // session and attest again.
                                throw new UnknownSessionException("Unknown session id [" + sessionId + "]");
                            }

                            // Builds the header from the same session id just validated, so the
                            // check and the header agree on the session.
                            return HeaderBuildableHelper.buildHeaderBySessionId(sessionId, req.getHeader(), dataContainer);

                        },
                        new ServableRaSetSessionBizKeyImpl(dataContainer, remoteGatewayManager, oasisAppConfiguration),
                        (req, e, context) -> Gateway.GatewayRaSetSessionBizKeyResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());

    }

    /**
     * Runs a synchronous attested business query. Header building is done by the dedicated
     * HeaderRaBizQueryImpl class rather than a topic-id lambda, so the way the header is resolved
     * is defined in that class.
     */
    @Override
    public Gateway.GatewayRaBizQueryResponse raBizQuery(Gateway.GatewayRaBizQueryRequest request) {
        // The servable gets the remote gateway and the scene, enclave config and config map DAOs,
        // which the config change endpoints also use for scene and config records.
        return ServiceFrame.<Gateway.GatewayRaBizQueryRequest, Gateway.GatewayRaBizQueryResponse>newInstance()
                .run(
                        request,
                        new HeaderRaBizQueryImpl(dataContainer),
                        new ServableRaBizQueryImpl(
                                dataContainer,
                                remoteGatewayManager,
                                enclaveConfigDAO,
                                enclaveConfigMapDAO,
                                sceneDAO,
                                oasisAppConfiguration),
                        (req, e, context) -> Gateway.GatewayRaBizQueryResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Version 2 of the business query, keyed by topic id. The header lambda reads the topic and
     * header from the enclosing request parameter rather than its own req argument.
     */
    @Override
    public Gateway.GatewayRaBizQueryResponseV2 raBizQueryV2(Gateway.GatewayRaBizQueryRequestV2 request) {
        return ServiceFrame.<Gateway.GatewayRaBizQueryRequestV2, Gateway.GatewayRaBizQueryResponseV2>newInstance()
                .run(
                        request,
                        (req, context) ->
                            HeaderBuildableHelper.buildHeaderByTopicId(
                                    request.getTopicId(),
                                    request.getHeader(),
                                    dataContainer),
                        new ServableRaBizQueryV2Impl(
                                dataContainer,
                                remoteGatewayManager,
                                enclaveConfigDAO,
                                enclaveConfigMapDAO,
                                sceneDAO,
                                oasisAppConfiguration),
                        (req, e, context) ->
                                Gateway.GatewayRaBizQueryResponseV2.newBuilder()
                                        .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Handles a heartbeat, with its own header class HeaderHeartbeatImpl and a servable that uses
     * the node cluster topic DAO.
     */
    @Override
    public Heartbeat.HeartbeatResponse heartbeat(Heartbeat.HeartbeatRequest request) {
        // The error lambda uses the heartbeat proto's own response type, so failures keep the same
        // header-only shape as the gateway endpoints.
        return ServiceFrame.<Heartbeat.HeartbeatRequest, Heartbeat.HeartbeatResponse>newInstance()
                .run(
                        request,
                        new HeaderHeartbeatImpl(dataContainer),
                        new ServableHeartbeatImpl(dataContainer, enclaveNodeClusterTopicDAO),
                        (req, e, context) -> Heartbeat.HeartbeatResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Puts an enclave config live. The data container serves only the header step here; the
     * servable works through the cluster manager facade and the DAOs.
     */
    @Override
    public Gateway.GatewayGoLiveEnclaveConfigResponse goLiveEnclaveConfig(
            Gateway.GatewayGoLiveEnclaveConfigRequest request) {
        return ServiceFrame.<Gateway.GatewayGoLiveEnclaveConfigRequest, Gateway.GatewayGoLiveEnclaveConfigResponse>newInstance()
                .run(
                        request,
                        (req, context) ->
                            HeaderBuildableHelper.buildHeaderByTopicId(
                                request.getTopicId(),
                                request.getHeader(),
                                dataContainer),
                        new ServableGoLiveEnclaveConfigImpl(
                                forGatewayTrService,
                                clusterManagerInfoDAO,
                                sceneDAO,
                                enclaveConfigDAO,
                                oasisAppConfiguration, rpcInvokeContextHelper),
                        (req, e, context) -> Gateway.GatewayGoLiveEnclaveConfigResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Takes an enclave config offline. It is wired with exactly the same collaborators as
     * goLiveEnclaveConfig; the two differ only in their servable class.
     */
    @Override
    public Gateway.GatewayGoOfflineEnclaveConfigResponse goOfflineEnclaveConfig(
            Gateway.GatewayGoOfflineEnclaveConfigRequest request) {
        return ServiceFrame.
                <Gateway.GatewayGoOfflineEnclaveConfigRequest, Gateway.GatewayGoOfflineEnclaveConfigResponse>
                        newInstance()
                .run(
                        request,
                        (req, context) ->
                                HeaderBuildableHelper.buildHeaderByTopicId(
                                    request.getTopicId(),
                                    request.getHeader(),
                                    dataContainer),
                        new ServableGoOfflineEnclaveConfigImpl(
                                forGatewayTrService,
                                clusterManagerInfoDAO,
                                sceneDAO,
                                enclaveConfigDAO,
                                oasisAppConfiguration, rpcInvokeContextHelper),
                        (req, e, context) -> Gateway.GatewayGoOfflineEnclaveConfigResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Sets the traffic ratio of an enclave config. It is wired like go-live and go-offline, with
     * the header resolved from the topic id.
     */
    @Override
    public Gateway.GatewaySetEnclaveConfigFlowRatioResponse setEnclaveConfigFlowRatio(
            Gateway.GatewaySetEnclaveConfigFlowRatioRequest request) {
        return ServiceFrame.
                <Gateway.GatewaySetEnclaveConfigFlowRatioRequest, Gateway.GatewaySetEnclaveConfigFlowRatioResponse>
                        newInstance()
                .run(
                        request,
                        (req, context) ->
                                HeaderBuildableHelper.buildHeaderByTopicId(
                                    request.getTopicId(),
                                    request.getHeader(),
                                    dataContainer),
                        new ServableSetEnclaveConfigFlowRatioImpl(
                                forGatewayTrService,
                                clusterManagerInfoDAO,
                                sceneDAO,
                                enclaveConfigDAO,
                                oasisAppConfiguration, rpcInvokeContextHelper),
                        (req, e, context) -> Gateway.GatewaySetEnclaveConfigFlowRatioResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Reads enclave config info. Its servable gets only the scene, enclave config and config map
     * DAOs, with no remote calls passed in.
     */
    @Override
    public Gateway.GatewayQueryEnclaveConfigInfoResponse queryEnclaveConfigInfo(
            Gateway.GatewayQueryEnclaveConfigInfoRequest request) {
        return ServiceFrame.
                <Gateway.GatewayQueryEnclaveConfigInfoRequest, Gateway.GatewayQueryEnclaveConfigInfoResponse>
                        newInstance()
                .run(
                        request,
                        (req, context) ->
                                HeaderBuildableHelper.buildHeaderByTopicId(
                                     request.getTopicId(),
                                     request.getHeader(),
                                     dataContainer),
                        new ServableQueryEnclaveConfigInfoImpl(
                                sceneDAO,
                                enclaveConfigDAO,
                                enclaveConfigMapDAO),
                        (req, e, context) -> Gateway.GatewayQueryEnclaveConfigInfoResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Starts a business query asynchronously from a version 1 request. Unlike raBizQuery, its
     * header comes from the topic id, and the servable also gets queryIdDAO so a query id can be
     * returned and later polled.
     */
    @Override
    public Gateway.GatewayAsyncBizQueryResponse asyncRaBizQuery(Gateway.GatewayRaBizQueryRequest request) {
        return ServiceFrame.<Gateway.GatewayRaBizQueryRequest, Gateway.GatewayAsyncBizQueryResponse>newInstance()
                .run(
                        request,
                        (req, context) -> HeaderBuildableHelper.buildHeaderByTopicId(request.getTopicId(),
                                request.getHeader(), dataContainer),
                        new ServableAsyncRaBizQueryImpl(
                                dataContainer,
                                remoteGatewayManager,
                                enclaveConfigDAO,
                                enclaveConfigMapDAO,
                                sceneDAO,
                                queryIdDAO,
                                oasisAppConfiguration),
                        (req, e, context) -> Gateway.GatewayAsyncBizQueryResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Async form of raBizQueryV2. createAsyncTask also calls it, so changes to its header or
     * servable wiring affect task creation too.
     */
    @Override
    public Gateway.GatewayAsyncBizQueryResponseV2 asyncRaBizQueryV2(Gateway.GatewayRaBizQueryRequestV2 request) {
        return ServiceFrame.<Gateway.GatewayRaBizQueryRequestV2, Gateway.GatewayAsyncBizQueryResponseV2>newInstance()
                .run(
                        request,
                        (req, context) ->
                            HeaderBuildableHelper.buildHeaderByTopicId(
                                    request.getTopicId(),
                                    request.getHeader(),
                                    dataContainer),
                        new ServableAsyncRaBizQueryV2Impl(
                                dataContainer,
                                remoteGatewayManager,
                                enclaveConfigDAO,
                                enclaveConfigMapDAO,
                                sceneDAO,
                                queryIdDAO,
                                oasisAppConfiguration),
                        (req, e, context) ->
                                Gateway.GatewayAsyncBizQueryResponseV2.newBuilder()
                                        .setHeader(buildErrorResponseHeader(e)).build());
    }

    /**
     * Creates an async task by turning it into a version 2 async biz query: the task type becomes
     * bizRoutingType and the task config becomes the plain data of a single multi-party entry. For
     * example, a task of type T with config C becomes a query routed by T carrying one entry whose
     * plain data is C.
     */
    @Override
    public Gateway.GatewayCreateAsyncTaskResponse createAsyncTask(Gateway.GatewayCreateAsyncTaskRequest request) {
        // The task is run as an async biz query; its type routes it and its config is sent as plain data
        Gateway.GatewayRaBizQueryRequestV2 queryRequest = Gateway.GatewayRaBizQueryRequestV2.newBuilder()
                .setHeader(request.getHeader())
                .setTopicId(request.getTopicId())
                .setBizRoutingType(request.getTaskInfo().getTaskType())
                .setMultiPartyEntries(
                        Common.MultiPartyEntry
                                .newBuilder()
                                .addEntryList(
                                        Common.MultiPartyEntry.Entry.newBuilder()
                                                .setPlainData(request.getTaskInfo().getTaskConfig())
                                                .build())
                                .build()
                ).build();
        // The call goes through asyncRaBizQueryV2's own ServiceFrame run, so its header handling
        // and error mapping apply here too and this method adds no error handling of its own.
        Gateway.GatewayAsyncBizQueryResponseV2 queryResponse = asyncRaBizQueryV2(queryRequest);
        // The query's header, failed or not, is copied as is and its query id becomes the task id,
        // so callers must check isSuccess before using taskId.
        return Gateway.GatewayCreateAsyncTaskResponse
                .newBuilder()
                .setHeader(queryResponse.getHeader())
                .setTaskId(queryResponse.getQueryId())
                .build();
    }

    /**
     * Polls the result of an async query. The header comes from the topic id and the servable uses
     * queryIdDAO with the data container.
     */
    @Override
    public Gateway.GatewayPollAsyncBizQueryResultResponse pollAsyncBizQueryResult(
            Gateway.GatewayPollAsyncBizQueryResultRequest request) {
        return ServiceFrame.
                <Gateway.GatewayPollAsyncBizQueryResultRequest, Gateway.GatewayPollAsyncBizQueryResultResponse>
                        newInstance()
                .run(
                        request,
                        (req, context) ->
                                HeaderBuildableHelper.buildHeaderByTopicId(
                                        request.getTopicId(),
                                        request.getHeader(),
                                        dataContainer),
                        new ServablePollAsyncBizQueryResultImpl(
                                queryIdDAO,
                                dataContainer),
                        (req, e, context) -> Gateway.GatewayPollAsyncBizQueryResultResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build()
                    );
    }

    /**
     * Finishes an async query. It uses the same collaborators as pollAsyncBizQueryResult and
     * differs only in its servable class.
     */
    @Override
    public Gateway.GatewayFinishAsyncBizQueryResponse finishAsyncBizQuery(
            Gateway.GatewayFinishAsyncBizQueryRequest request) {
        return ServiceFrame.
                <Gateway.GatewayFinishAsyncBizQueryRequest, Gateway.GatewayFinishAsyncBizQueryResponse>
                        newInstance()
                .run(
                        request,
                        (req, context) ->
                                HeaderBuildableHelper.buildHeaderByTopicId(
                                        request.getTopicId(),
                                        request.getHeader(),
                                        dataContainer),
                        new ServableFinishAsyncBizQueryImpl(
                                queryIdDAO,
                                dataContainer),
                        (req, e, context) -> Gateway.GatewayFinishAsyncBizQueryResponse.newBuilder()
                                .setHeader(buildErrorResponseHeader(e)).build()
                );
    }

    /**
     * Builds the failure header that every endpoint's error lambda attaches to an otherwise empty
     * response. It always sets isSuccess to false and an error message, and sets an error code
     * only for session problems.
     */
    Common.ResponseHeader buildErrorResponseHeader(Throwable e) {
        String message = e.getMessage();
        // Exceptions created without a message fall back to their class name, so errorMsg is never
        // left unset. For example, new IllegalStateException() yields
        // "java.lang.IllegalStateException".
        if (message == null) {
            message = e.getClass().getName();
        }
        Common.ResponseHeader.Builder headerBuilder = Common.ResponseHeader.newBuilder();
        headerBuilder.setIsSuccess(false).setErrorMsg(message);

        // instanceof also matches subclasses of the two session exceptions. Every other throwable,
        // UnexpectException included, leaves the error code unset on the header.
        if (e instanceof UnknownSessionException || e instanceof SessionExpiredException) {
            headerBuilder.setErrorCode(Common.ErrorCode.EXPIRED_SESSION);
        }
        return headerBuilder.build();
    }

    /**
     * Setters for the injected collaborators, for wiring the service without autowiring. They take
     * effect on the next endpoint call because every endpoint reads the field when it builds its
     * servable.
     */
    public void setDataContainer(DataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }

    public void setForGatewayTrService(ForGatewayTrService forGatewayTrService) {
        this.forGatewayTrService = forGatewayTrService;
    }

    public void setRemoteGatewayManager(RemoteGatewayManager remoteGatewayManager) {
        this.remoteGatewayManager = remoteGatewayManager;
    }

    public void setTrustedTrService(TrustedTrService trustedTrService) {
        this.trustedTrService = trustedTrService;
    }

    public void setClusterManagerInfoDAO(ClusterManagerInfoDAO clusterManagerInfoDAO) {
        this.clusterManagerInfoDAO = clusterManagerInfoDAO;
    }

    public void setEnclaveNodeClusterTopicDAO(EnclaveNodeClusterTopicDAO enclaveNodeClusterTopicDAO) {
        this.enclaveNodeClusterTopicDAO = enclaveNodeClusterTopicDAO;
    }

    public void setSceneDAO(SceneDAO sceneDAO) {
        this.sceneDAO = sceneDAO;
    }

    public void setEnclaveConfigDAO(EnclaveConfigDAO enclaveConfigDAO) {
        this.enclaveConfigDAO = enclaveConfigDAO;
    }

    public void setEnclaveConfigMapDAO(EnclaveConfigMapDAO enclaveConfigMapDAO) {
        this.enclaveConfigMapDAO = enclaveConfigMapDAO;
    }

    public void setQueryIdDAO(QueryIdDAO queryIdDAO) {
        this.queryIdDAO = queryIdDAO;
    }

    /**
     * Together with setRpcInvokeContextHelper below, covers the two fields declared without
     * private, so all twelve collaborators can be set this way.
     */
    public void setOasisAppConfiguration(OasisAppConfiguration oasisAppConfiguration) {
        this.oasisAppConfiguration = oasisAppConfiguration;
    }

    public void setRpcInvokeContextHelper(RpcInvokeContextHelper rpcInvokeContextHelper) {
        this.rpcInvokeContextHelper = rpcInvokeContextHelper;
    }
}
