package com.alipay.oasis.client.challenger.step.response;

/**
 * Handle of an async query: the query id that later poll and finish requests name.
 */
public class AsyncBizQueryResponse {
    private String queryId;

    public String getQueryId() {
        return queryId;
    }

    /**
     * Returns this so calls can chain; a null id prints as queryId='null' in toString.
     */
    public AsyncBizQueryResponse setQueryId(String queryId) {
        this.queryId = queryId;
        return this;
    }

    @Override
    public String toString() {
        return "AsyncBizQueryResponse{" +
                "queryId='" + queryId + '\'' +
                '}';
    }
}
