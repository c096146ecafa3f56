/*
 * Builds the routing header for a business query, choosing the lookup key from the request's query
 * mode. Session mode, or no mode at all, resolves the enclave cluster through the session id; any
 * other mode resolves it through the topic id. Both paths finish in HeaderBuildableHelper.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.headerbuildable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;
import com.alipay.oasis.common.util.exception.UnknownSessionException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.HeaderBuildable;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;

import java.util.Map;

public class HeaderRaBizQueryImpl implements HeaderBuildable<Gateway.GatewayRaBizQueryRequest> {
    DataContainer dataContainer;

    public HeaderRaBizQueryImpl(DataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }

    @Override
    public Header call(Gateway.GatewayRaBizQueryRequest request, Map<String, Object> context) throws Exception {
        // A request without a query mode is treated as session mode. For example, a client that
        // sets only sessionId and header takes this branch.
        if (!request.hasQueryMode()
                || Common.QueryMode.SESSION_QUERY_MODE.equals(request.getQueryMode())) {
            String sessionId = request.getSessionId();
            SessionNodeClusterDO sessionNodeClusterDO = dataContainer.getSessionNodeCluster(sessionId);
            // A missing session record raises UnknownSessionException. If the record exists but
            // the helper finds no cluster id for the session, the helper throws UnexpectException
            // instead.
            if (sessionNodeClusterDO == null) {
                throw new UnknownSessionException("Unknown session id [" + sessionId + "]");
            }
            Common.RequestHeader header = request.getHeader();
            return HeaderBuildableHelper.buildHeaderBySessionId(sessionId, header, dataContainer);
        }
        // Reached for any set mode other than SESSION_QUERY_MODE. The topic id is not checked
        // here, so an unknown topic surfaces as the helper's UnexpectException.
        String topicId = request.getTopicId();
        Common.RequestHeader header = request.getHeader();
        return HeaderBuildableHelper.buildHeaderByTopicId(topicId, header, dataContainer);
    }
}
