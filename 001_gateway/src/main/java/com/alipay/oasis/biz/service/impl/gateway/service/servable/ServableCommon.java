/*
 * Holds static helpers shared by the gateway servables. They look up sessions, cluster managers,
 * scenes, configs and query ids, throwing exceptions when a record is missing or does not match
 * the request. It also performs weighted selection of an enclave config and a loaded node for a
 * scene, builds query id rows and success headers, and pairs a node with its config in
 * EnclaveNodeWithConfig. buildQueryIdDO stores the enclave node id inside the row's struct info,
 * and getEnclaveByQuery reads it back from there, so those two must change together.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.data.strategy.DataStrategy;
import com.alipay.oasis.common.dal.mysql.daointerface.ClusterManagerInfoDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigMapDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.QueryIdDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SceneDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.ClusterManagerInfoDO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigDO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigMapDO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigMapStatus;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.dataobject.QueryIdDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SceneDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;
import com.alipay.oasis.common.dal.mysql.doinfo.QueryIdInfo;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.exception.SessionExpiredException;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.exception.UnknownSessionException;
import com.alipay.oasis.common.util.exception.UnsupportedException;
import com.alipay.oasis.common.util.protobuf.PbJson;
import com.alipay.oasis.proto.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * 收拢 gateway service 的公共能力
 */
public class ServableCommon {

    // 获取 session node 信息
    static SessionNodeClusterDO getSessionNodeClusterDO(String sessionId, DataContainer dataContainer) {
        // Looks the session up in the data container; a missing id becomes UnknownSessionException
        // rather than a null return.
        SessionNodeClusterDO sessionNodeClusterDO = dataContainer.getSessionNodeCluster(sessionId);
        if (sessionNodeClusterDO == null) {
            String errMsg = "Session id [" + sessionId + "] does not exist";
            throw new UnknownSessionException(errMsg);
        }
        return sessionNodeClusterDO;
    }

    // 检查 session 是否过期
    static void checkSessionExpired(SessionNodeClusterDO sessionNodeClusterDO) {
        // Expiry is a flag in the struct info copy, so callers must first obtain the record, for
        // example through getSessionNodeClusterDO.
        if (sessionNodeClusterDO.fetchStructInfoCopy().getExpired()) {
            throw new SessionExpiredException("Session id [" + sessionNodeClusterDO.getSessionNodeClusterId() +
                "] is expired");
        }
    }

    // 获取部署集群管理节点
    static String getZoneCmHost(ClusterManagerInfoDAO clusterManagerInfoDAO, String selfZone) {
        // Exactly one lookup by zone; a zone with no cluster manager row fails with
        // UnexpectException.
        ClusterManagerInfoDO clusterManagerInfoDO = clusterManagerInfoDAO.queryByZone(selfZone);
        if (clusterManagerInfoDO == null) {
            throw new UnexpectException("No available cluster manager!");
        }
        return clusterManagerInfoDO.getHost();
    }

    // 校验场景与 topic
    static void validateSceneAndTopic(SceneDAO sceneDAO, Common.Scene scene, String topicId) {
        // The checks run in order: scene id present, scene in the db, name matches, then topic
        // matches. The first failure throws, and nothing is returned on success.
        String sceneId = scene.getSceneId();
        if (StringUtil.isEmpty(sceneId)) {
            throw new UnexpectException("No scene id");
        }
        SceneDO sceneDO = sceneDAO.querySingle(sceneId);
        if (sceneDO == null) {
            throw new UnexpectException("Unknown scene id["+ sceneId + "]");
        }

        if (!StringUtil.equals(sceneDO.getSceneName(), scene.getSceneName())) {
            throw new UnexpectException("Scene name [" + scene.getSceneName() + "] is not corresponding to the scene id [" + sceneId + "]");
        }

        // The stored scene must belong to the requested topic, so a valid scene id cannot be used
        // under a different topic.
        if (!StringUtil.equals(sceneDO.getTopicId(), topicId)) {
            throw new UnexpectException("Scene id[" + sceneId + "] in request is not corresponding to the topic [" + topicId + "]");
        }
    }

    // 组装 config meta info
    static Common.EnclaveConfigMetaInfo buildEnclaveConfigMetaInfo(EnclaveConfigDO enclaveConfigDO) {
        // Builds the meta info sent to enclaves from one config row: id, version, and the source.
        Common.EnclaveConfigMetaInfo.Builder builder = Common.EnclaveConfigMetaInfo.newBuilder();
        builder.setConfigUuid(enclaveConfigDO.getConfigId());
        builder.setConfigVersion(enclaveConfigDO.getConfigVersion());
        // The config source is stored as a JSON string; fastjson parses it into a JSON object,
        // which PbJson converts to the EnclaveConfigSource message.
        builder.setConfigSource(PbJson
            .json2pb(JSON.parseObject(enclaveConfigDO.getConfigSource()), Common.EnclaveConfigSource.class));
        return builder.build();
    }

    // 校验 config meta info
    static EnclaveConfigDO validateEnclaveConfigMetaInfo(Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo,
                                                                EnclaveConfigDAO enclaveConfigDAO) {
        // Checks the request's meta info against the db and returns the matching row, so callers
        // get the stored config in one step.
        if (enclaveConfigMetaInfo == null) {
            throw new UnexpectException("No config meta info in request");
        }

        String configId = enclaveConfigMetaInfo.getConfigUuid();
        if (StringUtil.isEmpty(configId)) {
            throw new UnexpectException("No config id in config meta info");
        }

        String configVersion = enclaveConfigMetaInfo.getConfigVersion();
        if (StringUtil.isEmpty(configVersion)) {
            throw new UnexpectException("No config version in config meta info");
        }

        EnclaveConfigDO enclaveConfigDO = enclaveConfigDAO.querySingle(configId);
        if (enclaveConfigDO == null) {
            throw new UnexpectException("No enclave config id [" + configId + "] in db");
        }

        // Versions are compared as exact strings, so a request naming version "2" against a stored
        // "2.0" is rejected.
        if (!StringUtil.equals(configVersion, enclaveConfigDO.getConfigVersion())) {
            throw new UnexpectException("Config version [" + configVersion + "] in request is not corresponding " +
                "to the config version[" + enclaveConfigDO.getConfigVersion() + "] in db");
        }
        return enclaveConfigDO;
    }

    // 从查询结果id获取enclave节点
    static EnclaveNodeDO getEnclaveByQuery(String queryId, QueryIdDAO queryIdDAO,
                                           DataContainer dataContainer) {
        // Resolves a query id to its enclave in two steps: the query id row, then the node id
        // inside its struct info, then the node from the data container. Each missing step throws
        // its own UnexpectException.
        QueryIdDO queryIdDO = queryIdDAO.querySingle(queryId);
        if (queryIdDO == null) {
            throw new UnexpectException("Query id [" + queryId + "] is not in db");
        }

        String enclaveNodeId = queryIdDO.fetchStructInfoCopy().getEnclaveNodeId();
        if (StringUtil.isEmpty(enclaveNodeId)) {
            throw new UnexpectException("Can not find enclave for query id [" + queryId + "]");
        }

        EnclaveNodeDO enclaveNodeDO = dataContainer.getEnclaveNode(enclaveNodeId);
        if (enclaveNodeDO == null) {
            throw new UnexpectException("Enclave [" + enclaveNodeId + "] for query id [" + queryId + "] is not in db");
        }
        return enclaveNodeDO;
    }

    // 构造成功的 response header
    static Common.ResponseHeader buildSuccessResponseHeader() {
        // Success header with isSuccess true and error code SUCCESS.
        return Common.ResponseHeader.newBuilder()
            .setIsSuccess(true)
            .setErrorCode(Common.ErrorCode.SUCCESS)
            .build();
    }

    /**
     * 从集群中选择一个 enclave 节点，优先本 zone 的
     * @param dataContainer
     * @param oasisAppConfiguration
     * @param clusterId
     * @return
     */
    static EnclaveNodeDO getEnclaveNodeByClusterId(DataContainer dataContainer,
                                                   OasisAppConfiguration oasisAppConfiguration, String clusterId) {
        // All nodes of the cluster go to DataStrategy together with this gateway's zone name,
        // which does the actual pick.
        List<EnclaveNodeDO> enclaveNodeDOList = dataContainer.getEnclaveNodes(clusterId);
        return DataStrategy.getAInClusterEnclaveNode(enclaveNodeDOList, oasisAppConfiguration.getZoneName());
    }

    /**
     * 没有 config 时抛出异常；按 flow 比例选中 config 后从其已加载的节点中选择一个 enclave
     * @param dataContainer
     * @param enclaveConfigDAO
     * @param enclaveConfigMapDAO
     * @param oasisAppConfiguration
     * @param sceneId
     * @return
     */
    static EnclaveNodeWithConfig getEnclaveNodeByScene(DataContainer dataContainer,
                                                       EnclaveConfigDAO enclaveConfigDAO,
                                                       EnclaveConfigMapDAO enclaveConfigMapDAO,
                                                       OasisAppConfiguration oasisAppConfiguration,
                                                       String sceneId) {
        // 通过场景 id 找到一个可用的 enclave 节点，优先访问本 zone 的
        List<EnclaveConfigDO> enclaveConfigDOList = enclaveConfigDAO.queryBySceneId(sceneId);
        // An empty config list throws here, and so below does a list whose ratios are all zero.
        if (enclaveConfigDOList.isEmpty()) {
            // UnsupportedException, not UnexpectException, signals that the scene has no config to
            // serve it.
            throw new UnsupportedException("No config for scene[" + sceneId + "]");
        }

        // 根据 flow 比例抽签选择其中一个 enclave 镜像包
        int totalPercent = 0;
        for (EnclaveConfigDO enclaveConfigDO : enclaveConfigDOList) {
            // Sums the flow ratios of every config as the range of the draw.
            totalPercent += enclaveConfigDO.fetchStructInfoCopy().getFlowRatio();
        }
        // With every ratio zero there is nothing to draw from.
        if (totalPercent == 0) {
            throw new UnsupportedException("No config with a flow ratio for scene[" + sceneId + "]");
        }

        // [0, totalPercent)
        int random = new Random().nextInt(totalPercent);
        // Walks the configs accumulating ratios, and picks the first whose running total exceeds
        // the draw. With ratios 30 and 70 the total is 100: a draw of 29 is below 30 and picks the
        // first config, while 45 passes the first and picks the second. A config with ratio 0
        // never raises the total, so it is never picked.
        int probability = 0;
        for (EnclaveConfigDO enclaveConfigDO : enclaveConfigDOList) {
            probability += enclaveConfigDO.fetchStructInfoCopy().getFlowRatio();
            if (random < probability) {

                // 根据镜像包选择一个可用的 enclave 节点
                List<EnclaveConfigMapDO> enclaveConfigMapDOList = enclaveConfigMapDAO.queryByEnclaveConfigId(
                    enclaveConfigDO.getConfigId());
                // Only mappings with status LOADED count, and only if the node is still in the
                // data container, so the list can be empty or shorter than the mappings.
                List<EnclaveNodeDO> enclaveNodeDOList = new ArrayList<>(enclaveConfigMapDOList.size());
                for (EnclaveConfigMapDO enclaveConfigMapDO : enclaveConfigMapDOList) {
                    if (EnclaveConfigMapStatus.valueOf(enclaveConfigMapDO.getStatus()) ==
                        EnclaveConfigMapStatus.LOADED) {
                        EnclaveNodeDO enclaveNodeDO = dataContainer.getEnclaveNode(
                            enclaveConfigMapDO.getEnclaveNodeId());
                        if (enclaveNodeDO != null) {
                            enclaveNodeDOList.add(enclaveNodeDO);
                        }
                    }
                }
                // The zone-preferring pick among the loaded nodes is left to DataStrategy, as in
                // getEnclaveNodeByClusterId.
                EnclaveNodeDO chosenNode = DataStrategy.getAInClusterEnclaveNode(enclaveNodeDOList,
                    oasisAppConfiguration.getZoneName());
                // The meta info is built from the chosen config, so the enclave is told the config
                // whose node was selected.
                return new EnclaveNodeWithConfig(chosenNode, buildEnclaveConfigMetaInfo(enclaveConfigDO));
            }
        }

        // 正常情况下不会到达这里
        return null;
    }

    // 组装新的异步查询记录
    static QueryIdDO buildQueryIdDO(String topicId, String sessionId,
                                     EnclaveNodeDO enclaveNodeDO) {
        // Each call draws a fresh random UUID as the query id.
        QueryIdDO queryIdDO = new QueryIdDO();
        queryIdDO.setTopicId(topicId);
        queryIdDO.setQueryId(UUID.randomUUID().toString());
        // The cluster id sits on the row itself, while the node id and session id go into the
        // struct info, where getEnclaveByQuery reads the node id. The session id may be null; the
        // V2 async path always passes null.
        queryIdDO.setEnclaveNodeClusterId(enclaveNodeDO.getEnclaveNodeClusterId());

        QueryIdInfo queryIdInfo = new QueryIdInfo();
        queryIdInfo.setSessionId(sessionId);
        queryIdInfo.setEnclaveNodeId(enclaveNodeDO.getEnclaveNodeId());
        queryIdDO.setStructInfo(queryIdInfo);
        return queryIdDO;
    }

    /**
     * Return type of getEnclaveNodeByScene. It keeps the chosen node together with the meta info
     * of the config it was chosen for, and both fields are final.
     */
    public static class EnclaveNodeWithConfig {
        private final EnclaveNodeDO enclaveNodeDO;
        private final Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo;

        public EnclaveNodeWithConfig(EnclaveNodeDO enclaveNodeDO,
                                     Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo) {
            this.enclaveNodeDO = enclaveNodeDO;
            this.enclaveConfigMetaInfo = enclaveConfigMetaInfo;
        }

        public EnclaveNodeDO getEnclaveNodeDO() {
            return enclaveNodeDO;
        }

        public Common.EnclaveConfigMetaInfo getEnclaveConfigMetaInfo() {
            return enclaveConfigMetaInfo;
        }
    }
}
