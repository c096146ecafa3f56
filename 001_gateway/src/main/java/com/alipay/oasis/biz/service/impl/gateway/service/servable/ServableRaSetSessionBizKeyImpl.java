/*
 * Sets the business key of an existing remote-attestation session. call validates the session via
 * ServableCommon and lets DataStrategy pick one enclave of the session, given this gateway's zone
 * name. It then forwards the request either to the gateway of that enclave's zone or, locally, to
 * the enclave addressed by host, topic id and node id. A missing enclave throws before any
 * forwarding or enclave call is made.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.data.strategy.DataStrategy;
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

import java.util.Map;

public class ServableRaSetSessionBizKeyImpl
    implements Servable<Gateway.GatewayRaSetSessionBizKeyRequest,
                        Gateway.GatewayRaSetSessionBizKeyResponse> {

  private final DataContainer dataContainer;
  private final RemoteGatewayManager remoteGatewayManager;
  private final OasisAppConfiguration oasisAppConfiguration;


  public ServableRaSetSessionBizKeyImpl(DataContainer dataContainer,
                                        RemoteGatewayManager remoteGatewayManager,
                                        OasisAppConfiguration oasisAppConfiguration) {
    this.dataContainer = dataContainer;
    this.remoteGatewayManager = remoteGatewayManager;
    this.oasisAppConfiguration = oasisAppConfiguration;
  }


  @Override
  public Gateway.GatewayRaSetSessionBizKeyResponse call(
          Gateway.GatewayRaSetSessionBizKeyRequest request,
          Header header,
          Map<String, Object> context) throws Exception {
    String sessionId = request.getSessionId();

    // 1. 校验 session id 合法性
    SessionNodeClusterDO sessionNodeClusterDO = ServableCommon
            .getSessionNodeClusterDO(sessionId, dataContainer);
    // Validation comes first, so the node choice only runs for a session that passed the check.
    ServableCommon.checkSessionExpired(sessionNodeClusterDO);

    // 2. 从会话内 选取一个节点去更新 session biz key
    EnclaveNodeDO enclaveForUpdateBizKey =
           DataStrategy.getAnEnclaveForSetBizKey(sessionId, dataContainer, oasisAppConfiguration.getZoneName());
    // Unlike msg3, which targets the leader, the receiving node here is whichever one DataStrategy
    // returns, with the local zone name as input to that choice.
    if (enclaveForUpdateBizKey == null) {
      String errMsg = "Can not get an enclave in session [" + sessionId + "] for set session biz key";
      throw new Exception(errMsg);
    }

    // 3. 转发给 节点 enclave 处理
    EnclaveNodeInfo enclaveNodeInfo = enclaveForUpdateBizKey.fetchStructInfoCopy();
    String zone = enclaveNodeInfo.getZone();
    // If the picked node lies outside this zone, the unchanged request goes to that zone's
    // gateway.
    if (!oasisAppConfiguration.isSelfZone(zone)) {
      return remoteGatewayManager.getGatewayTrServiceByZoneName(zone)
              .raSetSessionBizKey(request);
    }

    String topic = request.getTopicId();
    EnclaveParam enclaveParam = new EnclaveParam(enclaveNodeInfo.getHost(),
                  topic, enclaveForUpdateBizKey.getEnclaveNodeId());
    // The enclave's response is returned as is, with no check of its header here.
    return EnclaveServiceClient.raSetSessionBizKey(enclaveParam, request, header);
    }

}
