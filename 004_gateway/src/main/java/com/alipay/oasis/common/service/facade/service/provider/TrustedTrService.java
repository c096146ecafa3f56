package com.alipay.oasis.common.service.facade.service.provider;

import com.alipay.oasis.proto.serviceprovider.ServiceProvider;

/**
 * The service provider's access to the attestation service: SPID, signature revocation list and
 * verification report of a quote.
 */
public interface TrustedTrService {
    ServiceProvider.RaFetchSpidResponse raFetchSpid(ServiceProvider.RaFetchSpidRequest request);

    ServiceProvider.RaFetchSigRlResponse raFetchSigRl(ServiceProvider.RaFetchSigRlRequest request);

    ServiceProvider.RaFetchVerificationReportResponse raFetchVerificationReport(ServiceProvider.RaFetchVerificationReportRequest request);
}
