/*
 * Serves a version-2 remote-attestation business query by choosing an enclave node and sending the
 * request to it. call first resolves a node through getEnclaveNodeAndConfig, which prefers the
 * request's scene and otherwise falls back to a cluster id. If the chosen node sits in another
 * zone, the whole request is forwarded to that zone's gateway unchanged. Otherwise raBizQueryInner
 * calls the local enclave service with the node's host, the topic id and the node id. The enclave
 * config meta info travels alongside the node and is null whenever the cluster path was taken.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveParam;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveServiceClient;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway.RemoteGatewayManager;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigMapDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SceneDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveNodeInfo;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

public class ServableRaBizQueryV2Impl implements
    Servable<Gateway.GatewayRaBizQueryRequestV2, Gateway.GatewayRaBizQueryResponseV2> {

  private final DataContainer dataContainer;
  private final RemoteGatewayManager remoteGatewayManager;
  private final EnclaveConfigDAO enclaveConfigDAO;
  private final EnclaveConfigMapDAO enclaveConfigMapDAO;
  private final SceneDAO sceneDAO;
  private final OasisAppConfiguration oasisAppConfiguration;


  public ServableRaBizQueryV2Impl(DataContainer dataContainer,
                                  RemoteGatewayManager remoteGatewayManager,
                                  EnclaveConfigDAO enclaveConfigDAO,
                                  EnclaveConfigMapDAO enclaveConfigMapDAO,
                                  SceneDAO sceneDAO,
                                  OasisAppConfiguration oasisAppConfiguration) {
    this.dataContainer = dataContainer;
    this.remoteGatewayManager = remoteGatewayManager;
    this.enclaveConfigDAO = enclaveConfigDAO;
    this.enclaveConfigMapDAO = enclaveConfigMapDAO;
    this.sceneDAO = sceneDAO;
    this.oasisAppConfiguration = oasisAppConfiguration;
  }


  @Override
  public Gateway.GatewayRaBizQueryResponseV2 call(
      Gateway.GatewayRaBizQueryRequestV2 request, Header header,
      Map<String, Object> context) throws Exception {

    ServableCommon.EnclaveNodeWithConfig enclaveNodeWithConfig = getEnclaveNodeAndConfig(request);
    EnclaveNodeDO enclaveNodeForBizQuery = enclaveNodeWithConfig.getEnclaveNodeDO();
    // Zone and host both come from this one EnclaveNodeInfo, so the same snapshot decides routing
    // and the target address.
    EnclaveNodeInfo enclaveNodeInfo = enclaveNodeForBizQuery.fetchStructInfoCopy();
    String zone = enclaveNodeInfo.getZone();
    // A node outside this gateway's zone is handled by that zone's gateway. The request is passed
    // as is, and no EnclaveParam is built here.
    if (!oasisAppConfiguration.isSelfZone(zone)) {
      return remoteGatewayManager.getGatewayTrServiceByZoneName(zone)
              .raBizQueryV2(request);
    }

    EnclaveParam enclaveParam = new EnclaveParam(enclaveNodeInfo.getHost(),
        request.getTopicId(),
        enclaveNodeForBizQuery.getEnclaveNodeId());

    return raBizQueryInner(enclaveParam, request, header,
            enclaveNodeWithConfig.getEnclaveConfigMetaInfo());
  }


  /**
   * Picks the node for the query. The cluster id comes from the request when present, else from
   * the data container's mapping of the topic; for example, a request with topic T and no cluster
   * id uses whatever cluster the container maps T to. A scene, when present, takes priority and
   * the cluster id is not used for the lookup.
   */
  ServableCommon.EnclaveNodeWithConfig getEnclaveNodeAndConfig(
      Gateway.GatewayRaBizQueryRequestV2 request) {

    EnclaveNodeDO enclaveNodeForBizQuery = null;
    String clusterId = null;
    if (request.hasClusterId()) {
      clusterId = request.getClusterId();
    } else {
      clusterId = dataContainer.getEnclaveNodeClusterIdByTopicId(request.getTopicId());
    }
    // 优先使用场景视角
    if (request.hasScene()) {
      // 判断sceneId 是不是topicid下面的
      ServableCommon.validateSceneAndTopic(sceneDAO, request.getScene(), request.getTopicId());
      ServableCommon.EnclaveNodeWithConfig enclaveNodeWithConfig = ServableCommon.getEnclaveNodeByScene(
          dataContainer, enclaveConfigDAO, enclaveConfigMapDAO, oasisAppConfiguration, request.getScene().getSceneId());

      // Both paths reject a null node with the same UnexpectException, so call never receives a
      // holder without a node.
      if (enclaveNodeWithConfig.getEnclaveNodeDO() == null) {
        throw new UnexpectException("Can not get an legal enclave for biz query");
      }
      return enclaveNodeWithConfig;
    }

    // 无场景时按集群 id 获取节点
    enclaveNodeForBizQuery = ServableCommon.getEnclaveNodeByClusterId(
        dataContainer, oasisAppConfiguration, clusterId);

    if (enclaveNodeForBizQuery == null) {
      throw new UnexpectException("Can not get an legal enclave for biz query");
    }

    // Without a scene there is no config meta info, so the second slot is null and is handed to
    // the enclave call that way.
    return new ServableCommon.EnclaveNodeWithConfig(enclaveNodeForBizQuery, null);
  }

  /**
   * Wraps the static EnclaveServiceClient call in an instance method; it adds no logic of its own.
   */
  Gateway.GatewayRaBizQueryResponseV2 raBizQueryInner(
      EnclaveParam enclaveParam, Gateway.GatewayRaBizQueryRequestV2 request,
          Header header, Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo) throws InvalidProtocolBufferException {
    return EnclaveServiceClient.raBizQueryV2(enclaveParam, request, header, enclaveConfigMetaInfo);
  }
}
