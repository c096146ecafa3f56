/*
 * Stand-in for the cluster manager behind ForGatewayTrService (an outside server that commands the
 * enclave nodes, not rebuilt here). It does in the gateway's database what the gateway reads back
 * afterwards: a session on the topic's default enclave cluster with its session nodes, and the
 * enclave configs of a scene going live, going offline and getting their flow ratios. It starts and
 * stops no enclave and loads no config onto one.
 */
package com.alipay.oasis.standin.clustermanager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.common.service.facade.cluster.manager.ForGatewayTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.cluster.manager.ClusterManagerGateway;
import com.alipay.oasis.proto.gateway.Gateway;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

public class ClusterManagerStandIn implements ForGatewayTrService {
    private final JdbcTemplate jdbcTemplate;

    public ClusterManagerStandIn(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Every in-cluster node of the topic's default cluster takes part in the session; one of them,
     * at random, leads it.
     */
    @Override
    public ClusterManagerGateway.CreateSessionResponse createSession(ClusterManagerGateway.CreateSessionRequest request) {
        List<String> clusterIds = jdbcTemplate.queryForList(
                "SELECT enclave_node_cluster_id FROM topic_default_enclave_node_cluster WHERE topic_id = ?",
                String.class, request.getTopicId());
        if (clusterIds.isEmpty()) {
            return ClusterManagerGateway.CreateSessionResponse.newBuilder()
                    .setHeader(failure("No default enclave cluster for topic [" + request.getTopicId() + "]")).build();
        }
        String clusterId = clusterIds.get(0);
        List<String> nodeIds = new ArrayList<>();
        for (Map<String, Object> node : jdbcTemplate.queryForList(
                "SELECT enclave_node_id, struct_info FROM enclave_node WHERE enclave_node_cluster_id = ?", clusterId)) {
            String status = JSON.parseObject((String) node.get("struct_info")).getString("status");
            if (Common.EnclaveNodeStatus.ENCLAVE_IN_CLUSTER.name().equals(status)
                    || Common.EnclaveNodeStatus.ENCLAVE_LEADER_RA.name().equals(status)) {
                nodeIds.add((String) node.get("enclave_node_id"));
            }
        }
        if (nodeIds.isEmpty()) {
            return ClusterManagerGateway.CreateSessionResponse.newBuilder()
                    .setHeader(failure("No enclave in cluster [" + clusterId + "]")).build();
        }
        Collections.shuffle(nodeIds);

        String sessionId = UUID.randomUUID().toString();
        JSONObject inSession = new JSONObject();
        inSession.put("status", Common.SessionNodeStatus.SESSION_IN_SESSION.name());
        String leader = null;
        for (String nodeId : nodeIds) {
            String sessionNodeId = UUID.randomUUID().toString();
            leader = leader == null ? sessionNodeId : leader;
            jdbcTemplate.update("INSERT INTO session_node (session_node_id, session_node_cluster_id, enclave_node_id, "
                    + "struct_info) VALUES (?, ?, ?, ?)", sessionNodeId, sessionId, nodeId, inSession.toJSONString());
        }
        JSONObject sessionInfo = new JSONObject();
        sessionInfo.put("leader", leader);
        sessionInfo.put("expired", false);
        jdbcTemplate.update("INSERT INTO session_node_cluster (session_node_cluster_id, enclave_node_cluster_id, "
                + "struct_info) VALUES (?, ?, ?)", sessionId, clusterId, sessionInfo.toJSONString());
        return ClusterManagerGateway.CreateSessionResponse.newBuilder()
                .setHeader(success())
                .setSessionId(sessionId)
                .setEnclaveNodeClusterId(clusterId)
                .build();
    }

    /**
     * The config goes live with no traffic; set its flow ratio to give it some.
     */
    @Override
    public Gateway.GatewayGoLiveEnclaveConfigResponse goLiveEnclaveConfig(Gateway.GatewayGoLiveEnclaveConfigRequest request) {
        Common.EnclaveConfigMetaInfo config = request.getEnclaveConfigMetaInfo();
        try {
            jdbcTemplate.update("INSERT INTO enclave_config (config_id, scene_id, config_version, config_source, "
                            + "config_status, struct_info) VALUES (?, ?, ?, ?, ?, ?)",
                    config.getConfigUuid(), request.getScene().getSceneId(), config.getConfigVersion(),
                    JsonFormat.printer().preservingProtoFieldNames().print(config.getConfigSource()),
                    Common.EnclaveConfigStatus.ONLINE.name(), flowRatio(0));
        } catch (DuplicateKeyException | InvalidProtocolBufferException e) {
            return Gateway.GatewayGoLiveEnclaveConfigResponse.newBuilder()
                    .setHeader(failure("Enclave config [" + config.getConfigUuid() + "] can not go live: " + e.getMessage()))
                    .build();
        }
        return Gateway.GatewayGoLiveEnclaveConfigResponse.newBuilder().setHeader(success()).build();
    }

    @Override
    public Gateway.GatewayGoOfflineEnclaveConfigResponse goOfflineEnclaveConfig(
            Gateway.GatewayGoOfflineEnclaveConfigRequest request) {
        jdbcTemplate.update("UPDATE enclave_config SET config_status = ? WHERE config_id = ?",
                Common.EnclaveConfigStatus.OFFLINE.name(), request.getEnclaveConfigMetaInfo().getConfigUuid());
        return Gateway.GatewayGoOfflineEnclaveConfigResponse.newBuilder().setHeader(success()).build();
    }

    @Override
    public Gateway.GatewaySetEnclaveConfigFlowRatioResponse setEnclaveConfigFlowRatio(
            Gateway.GatewaySetEnclaveConfigFlowRatioRequest request) {
        for (Gateway.GatewaySetEnclaveConfigFlowRatioRequest.EnclaveConfigFlowRatio ratio : request.getConfigFlowRatioListList()) {
            jdbcTemplate.update("UPDATE enclave_config SET struct_info = ? WHERE config_id = ?",
                    flowRatio(ratio.getGrayPercent()), ratio.getConfigMetaInfo().getConfigUuid());
        }
        return Gateway.GatewaySetEnclaveConfigFlowRatioResponse.newBuilder().setHeader(success()).build();
    }

    private static String flowRatio(int percent) {
        JSONObject info = new JSONObject();
        info.put("flowRatio", percent);
        return info.toJSONString();
    }

    private static Common.ResponseHeader success() {
        return Common.ResponseHeader.newBuilder().setIsSuccess(true).setErrorCode(Common.ErrorCode.SUCCESS).build();
    }

    private static Common.ResponseHeader failure(String message) {
        return Common.ResponseHeader.newBuilder().setIsSuccess(false).setErrorMsg(message).build();
    }
}
