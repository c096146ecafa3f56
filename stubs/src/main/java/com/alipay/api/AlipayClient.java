/*
 * Replacement for the OpenAPI SDK's client interface, which is not served here: the one call the
 * client library makes.
 */
package com.alipay.api;

import com.alipay.api.request.AlipayDataAiserviceSgxGatewayQueryRequest;
import com.alipay.api.response.AlipayDataAiserviceSgxGatewayQueryResponse;

public interface AlipayClient {

    AlipayDataAiserviceSgxGatewayQueryResponse execute(AlipayDataAiserviceSgxGatewayQueryRequest request)
            throws AlipayApiException;
}
