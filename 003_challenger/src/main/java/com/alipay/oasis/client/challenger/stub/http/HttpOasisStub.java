package com.alipay.oasis.client.challenger.stub.http;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.client.challenger.exception.OasisServiceException;
import com.alipay.oasis.client.challenger.stub.StubService;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.heartbeat.Heartbeat;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpOasisStub implements GatewayTrService {
    private static Log LOGGER = LogFactory.getLog(HttpOasisStub.class);
    private String oasisHost;
    /**
     * Created once and reused by every call, so connections are pooled across requests rather than
     * opened per call.
     */
    private CloseableHttpClient httpClient;
    /**
     * Attached to each HttpPost so every request gets the same limits.
     */
    private RequestConfig requestConfig;

    /**
     * One timeout value drives all three limits: for timeoutMs 3000, connecting, waiting for data
     * on the socket and waiting for a pooled connection each give up after 3 seconds. HttpClient
     * reads 0 as no limit at all.
     */
    public HttpOasisStub(HttpOptions httpOptions) {
        this.oasisHost = httpOptions.getHost();
        final int timeoutMs = httpOptions.getTimeoutMs();

        this.httpClient = HttpClients.createDefault();
        this.requestConfig = RequestConfig.custom()
                .setSocketTimeout(timeoutMs)
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs).build();
    }

    /**
     * http post请求
     * @param uri -- http url
     * @param request -- request body 的json结构
     * @return JSONObject -- http的json结构
     * @throws IOException
     */
    private JSONObject httpPost(String uri, JSONObject request) throws IOException {
        // Prefix for the exception message so failures point back to this method.
        final String funcName = "HttpOasisStub.httpPost ";

        HttpPost httpPost = new HttpPost("http://" + oasisHost + uri);
        httpPost.setConfig(requestConfig);
        // The whole request JSON is sent as one UTF-8 encoded application/json body.
        StringEntity requestEntity = new StringEntity(request.toJSONString(), ContentType.create("application/json", "UTF-8"));
        httpPost.setEntity(requestEntity);

        // Runs while the response is still open; each failure case returns null instead of
        // throwing, so the single null check after execute turns all of them into one
        // OasisServiceException.
        ResponseHandler<JSONObject> responseHandler = httpResponse -> {
            final String codePosition = "HttpOasisStub.httpPost.responseHandler ";
            if (httpResponse == null) {
                LOGGER.warn(codePosition + "httpResponse is null");
                return null;
            }

            // Only exactly 200 passes; other success codes such as 204 are treated as failures
            // too.
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                LOGGER.warn(codePosition + "Http return error, StatusCode [" + statusCode + "");
                return null;
            }

            HttpEntity responseEntity = httpResponse.getEntity();
            if (responseEntity == null) {
                LOGGER.warn(codePosition + "ResponseEntity is null");
                return null;
            }

            // Decodes the body with the charset the response declares; malformed JSON makes
            // parseObject throw, and that exception escapes the handler rather than becoming null.
            String responseString = EntityUtils.toString(responseEntity);
            return JSONObject.parseObject(responseString);
        };

        // HttpClient consumes the entity and frees the connection once the handler returns, so the
        // response needs no manual close; network errors propagate as IOException to the caller of
        // the lambda.
        JSONObject response = httpClient.execute(httpPost, responseHandler);
        // Null here covers a null response, a non-200 status or a missing entity, each already
        // logged by the handler.
        if (response == null) {
            throw new OasisServiceException(funcName + "httpClient.execute response is null");
        }
        return response;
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
     * Posts the request body to GET_IAS_ENCLAVE_REPORT and passes StubService.query the response
     * class expected back.
     */
    @Override
    public Gateway.GatewayGetIasEnclaveReportResponse getIasEnclaveReport(Gateway.GatewayGetIasEnclaveReportRequest request) {
        return StubService.query(request, Gateway.GatewayGetIasEnclaveReportResponse.class,
                r -> httpPost(RequestUri.GET_IAS_ENCLAVE_REPORT, r));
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
     * Same pattern as getIasEnclaveReport, posting to RA_BIZ_QUERY_V2.
     */
    @Override
    public Gateway.GatewayRaBizQueryResponseV2 raBizQueryV2(Gateway.GatewayRaBizQueryRequestV2 request) {
        return StubService.query(request, Gateway.GatewayRaBizQueryResponseV2.class, r -> httpPost(RequestUri.RA_BIZ_QUERY_V2, r));
    }

    /**
     * Heartbeat takes the same path, so an unreachable or failing host shows up as an IOException
     * or OasisServiceException inside the lambda.
     */
    @Override
    public Heartbeat.HeartbeatResponse heartbeat(Heartbeat.HeartbeatRequest request) {
        return StubService.query(request, Heartbeat.HeartbeatResponse.class, r -> httpPost(RequestUri.HEART_BEAT, r));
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
     * Takes the same V2 request type as raBizQueryV2 but posts to ASYNC_RA_BIZ_QUERY_V2 and
     * expects the async response type.
     */
    @Override
    public Gateway.GatewayAsyncBizQueryResponseV2 asyncRaBizQueryV2(Gateway.GatewayRaBizQueryRequestV2 request) {
        return StubService.query(request, Gateway.GatewayAsyncBizQueryResponseV2.class, r -> httpPost(RequestUri.ASYNC_RA_BIZ_QUERY_V2, r));
    }

    /**
     * Posts to CREATE_ASYNC_TASK.
     */
    @Override
    public Gateway.GatewayCreateAsyncTaskResponse createAsyncTask(Gateway.GatewayCreateAsyncTaskRequest request) {
        return StubService.query(request, Gateway.GatewayCreateAsyncTaskResponse.class, r -> httpPost(RequestUri.CREATE_ASYNC_TASK, r));
    }

    /**
     * Posts to POLL_ASYNC_BIZ_QUERY_RESULT.
     */
    @Override
    public Gateway.GatewayPollAsyncBizQueryResultResponse pollAsyncBizQueryResult(Gateway.GatewayPollAsyncBizQueryResultRequest request) {
        return StubService.query(request, Gateway.GatewayPollAsyncBizQueryResultResponse.class, r -> httpPost(RequestUri.POLL_ASYNC_BIZ_QUERY_RESULT, r));
    }

    /**
     * Posts to FINISH_ASYNC_BIZ_QUERY.
     */
    @Override
    public Gateway.GatewayFinishAsyncBizQueryResponse finishAsyncBizQuery(Gateway.GatewayFinishAsyncBizQueryRequest request) {
        return StubService.query(request, Gateway.GatewayFinishAsyncBizQueryResponse.class, r -> httpPost(RequestUri.FINISH_ASYNC_BIZ_QUERY, r));
    }
}
