/*
 * Stand-in for the OpenAPI SDK's client. The open platform behind it is a server that can't be had,
 * so the request is not signed and not sent there: the model's biz handler input is posted to
 * <server url>/api/gateway/<biz handler> (the gateway's own JSON API) and that body is the result.
 */
package com.alipay.api;

import com.alipay.api.domain.AlipayDataAiserviceSgxGatewayQueryModel;
import com.alipay.api.request.AlipayDataAiserviceSgxGatewayQueryRequest;
import com.alipay.api.response.AlipayDataAiserviceSgxGatewayQueryResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class DefaultAlipayClient implements AlipayClient {
    private static final String GATEWAY_PATH = "/api/gateway/";

    private final String serverUrl;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * Only the server url is used; the app id, keys, format, charset and sign type belong to the
     * platform's signing, which this stand-in does not do.
     */
    public DefaultAlipayClient(String serverUrl, String appId, String privateKey, String format, String charset,
                               String alipayPublicKey, String signType) {
        this.serverUrl = serverUrl;
    }

    @Override
    public AlipayDataAiserviceSgxGatewayQueryResponse execute(AlipayDataAiserviceSgxGatewayQueryRequest request)
            throws AlipayApiException {
        AlipayDataAiserviceSgxGatewayQueryModel model = request.getBizModel();
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(serverUrl + GATEWAY_PATH + model.getBizHandler()))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(model.getBizHandlerInput(), StandardCharsets.UTF_8))
                .build();
        try {
            HttpResponse<String> httpResponse = httpClient.send(httpRequest,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            AlipayDataAiserviceSgxGatewayQueryResponse response = new AlipayDataAiserviceSgxGatewayQueryResponse();
            // Unlike the SDK, whose code is the platform's result code, this code holds the HTTP
            // status, so only 200 counts as success.
            response.setCode(String.valueOf(httpResponse.statusCode()));
            if (response.isSuccess()) {
                response.setResult(httpResponse.body());
            } else {
                response.setMsg(httpResponse.body());
            }
            return response;
        } catch (IOException e) {
            throw new AlipayApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AlipayApiException(e);
        }
    }
}
