/*
 * Chainable holder for the query id of an asynchronous business query being polled; toString shows
 * the id in quotes.
 */
package com.alipay.oasis.client.challenger.step.request;

public class PollAsyncBizQueryRequest {

    /**
     * 任务ID
     */
    private String queryId;

    public String getQueryId() {
        return queryId;
    }

    public PollAsyncBizQueryRequest setQueryId(String queryId) {
        this.queryId = queryId;
        return this;
    }

    @Override
    public String toString() {
        return "PollBizQueryRequest{" +
                "queryId='" + queryId + '\'' +
                '}';
    }
}
