package com.alipay.oasis.common.util.service;

import com.alipay.oasis.common.util.header.Header;

import java.util.Map;

/**
 * The work of a ServiceFrame, run with the header its first step resolved.
 */
@FunctionalInterface
public interface Servable<REQ, RESP> {
    /**
     * header is what the HeaderBuildable returned for this request and context.
     */
    RESP call(REQ request, Header header, Map<String, Object> context) throws Exception;
}
