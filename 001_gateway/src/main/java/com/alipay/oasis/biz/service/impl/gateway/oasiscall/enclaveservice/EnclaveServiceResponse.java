/*
 * Holds the raw outcome of one enclave POST: the status code and the unparsed body.
 * sendHttpRequest fills it and the deal methods read it. Setters return this, and unset fields
 * stay 0 and null.
 */
package com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice;

public class EnclaveServiceResponse {

    private int statusCode;

    private byte[] responseBytes;

    public int getStatusCode() {
        return statusCode;
    }

    public EnclaveServiceResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public EnclaveServiceResponse setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
        return this;
    }
}
