/*
 * Snapshot returned by polling an asynchronous query: a readiness flag, a progress value and the
 * result in encrypted and plain form. Setters chain and store values as given.
 */
package com.alipay.oasis.client.challenger.step.response;

public class PollAsyncBizQueryResponse {
    /**
     * The boxed types leave resultReady and progressBar null until set, so unboxing them, as in if
     * (getResultReady()), throws NullPointerException when they are unset.
     */
    private Boolean resultReady;

    private Integer progressBar;

    private String encryptedResult;

    private String plainResult;

    public Boolean getResultReady() {
        return resultReady;
    }

    public PollAsyncBizQueryResponse setResultReady(Boolean resultReady) {
        this.resultReady = resultReady;
        return this;
    }

    public Integer getProgressBar() {
        return progressBar;
    }

    public PollAsyncBizQueryResponse setProgressBar(Integer progressBar) {
        this.progressBar = progressBar;
        return this;
    }

    public String getEncryptedResult() {
        return encryptedResult;
    }

    public PollAsyncBizQueryResponse setEncryptedResult(String encryptedResult) {
        this.encryptedResult = encryptedResult;
        return this;
    }

    public String getPlainResult() {
        return plainResult;
    }

    public PollAsyncBizQueryResponse setPlainResult(String plainResult) {
        this.plainResult = plainResult;
        return this;
    }

    /**
     * Prints every field in full, including the plain result.
     */
    @Override
    public String toString() {
        return "PollAsyncBizQueryResponse{" +
                "resultReady=" + resultReady +
                ", progressBar=" + progressBar +
                ", encryptedResult='" + encryptedResult + '\'' +
                ", plainResult='" + plainResult + '\'' +
                '}';
    }
}
