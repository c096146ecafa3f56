/*
 * Converts protobuf messages between the gateway API and the enclave-service and service-provider
 * APIs in both directions. Each request converter gives the outgoing message a new request header
 * built from the caller's Header. It copies only the gateway fields that are set and adds values
 * the caller supplies, such as a session id, caller id, cluster id or config meta info. Response
 * converters copy set fields back into gateway response types. Two of them rewrite the header
 * through dealResponseHeader, and two merge per-cluster report responses into one. No state is
 * shared, so each call depends only on its arguments.
 */
package com.alipay.oasis.biz.service.impl.gateway;

import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.header.HeaderBuilder;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.enclave_service.EnclaveService;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.serviceprovider.ServiceProvider;

import java.util.Map;

/**
 * Only static converters; nothing in the shown code keeps an instance or any field.
 */
public class ProtoConverter {
    /**
     * Gateway reply for the first remote-attestation step. The header and msg1 come from the
     * enclave response, but the session id comes from the caller rather than from the enclave.
     */
    public static Gateway.GatewayRaFetchMsg1Response convertToGatewayRaFetchMsg1Response(
        EnclaveService.RaFetchMsg1Response raFetchMsg1Response, String sessionId) {
        // A fresh builder is used for every call, so no field leaks between conversions.
        Gateway.GatewayRaFetchMsg1Response.Builder builder = Gateway.GatewayRaFetchMsg1Response.newBuilder();
        // In protobuf, a getter on an unset message field returns a default instance, and the
        // matching setter marks the field present. Guarding with hasHeader keeps an absent header
        // absent in the gateway response instead of turning it into an empty one.
        if (raFetchMsg1Response.hasHeader()) {
            builder.setHeader(raFetchMsg1Response.getHeader());
        }
        if (raFetchMsg1Response.hasMsg1()) {
            builder.setMsg1(raFetchMsg1Response.getMsg1());
        }

        // Protobuf setters reject null, so a null sessionId makes this call throw
        // NullPointerException rather than produce a message.
        builder.setSessionId(sessionId);

        return builder.build();
    }

    /**
     * Same pattern as the msg1 conversion, but with no session id: only the header and msg3 are
     * carried over, each only when present.
     */
    public static Gateway.GatewayRaFetchMsg3Response convertToGatewayRaFetchMsg3Response(
        EnclaveService.RaFetchMsg3Response raFetchMsg3Response) {
        Gateway.GatewayRaFetchMsg3Response.Builder builder = Gateway.GatewayRaFetchMsg3Response.newBuilder();
        if (raFetchMsg3Response.hasHeader()) {
            builder.setHeader(raFetchMsg3Response.getHeader());
        }
        if (raFetchMsg3Response.hasMsg3()) {
            builder.setMsg3(raFetchMsg3Response.getMsg3());
        }
        return builder.build();
    }

    /**
     * Merges per-cluster gateway report responses. On success the result has the first header seen
     * and the quote entries of every response, in the map's iteration order. An empty map yields a
     * response with no header and no entries.
     */
    public static Gateway.GatewayGetEnclaveReportResponse combineGatewayGetEnclaveReportResponse(
        Map<String, Gateway.GatewayGetEnclaveReportResponse> enclaveReportResponseMap) {
        Gateway.GatewayGetEnclaveReportResponse.Builder responseBuilder =
            Gateway.GatewayGetEnclaveReportResponse.newBuilder();

        for (Gateway.GatewayGetEnclaveReportResponse gatewayGetEnclaveReportResponse :
            enclaveReportResponseMap.values()) {
            // If a response has no header, getHeader returns the default instance, whose isSuccess
            // is false, so it counts as a failure below.
            Common.ResponseHeader header = gatewayGetEnclaveReportResponse.getHeader();
            // The first failing response stops the loop. Example: iterating A (success, 2 entries)
            // then B (failure) returns B's header together with A's 2 entries, because the builder
            // already holds them. Which failure is reported depends on iteration order.
            if (!header.getIsSuccess()) {
                return responseBuilder.setHeader(header).build();
            } else {
                // Only the first successful header is kept; later successful headers are not
                // copied into the result.
                if (!responseBuilder.hasHeader()) {
                    responseBuilder.setHeader(header);
                }
                // Appends, never replaces, so entries accumulate across clusters. Duplicate
                // entries from different responses are all kept.
                responseBuilder.addAllEnclaveQuoteEntrys(gatewayGetEnclaveReportResponse
                    .getEnclaveQuoteEntrysList());
            }
        }

        return responseBuilder.build();
    }

    /**
     * Turns raw enclave report responses, keyed by cluster id, into a single gateway response with
     * one quote entry per map entry. The header is taken from the first response that has one,
     * whether or not it reports success; no success check is made here.
     */
    public static Gateway.GatewayGetEnclaveReportResponse convertToGatewayGetEnclaveReportResponse(
        Map<String, EnclaveService.GetEnclaveReportResponse> enclaveReportResponseMap
    ) {
        Gateway.GatewayGetEnclaveReportResponse.Builder responseBuilder =
            Gateway.GatewayGetEnclaveReportResponse.newBuilder();

        for (Map.Entry<String, EnclaveService.GetEnclaveReportResponse> entry :
            enclaveReportResponseMap.entrySet()) {
            String clusterId = entry.getKey();
            EnclaveService.GetEnclaveReportResponse getEnclaveReportResponse = entry.getValue();
            // Both conditions are needed: without the hasHeader check, a header-less first
            // response would put a default header in place and block later real ones.
            if (!responseBuilder.hasHeader() && getEnclaveReportResponse.hasHeader()) {
                responseBuilder.setHeader(getEnclaveReportResponse.getHeader());
            }
            // Each entry pairs the map key with that cluster's quote. A response without a quote
            // still yields an entry, holding the field's default value.
            Common.EnclaveQuoteEntry.Builder entryBuilder = Common.EnclaveQuoteEntry.newBuilder();
            entryBuilder.setClusterId(clusterId);
            // A null map key would make setClusterId throw, because protobuf setters reject null.
            entryBuilder.setEnclaveQuote(getEnclaveReportResponse.getEnclaveQuote());
            // Entries follow the map's iteration order.
            responseBuilder.addEnclaveQuoteEntrys(entryBuilder.build());
        }

        return responseBuilder.build();
    }

    /**
     * Copies a business-query reply field by field. The header goes through dealResponseHeader, so
     * an enclave UNKNOWN_SESSION error reaches the gateway client as EXPIRED_SESSION.
     */
    public static Gateway.GatewayRaBizQueryResponse convertToGatewayRaBizQueryResponse(
        EnclaveService.RaBizQueryResponse raBizQueryResponse) {
        Gateway.GatewayRaBizQueryResponse.Builder builder = Gateway.GatewayRaBizQueryResponse.newBuilder();

        if (raBizQueryResponse.hasHeader()) {
            builder.setHeader(dealResponseHeader(raBizQueryResponse.getHeader()));
        }
        if (raBizQueryResponse.hasResultMsg()) {
            builder.setResultMsg(raBizQueryResponse.getResultMsg());
        }
        if (raBizQueryResponse.hasMac()) {
            builder.setMac(raBizQueryResponse.getMac());
        }
        if (raBizQueryResponse.hasSignature()) {
            builder.setSignature(raBizQueryResponse.getSignature());
        }
        if (raBizQueryResponse.hasPlainResultMsg()) {
            builder.setPlainResultMsg(raBizQueryResponse.getPlainResultMsg());
        }

        return builder.build();
    }

    /**
     * V2 counterpart of the business-query conversion. It applies the same header rewrite but
     * carries no mac field: only result, plain result and signature besides the header.
     */
    public static Gateway.GatewayRaBizQueryResponseV2 convertToGatewayRaBizQueryResponseV2(
        EnclaveService.RaBizQueryResponseV2 raBizQueryResponseV2) {
        Gateway.GatewayRaBizQueryResponseV2.Builder builder = Gateway.GatewayRaBizQueryResponseV2.newBuilder();

        if (raBizQueryResponseV2.hasHeader()) {
            builder.setHeader(dealResponseHeader(raBizQueryResponseV2.getHeader()));
        }
        if (raBizQueryResponseV2.hasResultMsg()) {
            builder.setResultMsg(raBizQueryResponseV2.getResultMsg());
        }
        if (raBizQueryResponseV2.hasPlainResultMsg()) {
            builder.setPlainResultMsg(raBizQueryResponseV2.getPlainResultMsg());
        }
        if (raBizQueryResponseV2.hasSignature()) {
            builder.setSignature(raBizQueryResponseV2.getSignature());
        }

        return builder.build();
    }

    /**
     * Maps the service provider's signature-revocation-list reply onto the gateway type, copying
     * the header, sigRl and requestId only when each is set.
     */
    public static Gateway.GatewayRaFetchSigRlResponse convertToGatewayRaFetchSigRlResponse(
        ServiceProvider.RaFetchSigRlResponse raFetchSigRlResponse) {
        Gateway.GatewayRaFetchSigRlResponse.Builder builder = Gateway.GatewayRaFetchSigRlResponse.newBuilder();

        if (raFetchSigRlResponse.hasHeader()) {
            builder.setHeader(raFetchSigRlResponse.getHeader());
        }
        if (raFetchSigRlResponse.hasSigRl()) {
            builder.setSigRl(raFetchSigRlResponse.getSigRl());
        }
        if (raFetchSigRlResponse.hasRequestId()) {
            builder.setRequestId(raFetchSigRlResponse.getRequestId());
        }

        return builder.build();
    }

    /**
     * Maps the verification-report reply, including the report signature and signing-certificate
     * fields, each copied only when present so that unset fields stay unset.
     */
    public static Gateway.GatewayRaFetchVerificationReportResponse
    convertToGatewayRaFetchVerificationReportResponse(
        ServiceProvider.RaFetchVerificationReportResponse raFetchVerificationReportResponse) {
        Gateway.GatewayRaFetchVerificationReportResponse.Builder builder =
            Gateway.GatewayRaFetchVerificationReportResponse.newBuilder();

        if (raFetchVerificationReportResponse.hasHeader()) {
            builder.setHeader(raFetchVerificationReportResponse.getHeader());
        }
        if (raFetchVerificationReportResponse.hasReport()) {
            builder.setReport(raFetchVerificationReportResponse.getReport());
        }
        if (raFetchVerificationReportResponse.hasRequestId()) {
            builder.setRequestId(raFetchVerificationReportResponse.getRequestId());
        }
        if (raFetchVerificationReportResponse.hasXIasreportSignature()) {
            builder.setXIasreportSignature(raFetchVerificationReportResponse.getXIasreportSignature());
        }
        if (raFetchVerificationReportResponse.hasXIasreportSigningCertificate()) {
            builder.setXIasreportSigningCertificate(raFetchVerificationReportResponse.getXIasreportSigningCertificate());
        }

        return builder.build();
    }

    /**
     * Returns the query id handed out for an asynchronous query, with the header as sent by the
     * enclave. Unlike the synchronous query, no session-error rewrite is applied.
     */
    public static Gateway.GatewayAsyncBizQueryResponse convertToGatewayAsyncBizQueryResponse(
        EnclaveService.AsyncBizQueryResponse asyncBizQueryResponse) {
        Gateway.GatewayAsyncBizQueryResponse.Builder builder = Gateway.GatewayAsyncBizQueryResponse.newBuilder();

        if (asyncBizQueryResponse.hasHeader()) {
            builder.setHeader(asyncBizQueryResponse.getHeader());
        }
        if (asyncBizQueryResponse.hasQueryId()) {
            builder.setQueryId(asyncBizQueryResponse.getQueryId());
        }

        return builder.build();
    }

    /**
     * V2 form of the async-query reply; same two fields, same presence checks.
     */
    public static Gateway.GatewayAsyncBizQueryResponseV2 convertToGatewayAsyncBizQueryResponseV2(
        EnclaveService.AsyncBizQueryResponseV2 asyncBizQueryResponseV2) {
        Gateway.GatewayAsyncBizQueryResponseV2.Builder builder = Gateway.GatewayAsyncBizQueryResponseV2.newBuilder();

        if (asyncBizQueryResponseV2.hasHeader()) {
            builder.setHeader(asyncBizQueryResponseV2.getHeader());
        }
        if (asyncBizQueryResponseV2.hasQueryId()) {
            builder.setQueryId(asyncBizQueryResponseV2.getQueryId());
        }

        return builder.build();
    }

    /**
     * Copies all seven poll fields: header, readiness flag, progress, result, mac, plain result
     * and signature. Fields that the enclave left unset stay unset, so clients can tell a missing
     * progress value from a zero.
     */
    public static Gateway.GatewayPollAsyncBizQueryResultResponse convertToGatewayPollAsyncBizQueryResultResponse(
        EnclaveService.PollAsyncBizQueryResultResponse asyncBizQueryResultResponse) {
        Gateway.GatewayPollAsyncBizQueryResultResponse.Builder builder =
            Gateway.GatewayPollAsyncBizQueryResultResponse.newBuilder();

        if (asyncBizQueryResultResponse.hasHeader()) {
            builder.setHeader(asyncBizQueryResultResponse.getHeader());
        }
        if (asyncBizQueryResultResponse.hasResultReady()) {
            builder.setResultReady(asyncBizQueryResultResponse.getResultReady());
        }
        if (asyncBizQueryResultResponse.hasProgressBar()) {
            builder.setProgressBar(asyncBizQueryResultResponse.getProgressBar());
        }
        if (asyncBizQueryResultResponse.hasResultMsg()) {
            builder.setResultMsg(asyncBizQueryResultResponse.getResultMsg());
        }
        if (asyncBizQueryResultResponse.hasMac()) {
            builder.setMac(asyncBizQueryResultResponse.getMac());
        }
        if (asyncBizQueryResultResponse.hasPlainResultMsg()) {
            builder.setPlainResultMsg(asyncBizQueryResultResponse.getPlainResultMsg());
        }
        if (asyncBizQueryResultResponse.hasSignature()) {
            builder.setSignature(asyncBizQueryResultResponse.getSignature());
        }

        return builder.build();
    }

    /**
     * The finish reply carries only a header, copied when present.
     */
    public static Gateway.GatewayFinishAsyncBizQueryResponse convertToGatewayFinishAsyncBizQueryResponse(
        EnclaveService.FinishAsyncBizQueryResponse finishAsyncBizQueryResponse) {
        Gateway.GatewayFinishAsyncBizQueryResponse.Builder builder =
            Gateway.GatewayFinishAsyncBizQueryResponse.newBuilder();

        if (finishAsyncBizQueryResponse.hasHeader()) {
            builder.setHeader(finishAsyncBizQueryResponse.getHeader());
        }

        return builder.build();
    }

    /**
     * Builds the enclave request for the first attestation step. The request header is always
     * rebuilt from the caller's Header; no header is read from the gateway request. The session id
     * is supplied by the caller, not taken from the gateway message.
     */
    public static EnclaveService.RaFetchMsg1Request convertToRaFetchMsg1Request(
        Gateway.GatewayRaFetchMsg1Request gatewayRaFetchMsg1Request, String sessionId, Header header) {
        EnclaveService.RaFetchMsg1Request.Builder builder = EnclaveService.RaFetchMsg1Request.newBuilder();

        // The header is set before the optional fields, and it is set unconditionally, so every
        // downstream request carries one.
        builder.setHeader(HeaderBuilder.buildRequestHeader(header));

        if (gatewayRaFetchMsg1Request.hasTopicId()) {
            builder.setTopicId(gatewayRaFetchMsg1Request.getTopicId());
        }
        if (gatewayRaFetchMsg1Request.hasNonce()) {
            builder.setNonce(gatewayRaFetchMsg1Request.getNonce());
        }

        builder.setSessionId(sessionId);

        // The challenger is always typed as a business challenger. The source client id is added
        // only when the gateway request has one.
        Common.ChallengerInfo.Builder challengerBuilder = Common.ChallengerInfo.newBuilder();
        challengerBuilder.setChallengerType(Common.ChallengerInfo.ChallengerType.CHALLENGER_TYPE_BIZ);
        if (gatewayRaFetchMsg1Request.hasSourceBizClientId()) {
            challengerBuilder.setSourceBizClientId(gatewayRaFetchMsg1Request.getSourceBizClientId());
        }

        builder.setChallengerInfo(challengerBuilder.build());

        return builder.build();
    }

    /**
     * Second attestation exchange: forwards msg2 with the session id taken from the gateway
     * request itself, unlike the msg1 path where the caller supplies it.
     */
    public static EnclaveService.RaFetchMsg3Request convertToRaFetchMsg3Request(
        Gateway.GatewayRaFetchMsg3Request gatewayRaFetchMsg3Request, Header header) {
        EnclaveService.RaFetchMsg3Request.Builder builder = EnclaveService.RaFetchMsg3Request.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));
        if (gatewayRaFetchMsg3Request.hasTopicId()) {
            builder.setTopicId(gatewayRaFetchMsg3Request.getTopicId());
        }
        if (gatewayRaFetchMsg3Request.hasMsg2()) {
            builder.setMsg2(gatewayRaFetchMsg3Request.getMsg2());
        }
        if (gatewayRaFetchMsg3Request.hasSessionId()) {
            builder.setSessionId(gatewayRaFetchMsg3Request.getSessionId());
        }

        // Here the challenger info carries only the business type; no source client id is
        // forwarded on this step.
        Common.ChallengerInfo.Builder challengerBuilder = Common.ChallengerInfo.newBuilder();
        challengerBuilder.setChallengerType(Common.ChallengerInfo.ChallengerType.CHALLENGER_TYPE_BIZ);
        builder.setChallengerInfo(challengerBuilder.build());

        return builder.build();
    }

    /**
     * Builds a report request aimed at one cluster. The cluster id comes from the argument rather
     * than from the gateway request, and it is set unconditionally, so a null value throws.
     */
    public static EnclaveService.GetEnclaveReportRequest convertToGetEnclaveReportRequest(
        Gateway.GatewayGetEnclaveReportRequest gatewayGetEnclaveReportRequest, Header header,
        String enclaveNodeClusterId) {
        EnclaveService.GetEnclaveReportRequest.Builder builder =
            EnclaveService.GetEnclaveReportRequest.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));

        if (gatewayGetEnclaveReportRequest.hasTopicId()) {
            builder.setTopicId(gatewayGetEnclaveReportRequest.getTopicId());
        }
        builder.setClusterId(enclaveNodeClusterId);

        return builder.build();
    }

    /**
     * Builds the enclave business-query request from every set gateway field. It then attaches
     * optional values the caller resolved separately, where null means leave them out.
     */
    public static EnclaveService.RaBizQueryRequest convertToRaBizQueryRequest(
        Gateway.GatewayRaBizQueryRequest gatewayRaBizQueryRequest, Header header,
        Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo, Common.AsyncQueryInfo asyncQueryInfo) {
        EnclaveService.RaBizQueryRequest.Builder builder = EnclaveService.RaBizQueryRequest.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));
        if (gatewayRaBizQueryRequest.hasTopicId()) {
            builder.setTopicId(gatewayRaBizQueryRequest.getTopicId());
        }
        if (gatewayRaBizQueryRequest.hasSessionId()) {
            builder.setSessionId(gatewayRaBizQueryRequest.getSessionId());
        }
        if (gatewayRaBizQueryRequest.hasRequestMsg()) {
            builder.setRequestMsg(gatewayRaBizQueryRequest.getRequestMsg());
        }
        if (gatewayRaBizQueryRequest.hasMac()) {
            builder.setMac(gatewayRaBizQueryRequest.getMac());
        }
        if (gatewayRaBizQueryRequest.hasPlainMsg()) {
            builder.setPlainMsg(gatewayRaBizQueryRequest.getPlainMsg());
        }
        if (gatewayRaBizQueryRequest.hasClusterQueryModeInfo()) {
            builder.setClusterQueryModeInfo(gatewayRaBizQueryRequest.getClusterQueryModeInfo());
        }
        if (gatewayRaBizQueryRequest.hasQueryMode()) {
            builder.setQueryMode(gatewayRaBizQueryRequest.getQueryMode());
        }
        if (gatewayRaBizQueryRequest.hasBizRoutingType()) {
            builder.setBizRoutingType(gatewayRaBizQueryRequest.getBizRoutingType());
        }
        if (gatewayRaBizQueryRequest.hasSignature()) {
            builder.setSignature(gatewayRaBizQueryRequest.getSignature());
        }
        if (gatewayRaBizQueryRequest.hasScene()) {
            builder.setScene(gatewayRaBizQueryRequest.getScene());
        }
        // addEnclaveConfigMetaInfoList appends to a repeated field, so a request built here holds
        // at most one config meta entry.
        if (enclaveConfigMetaInfo != null) {
            builder.addEnclaveConfigMetaInfoList(enclaveConfigMetaInfo);
        }
        // A null asyncQueryInfo leaves the field unset, which is how a synchronous query is built
        // from the same method.
        if (asyncQueryInfo != null) {
            builder.setAsyncQueryInfo(asyncQueryInfo);
        }

        return builder.build();
    }

    /**
     * V2 business-query request: the topic, cluster id, routing type, multi-party entries and
     * signature are copied when set. Meta info and async info are attached under the same null
     * rules as the V1 method.
     */
    public static EnclaveService.RaBizQueryRequestV2 convertToRaBizQueryRequestV2(
        Gateway.GatewayRaBizQueryRequestV2 gatewayRaBizQueryRequestV2, Header header,
        Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo, Common.AsyncQueryInfo asyncQueryInfo) {
        EnclaveService.RaBizQueryRequestV2.Builder builder = EnclaveService.RaBizQueryRequestV2.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));
        if (gatewayRaBizQueryRequestV2.hasTopicId()) {
            builder.setTopicId(gatewayRaBizQueryRequestV2.getTopicId());
        }
        if (gatewayRaBizQueryRequestV2.hasClusterId()) {
            builder.setClusterId(gatewayRaBizQueryRequestV2.getClusterId());
        }
        if (gatewayRaBizQueryRequestV2.hasBizRoutingType()) {
            builder.setBizRoutingType(gatewayRaBizQueryRequestV2.getBizRoutingType());
        }
        if (enclaveConfigMetaInfo != null) {
            builder.addEnclaveConfigMetaInfoList(enclaveConfigMetaInfo);
        }
        if (asyncQueryInfo != null) {
            builder.setAsyncQueryInfo(asyncQueryInfo);
        }
        // Multi-party entries are copied as one message, without inspecting their contents.
        if (gatewayRaBizQueryRequestV2.hasMultiPartyEntries()) {
            builder.setMultiPartyEntries(gatewayRaBizQueryRequestV2.getMultiPartyEntries());
        }
        if (gatewayRaBizQueryRequestV2.hasSignature()) {
            builder.setSignature(gatewayRaBizQueryRequestV2.getSignature());
        }

        return builder.build();
    }

    /**
     * Forwards a session business key to the enclave, copying topic, session id and key only when
     * each is set in the gateway request.
     */
    public static EnclaveService.RaSetSessionBizKeyRequest convertToRaSetSessionBizKeyRequest(
        Gateway.GatewayRaSetSessionBizKeyRequest gatewayRaSetSessionBizKeyRequest, Header header) {
        EnclaveService.RaSetSessionBizKeyRequest.Builder builder = EnclaveService.RaSetSessionBizKeyRequest.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));

        if (gatewayRaSetSessionBizKeyRequest.hasTopicId()) {
            builder.setTopicId(gatewayRaSetSessionBizKeyRequest.getTopicId());
        }
        if (gatewayRaSetSessionBizKeyRequest.hasSessionId()) {
            builder.setSessionId(gatewayRaSetSessionBizKeyRequest.getSessionId());
        }
        if (gatewayRaSetSessionBizKeyRequest.hasSessionBizKey()) {
            builder.setSessionBizKey(gatewayRaSetSessionBizKeyRequest.getSessionBizKey());
        }

        return builder.build();
    }

    /**
     * Builds a signature-revocation-list request for the service provider. The caller id is
     * supplied by the caller and always set, so null throws; the group id and the
     * develop-certificate flag are forwarded only when present.
     */
    public static ServiceProvider.RaFetchSigRlRequest convertToRaFetchSigRlRequest(
        Gateway.GatewayRaFetchSigRlRequest gatewayRaFetchSigRlRequest, String callerId, Header header) {
        ServiceProvider.RaFetchSigRlRequest.Builder builder = ServiceProvider.RaFetchSigRlRequest.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));

        if (gatewayRaFetchSigRlRequest.hasGid()) {
            builder.setGid(gatewayRaFetchSigRlRequest.getGid());
        }

        builder.setCallerId(callerId);

        // The has-check keeps an absent flag absent instead of sending an explicit false.
        if (gatewayRaFetchSigRlRequest.hasUseDevelopCertificate()) {
            builder.setUseDevelopCertificate(gatewayRaFetchSigRlRequest.getUseDevelopCertificate());
        }

        return builder.build();
    }

    /**
     * Builds the verification-report request from the quote, PSE manifest and nonce, when each is
     * set, plus the caller-supplied caller id.
     */
    public static ServiceProvider.RaFetchVerificationReportRequest
    convertToRaFetchVerificationReportRequest(
        Gateway.GatewayRaFetchVerificationReportRequest gatewayRaFetchVerificationReportRequest,
        String callerId, Header header) {
        ServiceProvider.RaFetchVerificationReportRequest.Builder builder =
            ServiceProvider.RaFetchVerificationReportRequest.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));

        if (gatewayRaFetchVerificationReportRequest.hasIsvEnclaveQuote()) {
            builder.setIsvEnclaveQuote(gatewayRaFetchVerificationReportRequest.getIsvEnclaveQuote());
        }
        if (gatewayRaFetchVerificationReportRequest.hasPseManifest()) {
            builder.setPseManifest(gatewayRaFetchVerificationReportRequest.getPseManifest());
        }
        if (gatewayRaFetchVerificationReportRequest.hasNonce()) {
            builder.setNonce(gatewayRaFetchVerificationReportRequest.getNonce());
        }

        builder.setCallerId(callerId);

        if (gatewayRaFetchVerificationReportRequest.hasUseDevelopCertificate()) {
            builder.setUseDevelopCertificate(gatewayRaFetchVerificationReportRequest.getUseDevelopCertificate());
        }

        return builder.build();
    }

    /**
     * Poll request: the topic, session, cluster and query id are copied when set, and the header
     * is always rebuilt from the caller's Header.
     */
    public static EnclaveService.PollAsyncBizQueryResultRequest convertToPollAsyncBizQueryResultRequest(
        Gateway.GatewayPollAsyncBizQueryResultRequest gatewayPollAsyncBizQueryResultRequest, Header header) {
        EnclaveService.PollAsyncBizQueryResultRequest.Builder builder =
            EnclaveService.PollAsyncBizQueryResultRequest.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));

        if (gatewayPollAsyncBizQueryResultRequest.hasTopicId()) {
            builder.setTopicId(gatewayPollAsyncBizQueryResultRequest.getTopicId());
        }
        if (gatewayPollAsyncBizQueryResultRequest.hasSessionId()) {
            builder.setSessionId(gatewayPollAsyncBizQueryResultRequest.getSessionId());
        }
        if (gatewayPollAsyncBizQueryResultRequest.hasClusterId()) {
            builder.setClusterId(gatewayPollAsyncBizQueryResultRequest.getClusterId());
        }
        if (gatewayPollAsyncBizQueryResultRequest.hasQueryId()) {
            builder.setQueryId(gatewayPollAsyncBizQueryResultRequest.getQueryId());
        }

        return builder.build();
    }

    /**
     * Finish request for an async query, built with the same four optional ids and header rule as
     * the poll request.
     */
    public static EnclaveService.FinishAsyncBizQueryRequest convertToFinishAsyncBizQueryRequest(
        Gateway.GatewayFinishAsyncBizQueryRequest gatewayFinishAsyncBizQueryRequest, Header header) {
        EnclaveService.FinishAsyncBizQueryRequest.Builder builder =
            EnclaveService.FinishAsyncBizQueryRequest.newBuilder();

        builder.setHeader(HeaderBuilder.buildRequestHeader(header));

        if (gatewayFinishAsyncBizQueryRequest.hasTopicId()) {
            builder.setTopicId(gatewayFinishAsyncBizQueryRequest.getTopicId());
        }
        if (gatewayFinishAsyncBizQueryRequest.hasSessionId()) {
            builder.setSessionId(gatewayFinishAsyncBizQueryRequest.getSessionId());
        }
        if (gatewayFinishAsyncBizQueryRequest.hasClusterId()) {
            builder.setClusterId(gatewayFinishAsyncBizQueryRequest.getClusterId());
        }
        if (gatewayFinishAsyncBizQueryRequest.hasQueryId()) {
            builder.setQueryId(gatewayFinishAsyncBizQueryRequest.getQueryId());
        }

        return builder.build();
    }

    /**
     * Rewrites only an enclave UNKNOWN_SESSION error code to EXPIRED_SESSION and returns any other
     * header unchanged, as the same instance.
     */
    public static Common.ResponseHeader dealResponseHeader(Common.ResponseHeader responseHeaderFromEs) {
        // The hasErrorCode check comes first, so an unset code, which reads as the enum's default
        // value, is never rewritten.
        if (responseHeaderFromEs.hasErrorCode()
            && responseHeaderFromEs.getErrorCode() == Common.ErrorCode.UNKNOWN_SESSION) {
            // toBuilder keeps every other header field, such as the success flag, and replaces
            // only the error code.
            Common.ResponseHeader.Builder builder = responseHeaderFromEs.toBuilder();
            builder.setErrorCode(Common.ErrorCode.EXPIRED_SESSION);
            return builder.build();
        } else {
            return responseHeaderFromEs;
        }
    }
}
