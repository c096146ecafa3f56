package com.alipay.oasis.biz.service.impl.gateway.service.headerbuildable;

import com.alipay.common.tracer.util.TracerContextUtil;
import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.header.HeaderBuilder;
import com.alipay.oasis.proto.Common;

/**
 * Builds the routing Header for a request: fills the trace id, validates the header, then resolves
 * the enclave cluster that becomes the header's biz type.
 */
public class HeaderBuildableHelper {
    /***
     * 根据sessionId构造首部信息
     * @param sessionId sessionId
     * @param header 请求中携带的首部信息
     * @return 补充好的首部信息
     * @throws UnexpectException 试图通信的enclaveCluster无法确认时抛出此异常
     * */
    public static Header buildHeaderBySessionId(String sessionId, Common.RequestHeader header,
            DataContainer dataContainer) throws UnexpectException {
        // fill traceId
        header = HeaderBuilder.fillTraceId(header, TracerContextUtil.getTraceId());
        // validate
        HeaderBuilder.validateRequestHeader(header);
        // fill biz type | check null
        String bizType = dataContainer.getEnclaveNodeClusterIdBySessionId(sessionId);
        // A session with no cluster in the data container cannot be routed, so fail before
        // building a Header with a null biz type.
        if (bizType == null) {
            throw new UnexpectException("no enclave cluster for session [" + sessionId + "] in db.");
        }
        // The header passed in here is the copy with the trace id filled in and validated, not the
        // caller's original.
        return new Header(header, bizType);
    }

    /***
     * 根据topicId构造首部信息
     * @param topicId topicId
     * @param header 请求中携带的首部信息
     * @return 补充好的首部信息
     * @throws UnexpectException 试图通信的enclaveCluster无法确认时抛出此异常
     * */
    public static Header buildHeaderByTopicId(String topicId, Common.RequestHeader header, DataContainer dataContainer)
            throws UnexpectException {
        // fill traceId
        header = HeaderBuilder.fillTraceId(header, TracerContextUtil.getTraceId());
        // validate
        HeaderBuilder.validateRequestHeader(header);
        // fill biz type | check null
        String bizType = dataContainer.getEnclaveNodeClusterIdByTopicId(topicId);
        // Same check as for sessions, but for the topic's default enclave cluster.
        if (bizType == null) {
            throw new UnexpectException("no default enclave cluster for topic [" + topicId + "] in db.");
        }
        return new Header(header, bizType);
    }
}
