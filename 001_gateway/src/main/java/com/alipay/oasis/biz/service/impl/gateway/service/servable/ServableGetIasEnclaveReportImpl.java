/*
 * Builds the IAS form of the enclave report in two stages. First it gets the enclave quotes by
 * running ServableGetEnclaveReportImpl with this class's own dependencies. Then it fetches one
 * verification report per quote through ServableRaFetchVerificationReportImpl, and pairs quote i
 * with report i. A response header marked unsuccessful in either stage is raised as
 * UnexpectException, so the caller gets either every pair or an exception. The nonce and
 * develop-certificate flag from the request are used only in the second stage.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway.RemoteGatewayManager;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveNodeClusterTopicDAO;
import com.alipay.oasis.common.service.facade.service.provider.TrustedTrService;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.logger.AppLogger;
import com.alipay.oasis.common.util.logger.AppLoggerFactory;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.Common.EnclaveQuoteEntry;
import com.alipay.oasis.proto.Common.ErrorCode;
import com.alipay.oasis.proto.Common.ResponseHeader;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetEnclaveReportRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetEnclaveReportResponse;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetIasEnclaveReportRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetIasEnclaveReportResponse;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport.AttestationVerificationReport;
import com.alipay.oasis.proto.gateway.Gateway.GatewayRaFetchVerificationReportRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayRaFetchVerificationReportResponse;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServableGetIasEnclaveReportImpl implements
                                           Servable<GatewayGetIasEnclaveReportRequest, GatewayGetIasEnclaveReportResponse> {
    private static final AppLogger LOGGER   = AppLoggerFactory
                                                .getLogger(ServableGetEnclaveReportImpl.class);
    private final DataContainer dataContainer;
    private final EnclaveNodeClusterTopicDAO enclaveNodeClusterTopicDAO;
    private final RemoteGatewayManager        remoteGatewayManager;
    private final OasisAppConfiguration       oasisAppConfiguration;
    private final TrustedTrService            trustedTrService;

    public ServableGetIasEnclaveReportImpl(DataContainer dataContainer,
                                           TrustedTrService trustedTrService,
                                           EnclaveNodeClusterTopicDAO enclaveNodeClusterTopicDAO,
                                           RemoteGatewayManager remoteGatewayManager,
                                           OasisAppConfiguration oasisAppConfiguration) {

        this.dataContainer = dataContainer;
        this.trustedTrService = trustedTrService;
        this.enclaveNodeClusterTopicDAO = enclaveNodeClusterTopicDAO;
        this.remoteGatewayManager = remoteGatewayManager;
        this.oasisAppConfiguration = oasisAppConfiguration;
    }


    /**
     * The order matters: the quote list from the first call sets both which verification requests
     * are made and the order of the final pairs.
     */
    @Override
    public GatewayGetIasEnclaveReportResponse call(GatewayGetIasEnclaveReportRequest gatewayGetIasEnclaveReportRequest,
                                                   Header header, Map<String, Object> metadata) throws Exception {
        GatewayGetEnclaveReportResponse getEnclaveReportResponse=getEnclaveReport(gatewayGetIasEnclaveReportRequest,header,metadata);
        // request raFetchVerificationReport to get verificationReport
        List<EnclaveQuoteEntry> enclaveQuoteEntryList=getEnclaveReportResponse.getEnclaveQuoteEntrysList();
        List<AttestationVerificationReport> iasReportList=getAttestationVerificationReports(gatewayGetIasEnclaveReportRequest,header,metadata,enclaveQuoteEntryList);

        // assemble iasReport and EnclaveReport
        if(enclaveQuoteEntryList.size()!=iasReportList.size()){
            LOGGER.warn(header.isLoadtest(), gatewayGetIasEnclaveReportRequest.getTopicId(), null,
                        this.getClass().getSimpleName(),
                           String.format("Enclave report size [%d] is not equal iasReport size [%s]",enclaveQuoteEntryList.size(),iasReportList.size()));
            throw new UnexpectException("EnclaveReport size is nor equal IasReport size");
        }
        // Pairing goes by position. Example: quotes [q0, q1] and reports [r0, r1] give (q0, r0)
        // then (q1, r1), so report i must belong to quote i.
        GatewayGetIasEnclaveReportResponse.Builder responseBuilder = GatewayGetIasEnclaveReportResponse.newBuilder();
        for (int i = 0; i < iasReportList.size(); i++) {
            EnclaveQuoteEntry enclaveQuoteEntry=enclaveQuoteEntryList.get(i);
            AttestationVerificationReport report=iasReportList.get(i);
            EnclaveQuoteAndReport enclaveQuoteAndReport=EnclaveQuoteAndReport.newBuilder()
                    .setEnclaveQuoteEntry(enclaveQuoteEntry)
                    .setReport(report)
                    .build();
            responseBuilder.addEnclaveQuoteAndReports(enclaveQuoteAndReport);
        }
        // Success is set only after all pairs are built. When there are no quote entries, the
        // result is a successful response with no pairs.
        responseBuilder.setHeader(ResponseHeader.newBuilder()
                .setErrorCode(ErrorCode.SUCCESS)
                .setIsSuccess(true));
        return responseBuilder.build();
    }
    private GatewayGetEnclaveReportResponse getEnclaveReport(GatewayGetIasEnclaveReportRequest gatewayGetIasEnclaveReportRequest,
                                                             Header header, Map<String, Object> metadata)throws Exception{
        // Copies only the header, topic and cluster IDs into a plain enclave report request. The
        // nonce and certificate flag are held back for the verification stage.
        GatewayGetEnclaveReportRequest getEnclaveReportRequest=GatewayGetEnclaveReportRequest.newBuilder()
                .setHeader(gatewayGetIasEnclaveReportRequest.getHeader())
                .setTopicId(gatewayGetIasEnclaveReportRequest.getTopicId())
                .addAllClusterIds(gatewayGetIasEnclaveReportRequest.getClusterIdsList())
                .build();
        // A new delegate is built on every call. It shares this instance's DataContainer, DAO,
        // remote gateway manager and configuration.
        ServableGetEnclaveReportImpl servableGetEnclaveReport = new ServableGetEnclaveReportImpl(dataContainer,enclaveNodeClusterTopicDAO,remoteGatewayManager,oasisAppConfiguration);
        GatewayGetEnclaveReportResponse getEnclaveReportResponse = servableGetEnclaveReport.call(getEnclaveReportRequest,header,metadata);
        // Exceptions thrown by the delegate pass through unchanged. This check handles only a
        // response that returned normally but is marked unsuccessful.
        if(!getEnclaveReportResponse.getHeader().getIsSuccess()){
            LOGGER.warn(header.isLoadtest(), gatewayGetIasEnclaveReportRequest.getTopicId(), null,
                        this.getClass().getSimpleName(),
                           "Get Enclave Report Fail: " + getEnclaveReportResponse.getHeader().getErrorMsg());
            throw new UnexpectException("Get Enclave Report Fail: " + getEnclaveReportResponse.getHeader().getErrorMsg());
        }
        return getEnclaveReportResponse;
    }
    private List<AttestationVerificationReport> getAttestationVerificationReports(GatewayGetIasEnclaveReportRequest gatewayGetIasEnclaveReportRequest,
                                                                                  Header header, Map<String, Object> metadata,List<EnclaveQuoteEntry> enclaveQuoteEntryList) {
        // One fetcher instance serves every quote entry in this call.
        ServableRaFetchVerificationReportImpl servableRaFetchVerificationReport = new ServableRaFetchVerificationReportImpl(trustedTrService,dataContainer);
        List<AttestationVerificationReport> iasReportList=new ArrayList<>();
        for( EnclaveQuoteEntry enclaveQuoteEntry:enclaveQuoteEntryList){
            // Every quote is sent with the same request header, nonce, topic and
            // develop-certificate flag; only the quote bytes differ between iterations.
            GatewayRaFetchVerificationReportRequest raFetchVerificationReportRequest=GatewayRaFetchVerificationReportRequest.newBuilder()
                    .setHeader(gatewayGetIasEnclaveReportRequest.getHeader())
                    .setIsvEnclaveQuote(enclaveQuoteEntry.getEnclaveQuote().getQuote())
                    .setPseManifest(ByteString.copyFromUtf8(""))
                    .setNonce(gatewayGetIasEnclaveReportRequest.getNonce())
                    .setTopicId(gatewayGetIasEnclaveReportRequest.getTopicId())
                    .setUseDevelopCertificate(gatewayGetIasEnclaveReportRequest.getUseDevelopCertificate())
                    .build();
            GatewayRaFetchVerificationReportResponse raFetchVerificationReportResponse=servableRaFetchVerificationReport.call(raFetchVerificationReportRequest,header,metadata);
            // The first failed fetch aborts the loop, and reports already fetched for earlier
            // quotes are dropped.
            if(!raFetchVerificationReportResponse.getHeader().getIsSuccess()){
                LOGGER.warn(header.isLoadtest(), gatewayGetIasEnclaveReportRequest.getTopicId(),null,
                    this.getClass().getSimpleName(),
                    "clusterId:"+enclaveQuoteEntry.getClusterId()+
                            "raFetchVerificationReport Fail: " + raFetchVerificationReportResponse.getHeader().getErrorMsg());
                throw new UnexpectException("raFetchVerificationReport Fail: " + raFetchVerificationReportResponse.getHeader().getErrorMsg());
            }else{
                // Only the report body, request ID, signature and signing certificate are taken
                // from the fetch response.
                AttestationVerificationReport report =AttestationVerificationReport.newBuilder()
                        .setReport(raFetchVerificationReportResponse.getReport())
                        .setRequestId(raFetchVerificationReportResponse.getRequestId())
                        .setXIasreportSignature(raFetchVerificationReportResponse.getXIasreportSignature())
                        .setXIasreportSigningCertificate(raFetchVerificationReportResponse.getXIasreportSigningCertificate())
                        .build();
                iasReportList.add(report);
            }

        }
        // The list holds one report per input entry, in input order, because each iteration either
        // adds exactly one report or throws.
        return iasReportList;
    }
}
