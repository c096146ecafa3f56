/*
 * Picks enclave nodes for gateway requests from DataContainer data and checks requested cluster
 * ids. The two session-based lookups read the session's nodes from the cache, retry from the
 * database when no node is chosen, and pass each list to selectAInSessionClusterNode, which
 * prefers an enclave in the gateway's own zone. The set-key lookup also falls back to the session
 * cluster's leader. getAInClusterEnclaveNode applies the same zone preference to an enclave
 * cluster's node list, and both selectors shuffle the lists they receive in place.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.strategy;

import com.alibaba.common.lang.StringUtil;
import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeDO;
import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveNodeInfo;
import com.alipay.oasis.proto.Common;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 从缓存中获取数据时的策略
 */
public class DataStrategy {

    /**
     * 查询业务数据时选择一个合适的Enclave节点
     * @param sessionId 查询关联的SessionId
     * @param dataContainer 数据容器
     * @param selfZone 网关的本机zone
     */
    public static EnclaveNodeDO getAnEnclaveForBizQuery(String sessionId, DataContainer dataContainer,
                                                               String selfZone) {
        // Returns null when neither the cached nor the database node list yields an in-session
        // node with a known enclave, since unlike getAnEnclaveForSetBizKey there is no leader
        // fallback.
        List<SessionNodeDO> sessionNodeDOList = dataContainer.getSessionNodes(sessionId);
        EnclaveNodeDO selectedEnclaveNode = selectAInSessionClusterNode(sessionNodeDOList, dataContainer, selfZone);

        if (selectedEnclaveNode == null) {
            // 从缓存中取不到，再尝试从DB中取
            sessionNodeDOList = dataContainer.getSessionNodesFromDb(sessionId);
            selectedEnclaveNode = selectAInSessionClusterNode(sessionNodeDOList, dataContainer, selfZone);
        }

        return selectedEnclaveNode;
    }

    /**
     * 依次在缓存和数据库中查找SessionId对应的Session集群中的节点，在里面优先选一个本地域的节点，
     * 否则选任一节点，都找不到时选leader
     * @param sessionId 查询关联的SessionId
     * @param dataContainer 数据容器
     * @param selfZone 网关的本机zone
     * @return 选中的Enclave节点
     */
    public static EnclaveNodeDO getAnEnclaveForSetBizKey(String sessionId, DataContainer dataContainer,
                                                         String selfZone) {
        List<SessionNodeDO> sessionNodeDOList = dataContainer.getSessionNodes(sessionId);
        EnclaveNodeDO selectedEnclaveNode = selectAInSessionClusterNode(sessionNodeDOList, dataContainer, selfZone);

        if (selectedEnclaveNode == null) {
            // 从缓存中取不到，再尝试从DB中取
            sessionNodeDOList = dataContainer.getSessionNodesFromDb(sessionId);
            selectedEnclaveNode = selectAInSessionClusterNode(sessionNodeDOList, dataContainer, selfZone);
        }

        // 选leader节点
        if (selectedEnclaveNode == null) {
            // Reached only after both lists gave nothing. The cluster's recorded leader session
            // node id is resolved to its session node and then to that node's enclave, and the
            // result stays null if the session node is not found.
            SessionNodeClusterDO sessionNodeClusterDO = dataContainer.getSessionNodeCluster(sessionId);
            String leaderSessionNodeId = sessionNodeClusterDO.fetchStructInfoCopy().getLeader();
            SessionNodeDO sessionNodeDO = dataContainer.getSessionNode(leaderSessionNodeId);

            if (sessionNodeDO != null) {
                selectedEnclaveNode = dataContainer.getEnclaveNode(sessionNodeDO.getEnclaveNodeId());
            }
        }

        return selectedEnclaveNode;
    }

    /**
     * 随机在enclave集群中选择一个合适的节点, 优先选择自己zone的enclave
     * @param enclaveNodeDOList 某个enclave集群的节点列表
     * @param selfZone 网关节点所在的zone
     * @return 选中的节点
     */
    public static EnclaveNodeDO getAInClusterEnclaveNode(List<EnclaveNodeDO> enclaveNodeDOList, String selfZone) {
        // Shuffling changes the caller's list, so callers must pass a modifiable list, and it
        // makes the final pick random among eligible nodes.
        Collections.shuffle(enclaveNodeDOList);

        EnclaveNodeDO selectedEnclaveNode = null;
        // Each eligible node overwrites the choice, so with no zone match the last eligible node
        // after shuffling is returned, and null if none qualifies or the list is empty.
        for (EnclaveNodeDO enclaveNodeDO : enclaveNodeDOList) {
            EnclaveNodeInfo enclaveNodeInfo = enclaveNodeDO.fetchStructInfoCopy();
            // 获取注册到集群Enclave
            if (!Common.EnclaveNodeStatus.ENCLAVE_IN_CLUSTER.equals(enclaveNodeInfo.getStatus())
                    && !Common.EnclaveNodeStatus.ENCLAVE_LEADER_RA.equals(enclaveNodeInfo.getStatus())) {
                // Only nodes in ENCLAVE_IN_CLUSTER or ENCLAVE_LEADER_RA status are candidates, and
                // any other status is passed over.
                continue;
            }

            String host = enclaveNodeInfo.getHost();
            String enclaveNodeId = enclaveNodeDO.getEnclaveNodeId();

            if (!StringUtil.isEmpty(host) && !StringUtil.isEmpty(enclaveNodeId)) {
                selectedEnclaveNode = enclaveNodeDO;
                // selfZone must be non-null here, and the match ignores case. Example: shuffled [B
                // in zone z2, A in zone z1] with selfZone z1 picks B, then A, and stops at A; with
                // selfZone z3 it also ends on A, the last eligible node.
                if (selfZone.equalsIgnoreCase(enclaveNodeInfo.getZone())) {
                    // 优先选本zone的机器，找到直接返回
                    break;
                }
            }
        }

        return selectedEnclaveNode;
    }

    /**
     * 检查请求的集群ID列表是否合法
     * @param queryClusterIds 查询集群
     * @param serverClusterIds 服务端hash划分的集群
     * @return true为合法
     */
    public static boolean isClusterIdListLegal(List<String> queryClusterIds, List<String> serverClusterIds) {
        // Sets drop order and duplicates, so [a, a] against [a, b] is legal, [c] against [a, b] is
        // not, and an empty query list is always legal.
        Set<String> queryClusters = new HashSet<String>(queryClusterIds);
        Set<String> serverClusters = new HashSet<String>(serverClusterIds);
        return serverClusters.containsAll(queryClusters);
    }

    /**
     * 从一个Session集群中选择一个合适的Enclave节点
     * 优选本机房的Enclave节点
     * @param sessionNodeDOList session集群的节点列表
     * @param dataContainer 根据节点列表获取Enclave节点信息
     * @param selfZone 网关的本机zone
     * @return 选中的Enclave节点
     */
    static EnclaveNodeDO selectAInSessionClusterNode(List<SessionNodeDO> sessionNodeDOList, DataContainer dataContainer,
                                                     String selfZone) {
        // The list must be non-null. An empty one yields null, so the caller moves on to the
        // database or the leader.
        if (sessionNodeDOList.isEmpty()) {
            return null;
        }
        Collections.shuffle(sessionNodeDOList);

        EnclaveNodeDO inClusterNode = null;
        for (SessionNodeDO sessionNodeDO : sessionNodeDOList) {
            // Only SESSION_IN_SESSION nodes count, and nodes in any other status are ignored even
            // if their enclave is known.
            if (sessionNodeDO.fetchStructInfoCopy().getStatus() == Common.SessionNodeStatus.SESSION_IN_SESSION) {
                // Overwritten on each in-session node, so without a same-zone match the last one
                // is returned. A node found neither in the cache nor in the database is skipped.
                EnclaveNodeDO enclaveNode = dataContainer.getEnclaveNode(sessionNodeDO.getEnclaveNodeId());
                if (enclaveNode == null) {
                    continue;
                }
                inClusterNode = enclaveNode;

                // The zone is compared case-insensitively, and selfZone must not be null once an
                // enclave is found.
                if (selfZone.equalsIgnoreCase(inClusterNode.fetchStructInfoCopy().getZone())) {
                    // 优先选本zone的机器，找到直接返回
                    break;
                }
            }
        }

        return inClusterNode;
    }
}
