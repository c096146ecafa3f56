package com.alipay.oasis.common.util.header;

import com.alipay.oasis.proto.Common;

/**
 * A request header as the gateway resolved it, with the enclave cluster it routes to as biz type.
 */
public class Header {
    private final Common.RequestHeader requestHeader;
    /**
     * Resolved by the gateway; it is not a field of the proto header.
     */
    private final String bizType;

    public Header(Common.RequestHeader requestHeader, String bizType) {
        this.requestHeader = requestHeader;
        this.bizType = bizType;
    }

    public Common.RequestHeader getRequestHeader() {
        return requestHeader;
    }

    public String getBizType() {
        return bizType;
    }

    /**
     * Reads the wrapped proto header, so requestHeader must not be null.
     */
    public boolean isLoadtest() {
        return requestHeader.getIsLoadtest();
    }
}
