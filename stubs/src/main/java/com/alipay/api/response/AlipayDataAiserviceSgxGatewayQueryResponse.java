/*
 * Replacement for the OpenAPI SDK's query response, which is not served here: the platform code
 * and messages, and the result body. The stand-in client puts the HTTP status in the code, so
 * success is 200.
 */
package com.alipay.api.response;

public class AlipayDataAiserviceSgxGatewayQueryResponse {
    private static final String SUCCESS_CODE = "200";

    private String code;
    private String msg;
    /**
     * Never set here, so always null; the SDK fills these.
     */
    private String subCode;
    private String subMsg;
    private String result;

    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getSubMsg() {
        return subMsg;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
