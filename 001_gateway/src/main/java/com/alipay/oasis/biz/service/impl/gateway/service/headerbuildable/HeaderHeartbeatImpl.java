/*
 * Builds the routing header for a heartbeat request from its topic id. call first confirms through
 * the DataContainer that the topic maps to an enclave node cluster. It then hands the request's
 * header to HeaderBuildableHelper.buildHeaderByTopicId, which fills the trace id, validates the
 * header and pairs it with that cluster id.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.headerbuildable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.HeaderBuildable;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.heartbeat.Heartbeat;

import java.util.Map;

public class HeaderHeartbeatImpl implements HeaderBuildable<Heartbeat.HeartbeatRequest> {
    DataContainer dataContainer;

    public HeaderHeartbeatImpl(DataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }

    @Override
    public Header call(Heartbeat.HeartbeatRequest request, Map<String, Object> context) throws Exception {
        String topicId = request.getTopicId();
        String enclaveNodeClusterId = dataContainer.getEnclaveNodeClusterIdByTopicId(topicId);
        // An unknown topic is rejected here with its own message before the helper runs. The
        // helper repeats the same lookup and would otherwise raise its own UnexpectException.
        if (null == enclaveNodeClusterId) {
            throw new UnexpectException("Unknown topicId id [" + topicId + "]");
        }
        Common.RequestHeader header = request.getHeader();
        return HeaderBuildableHelper.buildHeaderByTopicId(topicId, header, dataContainer);
    }
}
