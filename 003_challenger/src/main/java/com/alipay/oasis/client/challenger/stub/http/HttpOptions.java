/*
 * Holds the host and timeout for the HTTP stub, checks them, and reports the host as its identity
 * and HTTP_MODE as its type.
 */
package com.alipay.oasis.client.challenger.stub.http;

import com.alipay.api.internal.util.StringUtils;
import com.alipay.oasis.client.challenger.stub.StubOptions;
import com.alipay.oasis.client.challenger.stub.StubTypeEnum;

public class HttpOptions implements StubOptions {
    private String host;
    private int timeoutMs;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * True when host is null or empty or the timeout is 0 or negative; for example, a host that is
     * set with timeoutMs 0 is illegal.
     */
    @Override
    public boolean isIllegal() {
        return StringUtils.isEmpty(host) || timeoutMs <= 0;
    }

    /**
     * The host doubles as the identification of this configuration.
     */
    @Override
    public String getIdentification() {
        return host;
    }

    @Override
    public StubTypeEnum getStubType() {
        return StubTypeEnum.HTTP_MODE;
    }
}
