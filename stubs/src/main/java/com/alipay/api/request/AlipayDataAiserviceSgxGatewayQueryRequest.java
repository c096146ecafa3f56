/*
 * Replacement for the OpenAPI SDK's query request, which is not served here: it carries the model.
 */
package com.alipay.api.request;

import com.alipay.api.domain.AlipayDataAiserviceSgxGatewayQueryModel;

public class AlipayDataAiserviceSgxGatewayQueryRequest {
    private AlipayDataAiserviceSgxGatewayQueryModel bizModel;

    public AlipayDataAiserviceSgxGatewayQueryModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(AlipayDataAiserviceSgxGatewayQueryModel bizModel) {
        this.bizModel = bizModel;
    }
}
