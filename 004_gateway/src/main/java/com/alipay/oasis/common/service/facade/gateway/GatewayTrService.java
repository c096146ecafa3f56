/*
 * Typed counterpart of the JSON gateway interfaces, with the same nineteen operations. Each
 * operation takes and returns a message class nested in Gateway, except heartbeat, which uses
 * Heartbeat types. Because every operation has its own request and response classes, the compiler
 * catches a mismatched argument that the JSONObject interfaces would accept.
 */
package com.alipay.oasis.common.service.facade.gateway;

import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.heartbeat.Heartbeat;

public interface GatewayTrService {
    Gateway.GatewayRaFetchMsg1Response raFetchMsg1(Gateway.GatewayRaFetchMsg1Request request);

    Gateway.GatewayRaFetchMsg3Response raFetchMsg3(Gateway.GatewayRaFetchMsg3Request request);

    Gateway.GatewayRaFetchSigRlResponse raFetchSigRl(Gateway.GatewayRaFetchSigRlRequest request);

    Gateway.GatewayGetIasEnclaveReportResponse getIasEnclaveReport(Gateway.GatewayGetIasEnclaveReportRequest request);

    Gateway.GatewayGetEnclaveReportResponse getEnclaveReport(Gateway.GatewayGetEnclaveReportRequest request);

    Gateway.GatewayRaFetchVerificationReportResponse raFetchVerificationReport(Gateway.GatewayRaFetchVerificationReportRequest request);

    Gateway.GatewayRaSetSessionBizKeyResponse raSetSessionBizKey(Gateway.GatewayRaSetSessionBizKeyRequest request);

    Gateway.GatewayRaBizQueryResponse raBizQuery(Gateway.GatewayRaBizQueryRequest request);

    Gateway.GatewayRaBizQueryResponseV2 raBizQueryV2(Gateway.GatewayRaBizQueryRequestV2 request);

    Heartbeat.HeartbeatResponse heartbeat(Heartbeat.HeartbeatRequest request);

    Gateway.GatewayGoLiveEnclaveConfigResponse goLiveEnclaveConfig(Gateway.GatewayGoLiveEnclaveConfigRequest request);

    Gateway.GatewayGoOfflineEnclaveConfigResponse goOfflineEnclaveConfig(Gateway.GatewayGoOfflineEnclaveConfigRequest request);

    Gateway.GatewaySetEnclaveConfigFlowRatioResponse setEnclaveConfigFlowRatio(Gateway.GatewaySetEnclaveConfigFlowRatioRequest request);

    Gateway.GatewayQueryEnclaveConfigInfoResponse queryEnclaveConfigInfo(Gateway.GatewayQueryEnclaveConfigInfoRequest request);

    /**
     * asyncRaBizQuery accepts the very same request type as raBizQuery, and only the return type
     * differs, so one built request object can be passed to either the synchronous or the async
     * call.
     */
    Gateway.GatewayAsyncBizQueryResponse asyncRaBizQuery(Gateway.GatewayRaBizQueryRequest request);

    /**
     * Likewise, the V2 async call reuses GatewayRaBizQueryRequestV2 and returns its own V2 async
     * response type.
     */
    Gateway.GatewayAsyncBizQueryResponseV2 asyncRaBizQueryV2(Gateway.GatewayRaBizQueryRequestV2 request);

    Gateway.GatewayCreateAsyncTaskResponse createAsyncTask(Gateway.GatewayCreateAsyncTaskRequest request);

    Gateway.GatewayPollAsyncBizQueryResultResponse pollAsyncBizQueryResult(Gateway.GatewayPollAsyncBizQueryResultRequest request);

    Gateway.GatewayFinishAsyncBizQueryResponse finishAsyncBizQuery(Gateway.GatewayFinishAsyncBizQueryRequest request);
}
