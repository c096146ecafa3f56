/*
 * Fetches an attestation verification report from the trusted service. The caller id depends on
 * the request: with a session id it is the enclave node cluster id mapped to that session, and
 * without one it is the fixed cluster-query-mode value. ProtoConverter builds the service request
 * from the gateway request, caller id and header, and converts the service response back.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.ProtoConverter;
import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.service.facade.service.provider.TrustedTrService;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.serviceprovider.ServiceProvider;

import java.util.Map;

public class ServableRaFetchVerificationReportImpl implements Servable<
        Gateway.GatewayRaFetchVerificationReportRequest, Gateway.GatewayRaFetchVerificationReportResponse>  {

  /**
   * Caller id used when the request carries no session id.
   */
  private static final String CLUSTER_QUERY_MODE_CALLER_ID = "cluster_caller";
  private final DataContainer dataContainer;
  private final TrustedTrService trustedTrService;

  public ServableRaFetchVerificationReportImpl(TrustedTrService trustedTrService, DataContainer dataContainer) {
    this.dataContainer = dataContainer;
    this.trustedTrService = trustedTrService;
  }

  @Override
  public Gateway.GatewayRaFetchVerificationReportResponse call(
          Gateway.GatewayRaFetchVerificationReportRequest request, Header header,
          Map<String, Object> context) {

    String callerId = null;
    // Presence of the session id, not its value, chooses the branch. For example, a request with
    // no session id uses the fixed caller id above.
    if(request.hasSessionId()) {
      callerId = dataContainer.getEnclaveNodeClusterIdBySessionId(request.getSessionId());
    } else {
      callerId = CLUSTER_QUERY_MODE_CALLER_ID;
    }
    ServiceProvider.RaFetchVerificationReportRequest raFetchVerificationReportRequest =
            ProtoConverter.convertToRaFetchVerificationReportRequest(request, callerId, header);
    return ProtoConverter.convertToGatewayRaFetchVerificationReportResponse(trustedTrService.raFetchVerificationReport(raFetchVerificationReportRequest));
  }

}
