package com.alipay.oasis.common.util.service;

import com.alipay.oasis.common.util.header.Header;

import java.util.Map;

/**
 * The first step of a ServiceFrame: resolves the request's header.
 */
@FunctionalInterface
public interface HeaderBuildable<REQ> {
    /**
     * The context it fills is the one the Servable sees; any exception goes to the error handler.
     */
    Header call(REQ request, Map<String, Object> context) throws Exception;
}
