/*
 * Answers an enclave report request for one topic by choosing one enclave node per cluster and
 * querying each node where it lives. Clusters whose chosen node is in this gateway's zone are
 * grouped into one direct call to the enclave service. Clusters in other zones are grouped by
 * upper-cased zone name, and each zone gets its own sub-request through the remote gateway for
 * that zone. The topic's cluster list from the database supplies the default cluster set and is
 * also what the caller's list is checked against. All per-zone responses are collected in one map
 * keyed by zone name and merged by ProtoConverter into one response.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.biz.service.impl.gateway.ProtoConverter;
import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.data.strategy.DataStrategy;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveParamWithClusterId;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveServiceClient;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway.RemoteGatewayManager;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveNodeClusterTopicDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeClusterTopicDO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveNodeInfo;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.logger.AppLogger;
import com.alipay.oasis.common.util.logger.AppLoggerFactory;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetEnclaveReportRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetEnclaveReportResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class ServableGetEnclaveReportImpl
    implements Servable<GatewayGetEnclaveReportRequest, GatewayGetEnclaveReportResponse> {

    private static final AppLogger LOGGER   = AppLoggerFactory
        .getLogger(ServableGetEnclaveReportImpl.class);

    private final DataContainer            dataContainer;
    private final EnclaveNodeClusterTopicDAO enclaveNodeClusterTopicDAO;
    private final RemoteGatewayManager     remoteGatewayManager;
    private final OasisAppConfiguration    oasisAppConfiguration;

    public ServableGetEnclaveReportImpl(DataContainer dataContainer,
                                        EnclaveNodeClusterTopicDAO enclaveNodeClusterTopicDAO,
                                        RemoteGatewayManager remoteGatewayManager,
                                        OasisAppConfiguration oasisAppConfiguration) {
        this.dataContainer = dataContainer;
        this.enclaveNodeClusterTopicDAO = enclaveNodeClusterTopicDAO;
        this.remoteGatewayManager = remoteGatewayManager;
        this.oasisAppConfiguration = oasisAppConfiguration;
    }

    /**
     * Steps run in a fixed order: load the topic's clusters, settle the cluster list, route each
     * cluster to the local batch or a per-zone bucket, then make the local call and one remote
     * call per zone. Any exception, whether thrown here or by a remote call, ends the whole
     * request with no partial result, even if some zones already answered.
     */
    @Override
    public GatewayGetEnclaveReportResponse call(GatewayGetEnclaveReportRequest request,
                                                Header header, Map<String, Object> ctx)
                                                                                       throws Exception {
        String topicId = request.getTopicId();
        List<String> clusterIdList = request.getClusterIdsList();

        Map<String/* zoneName */, List<String> /*clusterId*/> zoneNameClusterIdsMap = new HashMap<>(16);
        List<EnclaveParamWithClusterId> enclaveParamWithClusterIdList = new ArrayList<>(16);

        // query topic-cluster relations from database
        List<EnclaveNodeClusterTopicDO> enclaveNodeClusterTopicDOList = enclaveNodeClusterTopicDAO
            .queryByTopic(topicId);
        // A topic with no cluster relation rows fails here, before any cluster ID in the request
        // is looked at.
        if (CollectionUtils.isEmpty(enclaveNodeClusterTopicDOList)) {
            throw new Exception("No enclave node cluster for topic [" + topicId
                                + "]. Can not get enclave report for GetEnclaveReportResponse");
        }

        // if empty clusterIdList, get all
        if (CollectionUtils.isEmpty(clusterIdList)) {
            // With no cluster IDs in the request, every cluster linked to the topic is queried, in
            // the order the DAO returned the rows.
            clusterIdList = convertEnclaveNodeClusterTopicDOList(enclaveNodeClusterTopicDOList);
        } else {
            // A caller-supplied list is accepted only if DataStrategy.isClusterIdListLegal
            // approves it against the topic's own cluster IDs; a rejected list is logged in full
            // and then raised as an exception.
            if (!DataStrategy.isClusterIdListLegal(clusterIdList,
                convertEnclaveNodeClusterTopicDOList(enclaveNodeClusterTopicDOList))) {
                LOGGER.warn(
                    header.isLoadtest(),
                    topicId,
                    null,
                    this.getClass().getSimpleName(),
                    "Illegal clusterIdList for topic [" + topicId + "]. ClusterIdList : "
                            + JSONObject.toJSONString(clusterIdList));
                throw new Exception("Illegal clusterIdList for topic [" + topicId
                                    + "]. Can not get enclave report for GetEnclaveReportResponse");
            }
        }

        // collect parameters for call
        for (String clusterId : clusterIdList) {
            // Node lists come from the in-memory DataContainer, not from the database query above.
            List<EnclaveNodeDO> enclaveNodeDOList = dataContainer.getEnclaveNodes(clusterId);
            if (CollectionUtils.isEmpty(enclaveNodeDOList)) {
                LOGGER.warn(header.isLoadtest(), clusterId, null, this.getClass().getSimpleName(),
                    "Empty enclave node list for clusterId : " + clusterId);
                // A cluster with no nodes is only skipped with a warning, so the request can still
                // succeed for the remaining clusters.
                continue;
            }
            // When getAInClusterEnclaveNode returns null, the whole request fails. An empty node
            // list above only skips its cluster.
            EnclaveNodeDO enclaveNode = DataStrategy.getAInClusterEnclaveNode(enclaveNodeDOList,
                oasisAppConfiguration.getZoneName());
            if (null == enclaveNode) {
                throw new Exception("Illegal enclave node status for cluster [" + clusterId
                                    + "]. Can not get enclave report for GetEnclaveReportResponse");
            }
            EnclaveNodeInfo enclaveNodeInfo = enclaveNode.fetchStructInfoCopy();
            // Upper-casing with Locale.ENGLISH makes zone names that differ only in case share one
            // bucket, and keeps the result independent of the server's default locale.
            String zoneName = enclaveNodeInfo.getZone().toUpperCase(Locale.ENGLISH);
            // Example: c1 in this zone and c2, c3 in zone "B" give one local parameter for c1 and
            // the bucket {"B": [c2, c3]}, so zone B gets a single remote call carrying both IDs.
            if (oasisAppConfiguration.isSelfZone(zoneName)) {
                EnclaveParamWithClusterId enclaveParamWithClusterId = new EnclaveParamWithClusterId(
                    enclaveNodeInfo.getHost(), topicId, enclaveNode.getEnclaveNodeId(), clusterId);
                enclaveParamWithClusterIdList.add(enclaveParamWithClusterId);
            } else {
                if (!zoneNameClusterIdsMap.containsKey(zoneName)) {
                    List<String> clusterIds = new ArrayList<>();
                    clusterIds.add(clusterId);
                    zoneNameClusterIdsMap.put(zoneName, clusterIds);
                } else {
                    zoneNameClusterIdsMap.get(zoneName).add(clusterId);
                }
            }
        }
        // Each zone appears at most once, so each zone contributes at most one response to the
        // merge.
        Map<String /* zoneName */, GatewayGetEnclaveReportResponse> gatewayGetEnclaveReportResponseMap = new HashMap<>(
            zoneNameClusterIdsMap.size());
        // get enclave report from local zone if necessary
        if (!CollectionUtils.isEmpty(enclaveParamWithClusterIdList)) {
            // The local response is keyed by the configured zone name as it is, while remote keys
            // are the upper-cased node zones.
            gatewayGetEnclaveReportResponseMap.put(oasisAppConfiguration.getZoneName(),
                getEnclaveReportInner(enclaveParamWithClusterIdList, request, header));
        }

        //get enclavereport from remote zone
        for (String zoneName : zoneNameClusterIdsMap.keySet()) {
            List<String> clusterIds = zoneNameClusterIdsMap.get(zoneName);
            if (CollectionUtils.isEmpty(clusterIds)) {
                continue;
            }
            GatewayGetEnclaveReportRequest.Builder gatewayGetEnclaveReportRequest = GatewayGetEnclaveReportRequest
                .newBuilder();
            // The sub-request carries only the original header, the topic and this zone's cluster
            // IDs. No other field of the incoming request is copied.
            gatewayGetEnclaveReportRequest.setHeader(request.getHeader()).setTopicId(topicId)
                .addAllClusterIds(clusterIds);
            gatewayGetEnclaveReportResponseMap.put(zoneName, remoteGatewayManager
                .getGatewayTrServiceByZoneName(zoneName)
                .getEnclaveReport(gatewayGetEnclaveReportRequest.build()));
        }
        // If every cluster was skipped for having no nodes, the combiner receives an empty map.
        return ProtoConverter.combineGatewayGetEnclaveReportResponse(gatewayGetEnclaveReportResponseMap);
    }

    /**
     * Sends every local cluster's parameters in one EnclaveServiceClient call, which returns a
     * single response for the whole local batch.
     */
    GatewayGetEnclaveReportResponse getEnclaveReportInner(
                                                          List<EnclaveParamWithClusterId> enclaveParamWithClusterIdList,
                                                          GatewayGetEnclaveReportRequest gatewayGetEnclaveReportRequest,
                                                          Header header)
                                                                        throws InvalidProtocolBufferException {
        LOGGER.info(true, null, null, "test",
            JSONObject.toJSONString(enclaveParamWithClusterIdList));
        return EnclaveServiceClient.getEnclaveReport(enclaveParamWithClusterIdList,
            gatewayGetEnclaveReportRequest, header);
    }

    /**
     * Returns the cluster ID of each relation row, in row order, keeping duplicates.
     */
    List<String> convertEnclaveNodeClusterTopicDOList(List<EnclaveNodeClusterTopicDO> enclaveNodeClusterTopicDOList) {
        List<String> res = new ArrayList<>(enclaveNodeClusterTopicDOList.size());
        for (EnclaveNodeClusterTopicDO enclaveNodeClusterTopicDO : enclaveNodeClusterTopicDOList) {
            res.add(enclaveNodeClusterTopicDO.getEnclaveNodeClusterId());
        }
        return res;
    }
}
