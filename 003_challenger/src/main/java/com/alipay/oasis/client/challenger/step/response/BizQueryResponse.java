/*
 * Result of a business query in two string forms, encrypted and plain, set through chaining
 * setters; either may stay null.
 */
package com.alipay.oasis.client.challenger.step.response;

public class BizQueryResponse {
    private String encryptedResult;
    private String plainResult;

    public String getEncryptedResult() {
        return encryptedResult;
    }

    public BizQueryResponse setEncryptedResult(String encryptedResult) {
        this.encryptedResult = encryptedResult;
        return this;
    }

    public String getPlainResult() {
        return plainResult;
    }

    public BizQueryResponse setPlainResult(String plainResult) {
        this.plainResult = plainResult;
        return this;
    }

    /**
     * Both fields are printed in full, so logging this object writes the plain result as it is.
     */
    @Override
    public String toString() {
        return "BizQueryResponse{" +
                "encryptedResult='" + encryptedResult + '\'' +
                ", plainResult='" + plainResult + '\'' +
                '}';
    }
}
