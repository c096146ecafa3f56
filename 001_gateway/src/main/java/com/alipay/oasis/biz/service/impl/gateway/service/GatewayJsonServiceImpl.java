/*
 * Exposes the gateway's TR operations as JSON endpoints by bridging JSON objects to protobuf
 * messages. Every method follows the same three steps: PbJson.json2pb parses the incoming
 * JSONObject into that operation's protobuf request class, the matching method of the shared
 * gatewayTrService does the work, and PbJson.pb2json turns the protobuf response back into JSON.
 * The class holds no state besides that delegate. The delegate must be set through Spring
 * injection or the setter before any call.
 */
package com.alipay.oasis.biz.service.impl.gateway.service;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.common.service.facade.gateway.GatewayJsonService;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrJsonService;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.common.util.protobuf.PbJson;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.heartbeat.Heartbeat;

import org.springframework.beans.factory.annotation.Autowired;

public class GatewayJsonServiceImpl implements GatewayJsonService, GatewayTrJsonService {
    /**
     * Every method shares this one delegate. Spring injects it when the class is a managed bean;
     * otherwise setGatewayTrService must supply it, because each method dereferences it without a
     * null check.
     */
    @Autowired
    private GatewayTrService gatewayTrService;

    /**
     * The class passed to json2pb must match the parameter type of the delegate method, so
     * changing one side of a method requires changing the other.
     */
    @Override
    public JSONObject raFetchMsg1(JSONObject request) {
        Gateway.GatewayRaFetchMsg1Request pbRequest = PbJson.json2pb(request, Gateway.GatewayRaFetchMsg1Request.class);
        Gateway.GatewayRaFetchMsg1Response pbResponse = gatewayTrService.raFetchMsg1(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject raFetchMsg3(JSONObject request) {
        Gateway.GatewayRaFetchMsg3Request pbRequest = PbJson.json2pb(request, Gateway.GatewayRaFetchMsg3Request.class);
        Gateway.GatewayRaFetchMsg3Response pbResponse = gatewayTrService.raFetchMsg3(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject raFetchSigRl(JSONObject request) {
        Gateway.GatewayRaFetchSigRlRequest pbRequest = PbJson.json2pb(request, Gateway.GatewayRaFetchSigRlRequest.class);
        Gateway.GatewayRaFetchSigRlResponse pbResponse = gatewayTrService.raFetchSigRl(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    /**
     * The IAS enclave report and the plain enclave report are separate operations with separate
     * protobuf types. Each method parses only into its own request class.
     */
    @Override
    public JSONObject getIasEnclaveReport(JSONObject request) {
        Gateway.GatewayGetIasEnclaveReportRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayGetIasEnclaveReportRequest.class);
        Gateway.GatewayGetIasEnclaveReportResponse pbResponse = gatewayTrService.getIasEnclaveReport(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject getEnclaveReport(JSONObject request) {
        Gateway.GatewayGetEnclaveReportRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayGetEnclaveReportRequest.class);
        Gateway.GatewayGetEnclaveReportResponse pbResponse = gatewayTrService.getEnclaveReport(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject raFetchVerificationReport(JSONObject request) {
        Gateway.GatewayRaFetchVerificationReportRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayRaFetchVerificationReportRequest.class);
        Gateway.GatewayRaFetchVerificationReportResponse pbResponse
                = gatewayTrService.raFetchVerificationReport(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject raSetSessionBizKey(JSONObject request) {
        Gateway.GatewayRaSetSessionBizKeyRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayRaSetSessionBizKeyRequest.class);
        Gateway.GatewayRaSetSessionBizKeyResponse pbResponse = gatewayTrService.raSetSessionBizKey(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    /**
     * The V1 and V2 business queries use different request and response classes,
     * GatewayRaBizQueryRequest versus GatewayRaBizQueryRequestV2. The caller picks the version by
     * the method it calls, not by a field in the JSON.
     */
    @Override
    public JSONObject raBizQuery(JSONObject request) {
        Gateway.GatewayRaBizQueryRequest pbRequest = PbJson.json2pb(request, Gateway.GatewayRaBizQueryRequest.class);
        Gateway.GatewayRaBizQueryResponse pbResponse = gatewayTrService.raBizQuery(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject raBizQueryV2(JSONObject request) {
        Gateway.GatewayRaBizQueryRequestV2 pbRequest = PbJson.json2pb(request, Gateway.GatewayRaBizQueryRequestV2.class);
        Gateway.GatewayRaBizQueryResponseV2 pbResponse = gatewayTrService.raBizQueryV2(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    /**
     * This is the one operation here whose messages come from the Heartbeat proto rather than
     * Gateway. It still goes through the same gatewayTrService delegate.
     */
    @Override
    public JSONObject heartbeat(JSONObject request) {
        Heartbeat.HeartbeatRequest pbRequest = PbJson.json2pb(request, Heartbeat.HeartbeatRequest.class);
        Heartbeat.HeartbeatResponse pbResponse = gatewayTrService.heartbeat(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    /**
     * This method and the three after it manage enclave configuration. Like the rest of the class,
     * they add no checks of their own before delegating.
     */
    @Override
    public JSONObject goLiveEnclaveConfig(JSONObject request) {
        Gateway.GatewayGoLiveEnclaveConfigRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayGoLiveEnclaveConfigRequest.class);
        Gateway.GatewayGoLiveEnclaveConfigResponse pbResponse
                = gatewayTrService.goLiveEnclaveConfig(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject goOfflineEnclaveConfig(JSONObject request) {
        Gateway.GatewayGoOfflineEnclaveConfigRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayGoOfflineEnclaveConfigRequest.class);
        Gateway.GatewayGoOfflineEnclaveConfigResponse pbResponse
                = gatewayTrService.goOfflineEnclaveConfig(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject setEnclaveConfigFlowRatio(JSONObject request) {
        Gateway.GatewaySetEnclaveConfigFlowRatioRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewaySetEnclaveConfigFlowRatioRequest.class);
        Gateway.GatewaySetEnclaveConfigFlowRatioResponse pbResponse
                = gatewayTrService.setEnclaveConfigFlowRatio(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject queryEnclaveConfigInfo(JSONObject request) {
        Gateway.GatewayQueryEnclaveConfigInfoRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayQueryEnclaveConfigInfoRequest.class);
        Gateway.GatewayQueryEnclaveConfigInfoResponse pbResponse
                = gatewayTrService.queryEnclaveConfigInfo(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    /**
     * Takes the same request type as raBizQuery, but the delegate answers with
     * GatewayAsyncBizQueryResponse instead of the synchronous response. The same JSON body
     * therefore parses for either method.
     */
    @Override
    public JSONObject asyncRaBizQuery(JSONObject request) {
        Gateway.GatewayRaBizQueryRequest pbRequest = PbJson.json2pb(request, Gateway.GatewayRaBizQueryRequest.class);
        Gateway.GatewayAsyncBizQueryResponse pbResponse = gatewayTrService.asyncRaBizQuery(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    /**
     * This is the V2 counterpart of asyncRaBizQuery. It reuses GatewayRaBizQueryRequestV2 from
     * raBizQueryV2 and returns GatewayAsyncBizQueryResponseV2.
     */
    @Override
    public JSONObject asyncRaBizQueryV2(JSONObject request) {
        Gateway.GatewayRaBizQueryRequestV2 pbRequest = PbJson.json2pb(request, Gateway.GatewayRaBizQueryRequestV2.class);
        Gateway.GatewayAsyncBizQueryResponseV2 pbResponse = gatewayTrService.asyncRaBizQueryV2(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    /**
     * createAsyncTask, pollAsyncBizQueryResult and finishAsyncBizQuery each map to one delegate
     * call. This class keeps nothing between them.
     */
    @Override
    public JSONObject createAsyncTask(JSONObject request) {
        Gateway.GatewayCreateAsyncTaskRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayCreateAsyncTaskRequest.class);
        Gateway.GatewayCreateAsyncTaskResponse pbResponse = gatewayTrService.createAsyncTask(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject pollAsyncBizQueryResult(JSONObject request) {
        Gateway.GatewayPollAsyncBizQueryResultRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayPollAsyncBizQueryResultRequest.class);
        Gateway.GatewayPollAsyncBizQueryResultResponse pbResponse = gatewayTrService.pollAsyncBizQueryResult(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    @Override
    public JSONObject finishAsyncBizQuery(JSONObject request) {
        Gateway.GatewayFinishAsyncBizQueryRequest pbRequest
                = PbJson.json2pb(request, Gateway.GatewayFinishAsyncBizQueryRequest.class);
        Gateway.GatewayFinishAsyncBizQueryResponse pbResponse = gatewayTrService.finishAsyncBizQuery(pbRequest);
        return PbJson.pb2json(pbResponse);
    }

    /**
     * Lets the delegate be set without field injection. Replacing it affects every later call,
     * because all methods read this same field.
     */
    public void setGatewayTrService(GatewayTrService gatewayTrService) {
        this.gatewayTrService = gatewayTrService;
    }
}
