/*
 * Attests the enclave clusters of one topic through the gateway stub, and keeps a Tunnel for each
 * cluster whose quote and report pass verification. remoteAttestation asks for every cluster.
 * updateClusterIds filters and prunes the map first, then attests only ids not already held.
 * getTunnel chooses among the attested ids through a FlowStrategyEngine, which is seeded from
 * InitConf and replaceable through updateFlowStrategy. The other configuration fields are copied
 * from InitConf once and never reassigned.
 */
package com.alipay.oasis.client.challenger.challenger.cluster;

import com.alipay.oasis.client.challenger.challenger.BaseChallenger;
import com.alipay.oasis.client.challenger.client.InitConf;
import com.alipay.oasis.client.challenger.exception.OasisServiceException;
import com.alipay.oasis.client.challenger.exception.UnexpectException;
import com.alipay.oasis.client.challenger.loader.TrustedEnclaveLoaderInterface;
import com.alipay.oasis.client.challenger.step.RaGetAndVerifyIasEnclaveReport;
import com.alipay.oasis.client.challenger.step.header.ReqHeader;
import com.alipay.oasis.client.challenger.util.FastJsonUtil;
import com.alipay.oasis.client.challenger.util.Rand16Bit;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterQueryModeChallenger extends BaseChallenger {

    private String bizId;
    private boolean debugEnclave;
    private boolean loadTest;
    private String topicId;

    /**
     * Read by getTunnel and getClusterIds while updateClusterIds may be changing it. Entries are
     * added only after successful verification in doRemoteAttestation and removed only in
     * updateClusterIds.
     */
    private Map<String, Tunnel> tunnelMap = new ConcurrentHashMap<>();

    /** 
     * 是否信任enclave；不信任时通过enclaveIdLoader校验clusterId
     */
    private boolean trustEnclaveId;
    /**
     * Consulted only when trustEnclaveId is false, both to filter ids in updateClusterIds and in
     * the stricter verification overload.
     */
    private TrustedEnclaveLoaderInterface enclaveIdLoader;
    private GatewayTrService serviceStub;

    private FlowStrategyEngine flowStrategyEngine;

    public ClusterQueryModeChallenger(InitConf initConf, GatewayTrService gatewayTrService) {
        bizId = initConf.getBizId();
        debugEnclave = initConf.isDebugEnclave();
        loadTest = initConf.isLoadTest();
        topicId = initConf.getTopicId();
        trustEnclaveId = initConf.isTrustEnclave();
        enclaveIdLoader = initConf.getEnclaveIdLoader();
        serviceStub = gatewayTrService;
        flowStrategyEngine = new FlowStrategyEngine();
        // The boolean result is ignored. If the configured id or content is null or invalid, the
        // engine stays unset, and getTunnel then falls back to an arbitrary attested cluster.
        flowStrategyEngine.setFlowStrategy(initConf.getStrategyId(), initConf.getFlowStrategyContent());
    }

    /**
     * RA流程<br>
     *
     */
    @Override
    public void remoteAttestation() throws Exception {
        // Passes null rather than an empty list on purpose: an empty list makes
        // doRemoteAttestation return without sending any request.
        doRemoteAttestation(null);
    }

    /**
     * challenger销毁方法<br>
     *
     */
    @Override
    public void shutdown() {
        // Only logs. The attested tunnels stay in the map and remain usable.
        LOGGER.info("Shutdown challenger for topic " + topicId);
    }

    /**
     * 获取Tunnel（加密等操作需要的东西）<br>
     * 通过流量策略获取
     *
     * @return com.alipay.oasis.client.challenger.challenger.cluster.Tunnel
     */
    @Override
    public Tunnel getTunnel() {
        // The engine picks by weight only when its cluster list exactly matches the attested set.
        // Otherwise it returns any attested id. It is given a copy, so a concurrent update cannot
        // empty the set between its checks.
        String clusterId = flowStrategyEngine.getClusterId(new HashSet<>(tunnelMap.keySet()));
        // Yields null when nothing is attested yet, because the engine returns null for an empty
        // set and getTunnel(null) returns null.
        return getTunnel(clusterId);
    }

    /**
     * 通过clusterId获取Tunnel<br>
     *
     * @param clusterId
     * @return com.alipay.oasis.client.challenger.challenger.cluster.Tunnel
     */
    @Override
    public Tunnel getTunnel(String clusterId) {
        // An unknown id also yields null through getOrDefault, so callers must check for null
        // either way.
        if (clusterId == null || clusterId.isEmpty()) {
            return null;
        }

        return tunnelMap.getOrDefault(clusterId, null);
    }

    /**
     * 获取Tunnel对应的cluster ID列表（不支持修改）<br>
     *
     * @return java.util.Set<java.lang.String>
     */
    @Override
    public Set<String> getClusterIds() {
        // The wrapper is a live view of the map's keys, so later additions and removals show
        // through it, but callers cannot change it.
        return Collections.unmodifiableSet(tunnelMap.keySet());
    }

    /**
     * 更新该任务对应的clusterId的集合<br>
     * 若是新加入的clusterId会进行RA，不在新集合中的clusterId对应的Tunnel会被移除
     *
     * @param clusterIds
     */
    @Override
    public void updateClusterIds(Set<String> clusterIds) throws UnsupportedEncodingException, OasisServiceException,
                                                         NoSuchAlgorithmException {
        // A null set leaves every tunnel untouched, whereas an empty set removes them all and
        // attests nothing. Example: tunnels {a, b} and input {b, c}: a is dropped, b is removed
        // from the input because it is already held, and only c is sent for attestation.
        if (clusterIds == null) {
            return;
        }
        // 若不是trustEnclave，则过滤掉非法的clusterId
        if (!trustEnclaveId) {
            // The caller's set is changed in place here and in the later steps, so it must be
            // modifiable. Filtering before pruning also drops tunnels for held ids that are no
            // longer trusted.
            clusterIds.removeIf(clusterId -> !enclaveIdLoader.containTrustedEnclave(topicId, clusterId));
        }

        // 清理被取消的
        tunnelMap.entrySet().removeIf(entry -> !clusterIds.contains(entry.getKey()));

        // 去除已有的
        clusterIds.removeIf(clusterId -> tunnelMap.containsKey(clusterId));

        // RA新加入的
        doRemoteAttestation(new ArrayList<>(clusterIds));
    }

    /**
     * 获取当前流量策略id<br>
     *
     * @return java.lang.String
     */
    @Override
    public String getFlowStrategyId() {
        // Null until a strategy has been accepted, either at construction or through
        // updateFlowStrategy.
        return flowStrategyEngine.getStrategyId();
    }

    /**
     * 更新流量策略<br>
     *
     * @param strategyId
     * @param flowStrategy
     * @return boolean
     */
    @Override
    public boolean updateFlowStrategy(String strategyId, String flowStrategy) {
        // On false the previous strategy stays in force. Tunnels are not touched either way.
        return flowStrategyEngine.setFlowStrategy(strategyId, flowStrategy);
    }

    /**
     * 获取该challenger对应的任务id<br>
     *
     * @return java.lang.String
     */
    @Override
    public String getTopicId() {
        return topicId;
    }

    /**
     * 该challenger是否是debug版本的enclave<br>
     *
     * @return boolean
     */
    @Override
    public boolean isDebugEnclave() {
        return debugEnclave;
    }

    /**
     * 获取loadTest字段<br>
     *
     * @return boolean
     */
    @Override
    public boolean isLoadTest() {
        return loadTest;
    }

    /**
     * Returns the same stub the constructor received, which doRemoteAttestation uses for its
     * gateway call.
     */
    @Override
    public GatewayTrService getServiceStub() {
        return serviceStub;
    }

    /**
     * 获取bizId<br>
     *
     * @return java.lang.String
     */
    @Override
    public String getBizId() {
        return bizId;
    }

    /**
     * 进行RA验证<br>
     * 若clusterIds==null 则为全部验证<br>
     * 若clusterIds中无内容 则取消本次验证，直接认为成功<br>
     *
     * @param clusterIds
     */
    private void doRemoteAttestation(List<String> clusterIds) throws UnexpectException, OasisServiceException,
                                                               UnsupportedEncodingException, NoSuchAlgorithmException {
        // An empty list means nothing new to attest, so no nonce is made and no request is sent.
        if (clusterIds != null && clusterIds.isEmpty()) {
            return;
        }

        // A fresh nonce each round. The same value goes into the report request and into every
        // verification call below.
        String nonce = Rand16Bit.generateHexString();
        // 构建 公共请求头
        Common.RequestHeader header = ReqHeader.buildRequestHeader(loadTest, bizId);
        // rpc GatewayGetIasEnclaveReport to get result
        List<Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport> enclaveQuoteAndReportList = RaGetAndVerifyIasEnclaveReport.getEnclaveQuoteAndReports(
            serviceStub,
            header, topicId, clusterIds, nonce, debugEnclave);

        // Each entry is judged on its own. A failed entry is skipped without error, so a round can
        // add fewer tunnels than were requested.
        for (Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport enclaveQuoteAndReport : enclaveQuoteAndReportList) {
            boolean isEnclaveQuoteAndReportValid;
            // The trusted path checks only the report, nonce and debug flag. The other path also
            // passes topicId and enclaveIdLoader so the cluster can be checked against the trusted
            // list.
            if (trustEnclaveId) {
                isEnclaveQuoteAndReportValid = RaGetAndVerifyIasEnclaveReport.verifyEnclaveQuoteAndReport(
                    enclaveQuoteAndReport, nonce, debugEnclave);
            } else {
                isEnclaveQuoteAndReportValid = RaGetAndVerifyIasEnclaveReport.verifyEnclaveQuoteAndReport(
                    enclaveQuoteAndReport, nonce, debugEnclave, topicId, enclaveIdLoader);
            }

            // add the enclaveQuote to tunnel
            if (isEnclaveQuoteAndReportValid) {
                // The key comes from the verified quote entry, not from the requested list. A full
                // re-attestation replaces any existing tunnel for the same id.
                String clusterId = enclaveQuoteAndReport.getEnclaveQuoteEntry().getClusterId();
                Tunnel tunnel = Tunnel.createTunnel(clusterId,
                        enclaveQuoteAndReport.getEnclaveQuoteEntry().getEnclaveQuote());
                tunnelMap.put(clusterId, tunnel);
                // The tunnel, public keys included, is written to the log as JSON.
                LOGGER.info("add new trusted tunnel in challenger: " + FastJsonUtil.getInstance().toJsonString(tunnel));
            }
        }
    }
}
