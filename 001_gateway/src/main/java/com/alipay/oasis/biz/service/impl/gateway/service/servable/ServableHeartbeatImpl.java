/*
 * Answers a topic heartbeat with the IDs of the enclave node clusters linked to that topic that
 * currently have nodes. call reads the topic's cluster links from EnclaveNodeClusterTopicDAO. For
 * each link it asks DataContainer for that cluster's nodes and keeps the cluster only if the list
 * is non-empty. The result is returned in a success response. The cluster list sent by the client
 * is checked only so an empty one can be logged, and it has no effect on the answer.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveNodeClusterTopicDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeClusterTopicDO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.logger.AppLogger;
import com.alipay.oasis.common.util.logger.AppLoggerFactory;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.Common.ResponseHeader;
import com.alipay.oasis.proto.heartbeat.Heartbeat.HeartbeatRequest;
import com.alipay.oasis.proto.heartbeat.Heartbeat.HeartbeatResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class ServableHeartbeatImpl implements Servable<HeartbeatRequest, HeartbeatResponse> {

    private static final AppLogger LOGGER = AppLoggerFactory.getLogger(ServableHeartbeatImpl.class);

    private final DataContainer dataContainer;
    private final EnclaveNodeClusterTopicDAO enclaveNodeClusterTopicDAO;

    public ServableHeartbeatImpl(DataContainer dataContainer,
                                 EnclaveNodeClusterTopicDAO enclaveNodeClusterTopicDAO
    ) {
        this.dataContainer = dataContainer;
        this.enclaveNodeClusterTopicDAO = enclaveNodeClusterTopicDAO;
    }

    @Override
    public HeartbeatResponse call(HeartbeatRequest request, Header header,
                                  Map<String, Object> context) throws Exception {
        String topicId = request.getTopicId();
        // An empty client-side list only produces a warning; the heartbeat still goes ahead.
        if (CollectionUtils.isEmpty(request.getTunnelClusterIdsList())) {
            LOGGER.warn(header.isLoadtest(), topicId, null, this.getClass().getSimpleName(),
                    "Client side clusterIdList is empty " + topicId);
        }

        // collect the clusters of the topic that have enclave nodes
        List<EnclaveNodeClusterTopicDO> enclaveNodeClusterTopicDOList = enclaveNodeClusterTopicDAO
                .queryByTopic(topicId);
        // Spring's CollectionUtils.isEmpty treats null as empty, so a null query result also fails
        // the heartbeat.
        if (CollectionUtils.isEmpty(enclaveNodeClusterTopicDOList)) {
            throw new Exception(
                    "No enclave node cluster for topic [" + topicId + "]. Heartbeat failed!");
        }
        // 16 is only the starting capacity; the list grows if the topic has more clusters.
        List<String> serverSideClusterIdsList = new ArrayList<>(16);
        for (EnclaveNodeClusterTopicDO enclaveNodeClusterTopicDO : enclaveNodeClusterTopicDOList) {
            String clusterId = enclaveNodeClusterTopicDO.getEnclaveNodeClusterId();
            List<EnclaveNodeDO> enclaveNodeDOList = dataContainer.getEnclaveNodes(clusterId);
            // A cluster with no nodes is skipped instead of failing the call. For example, links
            // to A and B where only A has nodes give [A].
            if (CollectionUtils.isEmpty(enclaveNodeDOList)) {
                LOGGER.warn(header.isLoadtest(), clusterId, null,
                        this.getClass().getSimpleName(),
                        "Empty enclave node list for clusterId : " + clusterId);
                continue;
            }
            serverSideClusterIdsList.add(clusterId);
        }

        // The response is a success even when every cluster was skipped; in that case it carries
        // an empty ID list.
        ResponseHeader responseHeader = ServableCommon.buildSuccessResponseHeader();
        return HeartbeatResponse.newBuilder().setHeader(responseHeader)
                .addAllEnclaveClusterIds(serverSideClusterIdsList).build();
    }
}
