/*
 * Fetches the signature revocation list for a session by asking the trusted service. The caller id
 * is the enclave node cluster id that the data container maps the session id to. ProtoConverter
 * turns the gateway request, that id and the header into the service request, and turns the
 * service response back into the gateway type.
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

public class ServableRaFetchSigRlImpl implements Servable<Gateway.GatewayRaFetchSigRlRequest, Gateway.GatewayRaFetchSigRlResponse> {

  private final DataContainer dataContainer;
  private final TrustedTrService trustedTrService;

  public ServableRaFetchSigRlImpl(TrustedTrService trustedTrService, DataContainer dataContainer) {
    this.dataContainer = dataContainer;
    this.trustedTrService = trustedTrService;
  }

  @Override
  public Gateway.GatewayRaFetchSigRlResponse call(
          Gateway.GatewayRaFetchSigRlRequest request, Header header,
          Map<String, Object> context) {
    // This is the same session-to-cluster lookup the verification-report servable uses when a
    // session id is given.
    String callerId = dataContainer.getEnclaveNodeClusterIdBySessionId(request.getSessionId());
    ServiceProvider.RaFetchSigRlRequest raFetchSigRlRequest = ProtoConverter.convertToRaFetchSigRlRequest(request, callerId, header);
    return ProtoConverter.convertToGatewayRaFetchSigRlResponse(trustedTrService.raFetchSigRl(raFetchSigRlRequest));
  }
}
