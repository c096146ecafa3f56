/*
 * Sends gateway service calls through the Alipay OpenAPI SDK instead of direct HTTP. Each
 * implemented call hands StubService.query its protobuf request, the expected response class, and
 * a lambda. The lambda wraps the JSON body in one generic gateway-query request, with the
 * operation chosen by a RequestHandler name. processOpenapiQuery copies two identifiers from the
 * original request's header, runs the SDK call and parses the returned result string as JSON. The
 * client is built once from OpenapiOptions and the OpenapiConstant values and is shared by all
 * calls.
 */
package com.alipay.oasis.client.challenger.stub.openapi;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayDataAiserviceSgxGatewayQueryModel;
import com.alipay.api.request.AlipayDataAiserviceSgxGatewayQueryRequest;
import com.alipay.api.response.AlipayDataAiserviceSgxGatewayQueryResponse;
import com.alipay.oasis.client.challenger.exception.OasisServiceException;
import com.alipay.oasis.client.challenger.stub.StubService;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.heartbeat.Heartbeat;

public class OpenapiOasisStub implements GatewayTrService {

    /**
     * Built once in the constructor and used for every query; it holds the app id, key pair and
     * signing settings.
     */
    private final AlipayClient client;

    /**
     * The SDK constructor takes gateway URL, app id, private key, format, charset, gateway public
     * key and sign type in that order. The three fixed values come from OpenapiConstant, so only
     * the endpoint and credentials vary between instances.
     */
    public OpenapiOasisStub(OpenapiOptions options) {
        this.client = new DefaultAlipayClient(
                options.getGateWay(), options.getAppId(), options.getUserPrivateKey(),
                OpenapiConstant.QUERY_FORMAT, OpenapiConstant.QUERY_CHARSET,
                options.getAntPublicKey(), OpenapiConstant.QUERY_SIGN_TYPE);
    }

    /**
     * 处理openapi查询请求
     * @param requestHandler -- openapi的请求handler
     * @param header -- oasis的请求头
     * @param request -- json形式的oasis的body re主体
     * @return -- json形式的oasis返回body
     * @throws AlipayApiException
     */
    private JSONObject processOpenapiQuery(String requestHandler, Common.RequestHeader header, JSONObject request) throws AlipayApiException {

        // The model carries the whole Oasis request: the client RPC id as request UUID, the biz id
        // as institution UUID, the handler name that picks the operation, and the request JSON as
        // a string.
        AlipayDataAiserviceSgxGatewayQueryModel openapiModel = new AlipayDataAiserviceSgxGatewayQueryModel();
        openapiModel.setRequestUuid(header.getClientRpcId());
        openapiModel.setInstitutionUuid(header.getBizId());
        openapiModel.setBizHandler(requestHandler);
        openapiModel.setBizHandlerInput(request.toJSONString());

        AlipayDataAiserviceSgxGatewayQueryRequest openapiRequest = new AlipayDataAiserviceSgxGatewayQueryRequest();
        openapiRequest.setBizModel(openapiModel);

        // Transport or signing problems surface as AlipayApiException from execute; a reply that
        // arrives but reports failure is handled just below.
        AlipayDataAiserviceSgxGatewayQueryResponse openapiResponse = client.execute(openapiRequest);
        // Turns an unsuccessful reply into an OasisServiceException whose message carries all four
        // parts, as in "ErrorCode [X], ErrorMsg [Y], SubErrorCode [Z], SubErrorMsg [W]".
        if (!openapiResponse.isSuccess()) {
            String message = String.format("Process openapi Request Fail: ErrorCode [%s]," +
                            " ErrorMsg [%s], SubErrorCode [%s], SubErrorMsg [%s]",
                    openapiResponse.getCode(), openapiResponse.getMsg(),
                    openapiResponse.getSubCode(), openapiResponse.getSubMsg());
            throw new OasisServiceException(message);
        }
        // The result field holds the Oasis reply as JSON text, which is parsed back into an object
        // for StubService.query.
        return JSONObject.parseObject(openapiResponse.getResult());
    }

    public Gateway.GatewayRaFetchMsg1Response raFetchMsg1(Gateway.GatewayRaFetchMsg1Request request) {
        return null;
    }

    public Gateway.GatewayRaFetchMsg3Response raFetchMsg3(Gateway.GatewayRaFetchMsg3Request request) {
        return null;
    }

    public Gateway.GatewayRaFetchSigRlResponse raFetchSigRl(Gateway.GatewayRaFetchSigRlRequest request) {
        return null;
    }

    /**
     * The lambda reads the header from the outer protobuf request, not from the JSON r, so the ids
     * sent are the ones set on that request's header.
     */
    @Override
    public Gateway.GatewayGetIasEnclaveReportResponse getIasEnclaveReport(Gateway.GatewayGetIasEnclaveReportRequest request) {
        return StubService.query(request, Gateway.GatewayGetIasEnclaveReportResponse.class,
                r -> processOpenapiQuery(RequestHandler.GET_IAS_ENCLAVE_REPORT, request.getHeader(), r));
    }

    public Gateway.GatewayGetEnclaveReportResponse getEnclaveReport(Gateway.GatewayGetEnclaveReportRequest request) {
        return null;
    }

    public Gateway.GatewayRaFetchVerificationReportResponse raFetchVerificationReport(Gateway.GatewayRaFetchVerificationReportRequest request) {
        return null;
    }

    public Gateway.GatewayRaSetSessionBizKeyResponse raSetSessionBizKey(Gateway.GatewayRaSetSessionBizKeyRequest request) {
        return null;
    }

    public Gateway.GatewayRaBizQueryResponse raBizQuery(Gateway.GatewayRaBizQueryRequest request) {
        return null;
    }

    /**
     * Same pattern as getIasEnclaveReport, with handler RA_BIZ_QUERY_V2.
     */
    @Override
    public Gateway.GatewayRaBizQueryResponseV2 raBizQueryV2(Gateway.GatewayRaBizQueryRequestV2 request) {
        return StubService.query(request, Gateway.GatewayRaBizQueryResponseV2.class,
                r -> processOpenapiQuery(RequestHandler.RA_BIZ_QUERY_V2, request.getHeader(), r));
    }

    /**
     * Heartbeat goes through the same generic query; a failure shows up as AlipayApiException or
     * OasisServiceException from the lambda.
     */
    @Override
    public Heartbeat.HeartbeatResponse heartbeat(Heartbeat.HeartbeatRequest request) {
        return StubService.query(request, Heartbeat.HeartbeatResponse.class,
                r -> processOpenapiQuery(RequestHandler.HEART_BEAT, request.getHeader(), r));
    }

    public Gateway.GatewayGoLiveEnclaveConfigResponse goLiveEnclaveConfig(Gateway.GatewayGoLiveEnclaveConfigRequest request) {
        return null;
    }

    public Gateway.GatewayGoOfflineEnclaveConfigResponse goOfflineEnclaveConfig(Gateway.GatewayGoOfflineEnclaveConfigRequest request) {
        return null;
    }

    public Gateway.GatewaySetEnclaveConfigFlowRatioResponse setEnclaveConfigFlowRatio(Gateway.GatewaySetEnclaveConfigFlowRatioRequest request) {
        return null;
    }

    public Gateway.GatewayQueryEnclaveConfigInfoResponse queryEnclaveConfigInfo(Gateway.GatewayQueryEnclaveConfigInfoRequest request) {
        return null;
    }

    public Gateway.GatewayAsyncBizQueryResponse asyncRaBizQuery(Gateway.GatewayRaBizQueryRequest request) {
        return null;
    }

    /**
     * Takes the same V2 request type as raBizQueryV2 but uses handler ASYNC_RA_BIZ_QUERY_V2 and
     * expects the async response type.
     */
    @Override
    public Gateway.GatewayAsyncBizQueryResponseV2 asyncRaBizQueryV2(Gateway.GatewayRaBizQueryRequestV2 request) {
        return StubService.query(request, Gateway.GatewayAsyncBizQueryResponseV2.class,
                r -> processOpenapiQuery(RequestHandler.ASYNC_RA_BIZ_QUERY_V2, request.getHeader(), r));
    }

    /**
     * Uses handler CREATE_ASYNC_TASK.
     */
    @Override
    public Gateway.GatewayCreateAsyncTaskResponse createAsyncTask(Gateway.GatewayCreateAsyncTaskRequest request) {
        return StubService.query(request, Gateway.GatewayCreateAsyncTaskResponse.class,
                r -> processOpenapiQuery(RequestHandler.CREATE_ASYNC_TASK, request.getHeader(), r));
    }

    /**
     * Uses handler POLL_ASYNC_BIZ_QUERY_RESULT.
     */
    @Override
    public Gateway.GatewayPollAsyncBizQueryResultResponse pollAsyncBizQueryResult(Gateway.GatewayPollAsyncBizQueryResultRequest request) {
        return StubService.query(request, Gateway.GatewayPollAsyncBizQueryResultResponse.class,
                r -> processOpenapiQuery(RequestHandler.POLL_ASYNC_BIZ_QUERY_RESULT, request.getHeader(), r));
    }

    /**
     * Uses handler FINISH_ASYNC_BIZ_QUERY.
     */
    @Override
    public Gateway.GatewayFinishAsyncBizQueryResponse finishAsyncBizQuery(Gateway.GatewayFinishAsyncBizQueryRequest request) {
        return StubService.query(request, Gateway.GatewayFinishAsyncBizQueryResponse.class,
                r -> processOpenapiQuery(RequestHandler.FINISH_ASYNC_BIZ_QUERY, request.getHeader(), r));
    }
}
