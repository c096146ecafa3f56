/*
 * Chainable holder for the query id of an asynchronous business query being finished; toString
 * shows the id in quotes.
 */
package com.alipay.oasis.client.challenger.step.request;

public class FinishAsyncBizQueryRequest {

    /**
     * 任务ID
     */
    private String queryId;

    public String getQueryId() {
        return queryId;
    }

    public FinishAsyncBizQueryRequest setQueryId(String queryId) {
        this.queryId = queryId;
        return this;
    }

    @Override
    public String toString() {
        return "FinishAsyncBizQueryRequest{" +
                "queryId='" + queryId + '\'' +
                '}';
    }
}
