/*
 * Carries whether finishing an asynchronous query succeeded; the flag defaults to false, and its
 * setter returns nothing rather than chaining.
 */
package com.alipay.oasis.client.challenger.step.response;

public class FinishAsyncBizQueryResponse {

    boolean finishSuccess;

    public boolean isFinishSuccess() {
        return finishSuccess;
    }

    public void setFinishSuccess(boolean finishSuccess) {
        this.finishSuccess = finishSuccess;
    }

    @Override
    public String toString() {
        return "FinishAsyncBizQueryResponse{" +
                "finishSuccess=" + finishSuccess +
                '}';
    }
}
