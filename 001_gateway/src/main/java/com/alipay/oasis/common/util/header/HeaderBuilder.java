package com.alipay.oasis.common.util.header;

import com.alibaba.common.lang.StringUtil;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.proto.Common;

/**
 * Completes and checks request headers, and builds the header of the gateway's outward calls.
 */
public class HeaderBuilder {

    /**
     * Keeps a trace id the caller sent; otherwise sets the given one.
     */
    public static Common.RequestHeader fillTraceId(Common.RequestHeader header, String traceId) {
        // A trace id the caller sent is never overwritten, and an empty given id changes nothing.
        if (header.hasTraceId() || StringUtil.isEmpty(traceId)) {
            return header;
        }
        // Proto messages are immutable, so callers must use the returned header.
        return header.toBuilder().setTraceId(traceId).build();
    }

    /**
     * A request must say which business it is for.
     */
    public static void validateRequestHeader(Common.RequestHeader header) {
        if (StringUtil.isEmpty(header.getBizId())) {
            throw new UnexpectException("No biz id in request header");
        }
    }

    public static Common.RequestHeader buildRequestHeader(Header header) {
        return header.getRequestHeader();
    }
}
