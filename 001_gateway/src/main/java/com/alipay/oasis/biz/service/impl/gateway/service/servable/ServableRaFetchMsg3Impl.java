/*
 * Handles msg3 of remote attestation for an existing session. call checks the session through
 * ServableCommon and looks up the session's leader enclave. It then either forwards the request to
 * the gateway of the leader's zone or, within this zone, sends it to the leader enclave addressed
 * by host, topic id and node id. The session check runs before the leader lookup, and a missing
 * leader throws.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveParam;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveServiceClient;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway.RemoteGatewayManager;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;
import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveNodeInfo;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.gateway.Gateway;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

public class ServableRaFetchMsg3Impl implements
    Servable<Gateway.GatewayRaFetchMsg3Request, Gateway.GatewayRaFetchMsg3Response> {

  private final DataContainer dataContainer;
  private final RemoteGatewayManager remoteGatewayManager;
  private final OasisAppConfiguration oasisAppConfiguration;


  public ServableRaFetchMsg3Impl(DataContainer dataContainer,
                                 RemoteGatewayManager remoteGatewayManager,
                                 OasisAppConfiguration oasisAppConfiguration) {
    this.dataContainer = dataContainer;
    this.remoteGatewayManager = remoteGatewayManager;
    this.oasisAppConfiguration = oasisAppConfiguration;
  }


  @Override
  public Gateway.GatewayRaFetchMsg3Response call(Gateway.GatewayRaFetchMsg3Request request, Header header,
                                                 Map<String,Object> context) throws Exception {
    String sessionId = request.getSessionId();

    // 1. 校验 session id 合法性
    SessionNodeClusterDO sessionNodeClusterDO = ServableCommon.getSessionNodeClusterDO(sessionId, dataContainer);
    // Session validation comes first, before any leader lookup or enclave call.
    ServableCommon.checkSessionExpired(sessionNodeClusterDO);

    // 2. 获取 leader enclave
    EnclaveNodeDO leaderEnclave = dataContainer.getLeaderEnclave(sessionId);
    // The leader is found with the same getLeaderEnclave lookup by session id that the msg1
    // servable uses.
    if (leaderEnclave == null) {
      throw new Exception("No leader for session [" + sessionId + "]. Can not get enclave for fetching msg3");
    }

    // 3. 转发 msg3 到 leader enclave 处理
    EnclaveNodeInfo enclaveNodeInfo = leaderEnclave.fetchStructInfoCopy();
    String zone = enclaveNodeInfo.getZone();
    // If the leader is in another zone, the unchanged request is forwarded to that zone's gateway
    // and no local enclave call is made.
    if (!oasisAppConfiguration.isSelfZone(zone)) {
      return remoteGatewayManager.getGatewayTrServiceByZoneName(zone)
              .raFetchMsg3(request);
    }

    String topic = request.getTopicId();
    EnclaveParam enclaveParam = new EnclaveParam(enclaveNodeInfo.getHost(),
                  topic, leaderEnclave.getEnclaveNodeId());

    return raFetchMsg3Inner(enclaveParam, request, header);
  }


  /**
   * Instance wrapper over the static enclave client call; it adds no logic.
   */
  Gateway.GatewayRaFetchMsg3Response raFetchMsg3Inner(
      EnclaveParam enclaveParam,
      Gateway.GatewayRaFetchMsg3Request request,
          Header header) throws InvalidProtocolBufferException {
    return EnclaveServiceClient.raFetchMsg3(enclaveParam, request, header);
  }
}
