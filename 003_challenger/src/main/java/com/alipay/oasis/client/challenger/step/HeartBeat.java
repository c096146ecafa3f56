/*
 * Sends a heartbeat for one topic to the gateway service and returns the checked response.
 * heartbeat builds the request, makes the call, and turns a null response or a header that fails
 * ResponseHeader.validate into an exception whose message names the topic. Tunnel cluster ids are
 * added only when the set is non-null, and the flow-control strategy id only when it is non-empty,
 * so both can be left out.
 */
package com.alipay.oasis.client.challenger.step;

import com.alipay.oasis.client.challenger.exception.UnexpectException;
import com.alipay.oasis.client.challenger.step.header.ResponseHeader;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.Common.RequestHeader;
import com.alipay.oasis.proto.heartbeat.Heartbeat.HeartbeatRequest;
import com.alipay.oasis.proto.heartbeat.Heartbeat.HeartbeatResponse;

import java.util.Set;

public class HeartBeat {

    public static HeartbeatResponse heartbeat(
            GatewayTrService gatewayTrService,
            RequestHeader header,
            String topicId,
            Set<String> tunnelIds,
            String flowControlStrategyId
    ) {
        HeartbeatRequest request = buildHeartbeatRequest(header, topicId, tunnelIds, flowControlStrategyId);

        HeartbeatResponse response = gatewayTrService.heartbeat(request);

        if (response == null) {
            throw new UnexpectException("Heartbeat for topic " + topicId + " return null response");
        }

        ResponseHeader.validate(response.getHeader(), "Heartbeat for topic " + topicId + " failed!");

        return response;
    }

    private static HeartbeatRequest buildHeartbeatRequest(
            RequestHeader header,
            String topicId,
            Set<String> tunnelIds,
            String flowControlStrategyId)
    {
        // The header is set exactly as given; no default is built for a null header, as the
        // BizQuery request builders do.
        HeartbeatRequest.Builder builder = HeartbeatRequest.newBuilder()
                .setHeader(header)
                .setTopicId(topicId);
        if (tunnelIds != null) {
            builder.addAllTunnelClusterIds(tunnelIds);
        }
        if (flowControlStrategyId != null && !flowControlStrategyId.isEmpty()) {
            builder.setFlowControlStrategyId(flowControlStrategyId);
        }

        return builder.build();
    }
}
