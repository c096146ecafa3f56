/*
 * Replacement for the OpenAPI SDK's query model, which is not served here: the fields the client
 * library sets, read by the stand-in client.
 */
package com.alipay.api.domain;

public class AlipayDataAiserviceSgxGatewayQueryModel {
    private String requestUuid;
    private String institutionUuid;
    private String bizHandler;
    private String bizHandlerInput;

    public String getRequestUuid() {
        return requestUuid;
    }

    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }

    public String getInstitutionUuid() {
        return institutionUuid;
    }

    public void setInstitutionUuid(String institutionUuid) {
        this.institutionUuid = institutionUuid;
    }

    public String getBizHandler() {
        return bizHandler;
    }

    public void setBizHandler(String bizHandler) {
        this.bizHandler = bizHandler;
    }

    public String getBizHandlerInput() {
        return bizHandlerInput;
    }

    public void setBizHandlerInput(String bizHandlerInput) {
        this.bizHandlerInput = bizHandlerInput;
    }
}
