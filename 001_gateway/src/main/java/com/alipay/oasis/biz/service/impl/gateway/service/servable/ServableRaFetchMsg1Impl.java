/*
 * Runs the first step of a remote-attestation handshake for a topic. call creates a session
 * through the cluster manager of this gateway's zone, which yields a session id and the enclave
 * node cluster assigned to it. It then asks the session's leader enclave for msg1. Finally it
 * fetches an SPID from the trusted service, using the cluster id as caller id, and writes it into
 * the msg1. The order is required: the leader lookup needs the new session id, and the SPID lookup
 * needs the cluster id from the session response. A failed session creation, a missing leader or a
 * failed SPID fetch each throw an Exception.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveParam;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice.EnclaveServiceClient;
import com.alipay.oasis.biz.shared.rpc.RpcInvokeContextHelper;
import com.alipay.oasis.common.dal.mysql.daointerface.ClusterManagerInfoDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.service.facade.cluster.manager.ForGatewayTrService;
import com.alipay.oasis.common.service.facade.service.provider.TrustedTrService;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.header.HeaderBuilder;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.SgxCommon;
import com.alipay.oasis.proto.cluster.manager.ClusterManagerGateway;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.serviceprovider.ServiceProvider;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

public class ServableRaFetchMsg1Impl implements
    Servable<Gateway.GatewayRaFetchMsg1Request, Gateway.GatewayRaFetchMsg1Response> {

  private final DataContainer dataContainer;
  private final ForGatewayTrService forGatewayTrService;
  private final ClusterManagerInfoDAO clusterManagerInfoDAO;
  private final TrustedTrService trustedTrService;
  private final RpcInvokeContextHelper rpcInvokeContextHelper;
  private final OasisAppConfiguration oasisAppConfiguration;


  public ServableRaFetchMsg1Impl(DataContainer dataContainer,
                                 ForGatewayTrService forGatewayTrService,
                                 ClusterManagerInfoDAO clusterManagerInfoDAO,
                                 TrustedTrService trustedTrService,
                                 RpcInvokeContextHelper rpcInvokeContextHelper,
                                 OasisAppConfiguration oasisAppConfiguration) {
    this.dataContainer = dataContainer;
    this.forGatewayTrService = forGatewayTrService;
    this.clusterManagerInfoDAO = clusterManagerInfoDAO;
    this.trustedTrService = trustedTrService;
    this.rpcInvokeContextHelper = rpcInvokeContextHelper;
    this.oasisAppConfiguration = oasisAppConfiguration;
  }

  @Override
  public Gateway.GatewayRaFetchMsg1Response call(Gateway.GatewayRaFetchMsg1Request request,
                                                 Header header,
                                                 Map<String, Object> context) throws Exception {
    // 1. 创建会话: 分配节点集群, 创建session id
    String topicId = request.getTopicId();
    // The gateway header is converted into a proto request header for the session call; getSpid
    // builds its own from the same header.
    Common.RequestHeader requestHeader = HeaderBuilder.buildRequestHeader(header);
    ClusterManagerGateway.CreateSessionResponse createSessionResponse = createSession(topicId,
        requestHeader);

    String sessionId = createSessionResponse.getSessionId();
    String enclaveNodeClusterId = createSessionResponse.getEnclaveNodeClusterId();

    // 2. 获取 leader enclave
    EnclaveNodeDO leaderEnclave = dataContainer.getLeaderEnclave(sessionId);
    // The leader is read from the data container right after the session was created. A null here
    // aborts the call before any enclave is contacted.
    if (leaderEnclave == null) {
      String errMsg = "No leader for session [" + sessionId + "]. Can not get enclave for fetching msg1";
      throw new Exception(errMsg);
    }

    // 3. 从 leader enclave 获取 msg1
    EnclaveParam enclaveParam = new EnclaveParam(leaderEnclave.fetchStructInfoCopy().getHost(),
                                                 topicId, leaderEnclave.getEnclaveNodeId());
    // The enclave is addressed by the leader's host plus topic and node id, and the session id
    // created above is passed alongside the caller's request.
    Gateway.GatewayRaFetchMsg1Response raFetchMsg1Response = raFetchMsg1Inner(enclaveParam, sessionId,
                request, header);

    // 4. 获取 spid, 并设置到 msg1 response 之中
    SgxCommon.SgxSpid sgxSpid = getSpid(request, header, enclaveNodeClusterId);
    return insertSPIDToMsg1Response(raFetchMsg1Response, sgxSpid);
  }


  /**
   * Builds the create-session request from topic and header. A response header with isSuccess
   * false becomes an Exception carrying the topic and the returned error message, so call only
   * continues with a successful response.
   */
  ClusterManagerGateway.CreateSessionResponse createSession(String topicId,
      Common.RequestHeader requestHeader) throws Exception {
    ClusterManagerGateway.CreateSessionRequest createSessionRequest =
        ClusterManagerGateway.CreateSessionRequest.newBuilder()
            .setTopicId(topicId)
            .setHeader(requestHeader)
            .build();

    ClusterManagerGateway.CreateSessionResponse createSessionResponse = createSessionInner(createSessionRequest);
    if (!createSessionResponse.getHeader().getIsSuccess()) {
      String errMsg = "Failed to create session for topic [" + topicId + "]. "
                      + createSessionResponse.getHeader().getErrorMsg();
      throw new Exception(errMsg);
    }
    return createSessionResponse;
  }

  Gateway.GatewayRaFetchMsg1Response raFetchMsg1Inner(
      EnclaveParam enclaveParam,
      String sessionId,
      Gateway.GatewayRaFetchMsg1Request request, Header header) throws InvalidProtocolBufferException {
    return EnclaveServiceClient.raFetchMsg1(enclaveParam, sessionId, request, header);
  }

  /**
   * Adds the SPID to msg1 by rebuilding the immutable proto through its builder. If the enclave
   * response has no msg1, it is returned unchanged and the SPID is dropped.
   */
  Gateway.GatewayRaFetchMsg1Response insertSPIDToMsg1Response(
          Gateway.GatewayRaFetchMsg1Response response, SgxCommon.SgxSpid sgxSpid) {
    if (!response.hasMsg1()) {
      return response;
    }
    Gateway.GatewayRaFetchMsg1Response.Builder builder = response.toBuilder();
    builder.getMsg1Builder().setSpid(sgxSpid);
    return builder.build();
  }

  /**
   * Asks the trusted service for an SPID. callerId is the enclave node cluster id from the
   * session, and the request's develop-certificate flag is copied through. A failure header
   * becomes an Exception with the returned error message.
   */
  SgxCommon.SgxSpid getSpid(Gateway.GatewayRaFetchMsg1Request request, Header header, String callerId) throws Exception {
    ServiceProvider.RaFetchSpidRequest raFetchSpidRequest = ServiceProvider.RaFetchSpidRequest.newBuilder()
        .setCallerId(callerId)
        .setHeader(HeaderBuilder.buildRequestHeader(header))
        .setUseDevelopCertificate(request.getUseDevelopCertificate())
        .build();

    ServiceProvider.RaFetchSpidResponse raFetchSpidResponse = trustedTrService.raFetchSpid(raFetchSpidRequest);
    if (!raFetchSpidResponse.getHeader().getIsSuccess()) {
      String errMsg = "Failed to get spid. " + raFetchSpidResponse.getHeader().getErrorMsg();
      throw new Exception(errMsg);
    }
    return raFetchSpidResponse.getSgxSpid();
  }


  /**
   * Looks up the cluster manager host for this gateway's own zone and sets it as the RPC target
   * immediately before the createSession facade call.
   */
  ClusterManagerGateway.CreateSessionResponse createSessionInner(
      ClusterManagerGateway.CreateSessionRequest request) {
    String cmHost = ServableCommon.getZoneCmHost(clusterManagerInfoDAO,
        oasisAppConfiguration.getZoneName());
    rpcInvokeContextHelper.setTargetUrl(cmHost);
    return forGatewayTrService.createSession(request);
  }
}
