/*
 * Drives the client side of business queries against a gateway: each operation is split into a
 * builder that turns a client request object into a gateway protobuf, a call that sends it through
 * GatewayTrService, and a parser that turns the reply into a client response. Every call method
 * throws UnexpectException on a null reply and passes the reply header to ResponseHeader.validate,
 * so the parsers are handed replies that got past that check. The synchronous path is
 * buildGatewayRequestV2, raQueryV2, then parseBizQueryResponseV2; the asynchronous path starts
 * work with raAsyncQueryV2 or createAsyncTask, then polls and finishes it by query id. All methods
 * are static and keep no state between calls.
 */
package com.alipay.oasis.client.challenger.step;

import com.alipay.api.internal.util.StringUtils;
import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.client.challenger.crypto.SgxCrypto;
import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.exception.ArgumentsException;
import com.alipay.oasis.client.challenger.exception.UnexpectException;
import com.alipay.oasis.client.challenger.step.header.ReqHeader;
import com.alipay.oasis.client.challenger.step.header.ResponseHeader;
import com.alipay.oasis.client.challenger.step.request.BizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.CreateAsyncTaskRequest;
import com.alipay.oasis.client.challenger.step.request.FinishAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.PollAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.response.AsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.BizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.FinishAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.PollAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.util.Assert;
import com.alipay.oasis.client.challenger.util.PbUtil;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.Common.MultiPartyEntry.Entry;
import com.alipay.oasis.proto.Common.RequestHeader;
import com.alipay.oasis.proto.gateway.Gateway.GatewayAsyncBizQueryResponseV2;
import com.alipay.oasis.proto.gateway.Gateway.GatewayCreateAsyncTaskRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayCreateAsyncTaskResponse;
import com.alipay.oasis.proto.gateway.Gateway.GatewayFinishAsyncBizQueryRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayFinishAsyncBizQueryResponse;
import com.alipay.oasis.proto.gateway.Gateway.GatewayPollAsyncBizQueryResultRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayPollAsyncBizQueryResultResponse;
import com.alipay.oasis.proto.gateway.Gateway.GatewayRaBizQueryRequestV2;
import com.alipay.oasis.proto.gateway.Gateway.GatewayRaBizQueryResponseV2;
import com.alipay.oasis.proto.gateway.Gateway.TaskInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BizQuery {

    private static final Log LOGGER = LogFactory.getLog(BizQuery.class);

    /**
     * build bizRequest with topic id
     * @param bizQueryRequest
     * @param requestHeader
     * @param topicId
     * @param tunnel
     * @param queryEncryptionKey
     * @return
     */
    public static GatewayRaBizQueryRequestV2 buildGatewayRequestV2(
        BizQueryRequest bizQueryRequest,
        RequestHeader requestHeader,
        String topicId,
        Tunnel tunnel,
        AesGcm128BitKey queryEncryptionKey) {
        // Request fields are filled in a fixed order: header, topic, optional routing fields,
        // copied multi-party entries, then the caller's own party entry.
        GatewayRaBizQueryRequestV2.Builder builder = GatewayRaBizQueryRequestV2.newBuilder();

        // A null header is replaced by a freshly built default, so callers may pass null here and
        // in the other request builders of this class.
        if (requestHeader == null) {
            requestHeader = ReqHeader.buildRequestHeader();
        }
        builder.setHeader(requestHeader);

        // The topic id is checked here, unlike the async task, poll and finish builders, which set
        // the topic id without any check.
        Assert.notEmpty(topicId, "topicId should Not Null");
        builder.setTopicId(topicId);

        // Cluster id and routing type are copied only when non-empty, so an empty string leaves
        // the field unset instead of sending an empty value, and a null never reaches the protobuf
        // setter, which rejects null.
        if (!StringUtils.isEmpty(bizQueryRequest.getClusterId())) {
            builder.setClusterId(bizQueryRequest.getClusterId());
        }

        if (!StringUtils.isEmpty(bizQueryRequest.getBizRoutingType())) {
            builder.setBizRoutingType(bizQueryRequest.getBizRoutingType());
        }

        // Scene and multi-party entries are objects, so only null is filtered out; a given
        // multi-party entries value is copied in as a whole.
        if (bizQueryRequest.getScene() != null) {
            builder.setScene(bizQueryRequest.getScene());
        }

        if (bizQueryRequest.getMultiPartyEntry() != null) {
            builder.setMultiPartyEntries(bizQueryRequest.getMultiPartyEntry());
        }

        // The caller's own party entry is appended after any copied entries;
        // getMultiPartyEntriesBuilder creates an empty entries message when none was set, so the
        // append works with or without copied entries.
        Common.MultiPartyEntry.Entry partyEntry = buildPartyEntry(bizQueryRequest, tunnel, queryEncryptionKey);
        if (partyEntry != null) {
            builder.getMultiPartyEntriesBuilder().addEntryList(partyEntry);
        }

        return builder.build();
    }

    /**
     * invoke v2 bizRequest
     * @param gatewayTrService
     * @param gatewayRequest
     * @return
     */
    public static GatewayRaBizQueryResponseV2 raQueryV2(GatewayTrService gatewayTrService, GatewayRaBizQueryRequestV2 gatewayRequest) {
        // A null reply and a header that fails ResponseHeader.validate both end the call with an
        // exception, so the returned response has passed that check.
        GatewayRaBizQueryResponseV2 gatewayResponseV2 = gatewayTrService.raBizQueryV2(gatewayRequest);

        if (gatewayResponseV2 == null) {
            throw new UnexpectException("raBizQueryV2 return null response");
        }

        ResponseHeader.validate(gatewayResponseV2.getHeader(), "raBizQueryV2 Failed");

        return gatewayResponseV2;
    }

    /**
     * parse bizQueryResponse
     * @param gatewayResponseV2
     * @param encryptionKey
     * @return
     */
    public static BizQueryResponse parseBizQueryResponseV2(GatewayRaBizQueryResponseV2 gatewayResponseV2, AesGcm128BitKey encryptionKey) {
        BizQueryResponse bizQueryResponse = new BizQueryResponse();

        // The plain result is set only when the field is present and holds at least one byte, and
        // it is decoded as UTF-8.
        if (gatewayResponseV2.hasPlainResultMsg() && !gatewayResponseV2.getPlainResultMsg().isEmpty()) {
            bizQueryResponse.setPlainResult(gatewayResponseV2.getPlainResultMsg().toStringUtf8());
        }

        // The encrypted result is decrypted only when a key is supplied; with a null key the
        // cipher text is ignored and the encrypted result stays unset. Both results can be set on
        // the same response.
        if (gatewayResponseV2.hasResultMsg() && encryptionKey != null) {
            String result = SgxCrypto.aesDecrypt(encryptionKey, gatewayResponseV2.getResultMsg());
            bizQueryResponse.setEncryptedResult(result);
        }

        return bizQueryResponse;
    }





    /**
     * invoke v2 AsyncBizRequest
     * @param gatewayTrService
     * @param gatewayRequest
     * @return
     */
    public static GatewayAsyncBizQueryResponseV2 raAsyncQueryV2(GatewayTrService gatewayTrService, GatewayRaBizQueryRequestV2 gatewayRequest) {
        // Same checks as raQueryV2, but the reply is read only for its query id, by
        // parseAsyncBizQueryResponseV2.
        GatewayAsyncBizQueryResponseV2 gatewayResponseV2 = gatewayTrService.asyncRaBizQueryV2(gatewayRequest);

        if (gatewayResponseV2 == null) {
            throw new UnexpectException("raAsyncBizQueryV2 return null response");
        }

        ResponseHeader.validate(gatewayResponseV2.getHeader(), "raAsyncBizQueryV2 Failed");

        return gatewayResponseV2;
    }

    /**
     * parse v2 AsyncBizQueryResponse
     * @param gatewayResponseV2
     * @return
     */
    public static AsyncBizQueryResponse parseAsyncBizQueryResponseV2(GatewayAsyncBizQueryResponseV2 gatewayResponseV2) {
        AsyncBizQueryResponse asyncBizQueryResponse = new AsyncBizQueryResponse();

        // An empty query id is treated as a failed reply, since the poll and finish builders
        // refuse an empty query id later.
        if (StringUtils.isEmpty(gatewayResponseV2.getQueryId())) {
            throw new UnexpectException("asyncBizQueryResponse queryId is empty");
        }
        asyncBizQueryResponse.setQueryId(gatewayResponseV2.getQueryId());

        return asyncBizQueryResponse;
    }



    /***********************************
     * New Biz API                     *
     ***********************************/
    public static GatewayCreateAsyncTaskRequest buildGatewayCreateAsyncTaskRequest(
            CreateAsyncTaskRequest createAsyncTaskRequest,
            RequestHeader requestHeader,
            String topicId
    ) {
        if (requestHeader == null) {
            requestHeader = ReqHeader.buildRequestHeader();
        }

        // Only task config and task type are copied from the client request into TaskInfo, and the
        // topic id is set without any emptiness check.
        return GatewayCreateAsyncTaskRequest.newBuilder()
                .setHeader(requestHeader)
                .setTopicId(topicId)
                .setTaskInfo(TaskInfo.newBuilder()
                        .setTaskConfig(createAsyncTaskRequest.getTaskConfig())
                        .setTaskType(createAsyncTaskRequest.getTaskType())
                        .build())
                .build();
    }

    public static GatewayCreateAsyncTaskResponse createAsyncTask(
            GatewayTrService gatewayTrService,
            GatewayCreateAsyncTaskRequest createAsyncTaskRequest
    ) {
        // A null reply or a failed header ends the call with an exception.
        GatewayCreateAsyncTaskResponse response = gatewayTrService.createAsyncTask(createAsyncTaskRequest);

        if (response == null) {
            throw new UnexpectException("createAsyncTask return null response");
        }

        ResponseHeader.validate(response.getHeader(), "createAsyncTask Failed");

        return response;
    }

    public static AsyncBizQueryResponse parseCreateAsyncTaskResponse(GatewayCreateAsyncTaskResponse gatewayCreateAsyncTaskResponse) {
        AsyncBizQueryResponse asyncBizQueryResponse = new AsyncBizQueryResponse();

        // An empty task id is rejected as a failed reply; the id is returned through the same
        // query id field that the async query path fills, so both ways of starting work hand
        // callers a query id.
        if (StringUtils.isEmpty(gatewayCreateAsyncTaskResponse.getTaskId())) {
            throw new UnexpectException("createAsyncTaskResponse taskId is empty");
        }

        asyncBizQueryResponse.setQueryId(gatewayCreateAsyncTaskResponse.getTaskId());   // Use QueryId in AsyncBizQueryResponse
        return asyncBizQueryResponse;
    }

    /***********************************
     * Poll Async Biz Query Result     *
     ***********************************/
    public static GatewayPollAsyncBizQueryResultRequest buildGatewayPollAsyncRequest(
            PollAsyncBizQueryRequest pollAsyncBizQueryRequest,
            RequestHeader requestHeader,
            String topicId) {
        // An empty query id is rejected with ArgumentsException before a header is built or
        // anything is sent.
        if(StringUtils.isEmpty(pollAsyncBizQueryRequest.getQueryId())) {
            throw new ArgumentsException("QueryId should not be empty");
        }

        if (requestHeader == null) {
            requestHeader = ReqHeader.buildRequestHeader();
        }

        return GatewayPollAsyncBizQueryResultRequest.newBuilder()
                .setHeader(requestHeader)
                .setTopicId(topicId)
                .setQueryId(pollAsyncBizQueryRequest.getQueryId())
                .build();
    }

    public static GatewayPollAsyncBizQueryResultResponse pollAsyncBizQuery(
            GatewayTrService gatewayTrService,
            GatewayPollAsyncBizQueryResultRequest pollAsyncBizQueryRequest) {
        // As with the other calls, a null reply or a failed header becomes an exception.
        GatewayPollAsyncBizQueryResultResponse gatewayPollResponse =
                gatewayTrService.pollAsyncBizQueryResult(pollAsyncBizQueryRequest);

        if (gatewayPollResponse == null) {
            throw new UnexpectException("PollAsyncBizQueryResult return null response");
        }

        ResponseHeader.validate(gatewayPollResponse.getHeader(), "PollAsyncBizQueryResult Failed");

        return gatewayPollResponse;
    }

    public static PollAsyncBizQueryResponse parsePollAsyncBizQueryResponse(
            GatewayPollAsyncBizQueryResultResponse gatewayPollResponse,
            AesGcm128BitKey queryEncryptionKey) {
        // A progress value of 100 means the query has finished.
        final int finishProgressBar = 100;

        PollAsyncBizQueryResponse pollAsyncBizQueryResponse = new PollAsyncBizQueryResponse();
        pollAsyncBizQueryResponse.setProgressBar(gatewayPollResponse.getProgressBar());
        pollAsyncBizQueryResponse.setResultReady(gatewayPollResponse.getResultReady());

        // The ready flag and progress must agree: ready with progress 100 fills in the results,
        // not ready with any other progress (for example 40) only logs and returns the progress,
        // and any mix such as ready at 80 or not ready at 100 throws.
        if (pollAsyncBizQueryResponse.getResultReady() && pollAsyncBizQueryResponse.getProgressBar() == finishProgressBar) {
            // The plain result is set whenever the query has finished, even when the field is
            // empty, in which case it becomes an empty string.
            pollAsyncBizQueryResponse.setPlainResult(gatewayPollResponse.getPlainResultMsg().toStringUtf8());
            // Decryption needs cipher text, MAC and key all present; the poll reply carries cipher
            // text and MAC as separate fields, so they are wrapped into an AesEncryptedDataEntry
            // before calling SgxCrypto.aesDecrypt.
            if (!gatewayPollResponse.getResultMsg().isEmpty() && !gatewayPollResponse.getMac().isEmpty() && queryEncryptionKey != null) {
                String result = SgxCrypto.aesDecrypt(queryEncryptionKey, Common.AesEncryptedDataEntry.newBuilder()
                        .setEncryptedData(gatewayPollResponse.getResultMsg())
                        .setEncryptedDataCmac(gatewayPollResponse.getMac())
                        .build());
                pollAsyncBizQueryResponse.setEncryptedResult(result);
            }
        } else if (!pollAsyncBizQueryResponse.getResultReady() && pollAsyncBizQueryResponse.getProgressBar() != finishProgressBar) {
            LOGGER.info("AsyncBizQueryResult is not ready");
        } else {
            throw new UnexpectException(String.format("PollAsyncBizQueryResult Failed: ResultReady [%b] and ProgressBar [%d] not match", pollAsyncBizQueryResponse.getResultReady(), pollAsyncBizQueryResponse.getProgressBar()));
        }

        return pollAsyncBizQueryResponse;
    }

    /***********************************
     * Finish Async Biz Query   Result *
     ***********************************/
    public static GatewayFinishAsyncBizQueryRequest buildGatewayFinishAsyncBizQueryRequest(
            FinishAsyncBizQueryRequest finishAsyncBizQueryRequest,
            RequestHeader requestHeader,
            String topicId) {
        // Same query id rule as the poll builder: an empty id is rejected before anything is sent.
        if(StringUtils.isEmpty(finishAsyncBizQueryRequest.getQueryId())) {
            throw new ArgumentsException("QueryId should not be empty");
        }

        if (requestHeader == null) {
            requestHeader = ReqHeader.buildRequestHeader();
        }

        return GatewayFinishAsyncBizQueryRequest.newBuilder()
                .setHeader(requestHeader)
                .setTopicId(topicId)
                .setQueryId(finishAsyncBizQueryRequest.getQueryId())
                .build();
    }

    public static GatewayFinishAsyncBizQueryResponse finishAsyncBizQuery(
                       GatewayTrService gatewayTrService,
                       GatewayFinishAsyncBizQueryRequest gatewayFinishAsyncBizQueryRequest) {
        // A null reply or a failed header becomes an exception, so a returned response means the
        // reply passed ResponseHeader.validate.
        GatewayFinishAsyncBizQueryResponse gatewayFinishAsyncBizQueryResponse =
                gatewayTrService.finishAsyncBizQuery(gatewayFinishAsyncBizQueryRequest);

        if (gatewayFinishAsyncBizQueryResponse == null) {
            throw new UnexpectException("FinishAsyncBizQueryResult return null response");
        }

        ResponseHeader.validate(gatewayFinishAsyncBizQueryResponse.getHeader(), "FinishAsyncBizQueryResult Failed");

        return gatewayFinishAsyncBizQueryResponse;
    }

    public static FinishAsyncBizQueryResponse parseFinishAsyncBizQueryResponse(
                      GatewayFinishAsyncBizQueryResponse gatewayFinishAsyncBizQueryResponse) {
        // The reply's content is not read: success is set for any reply passed in, and failure is
        // signalled only by the exceptions thrown in finishAsyncBizQuery.
        FinishAsyncBizQueryResponse finishAsyncBizQueryResponse = new FinishAsyncBizQueryResponse();
        finishAsyncBizQueryResponse.setFinishSuccess(true);
        return finishAsyncBizQueryResponse;
    }

    /*****************************
     * Inner Support Methods     *
     *****************************/
    private static Entry buildPartyEntry(BizQueryRequest bizQueryRequest, Tunnel tunnel, AesGcm128BitKey encryptionKey) {
        // The party data is encrypted when the request asks for it, which needs both the tunnel and
        // the key; without them the request is refused rather than sent unencrypted.
        if (bizQueryRequest.isPartyDataEncrypt() && (tunnel == null || encryptionKey == null)) {
            throw new ArgumentsException("Party data encryption needs a tunnel and an encryption key");
        }
        // Encrypted entries also take the encryption style, tunnel and key; plain entries take
        // only the party name and data, and any tunnel or key given is ignored.
        if (bizQueryRequest.isPartyDataEncrypt()) {
            return PbUtil.buildPartyEntry(bizQueryRequest.getPartyName(), bizQueryRequest.getPartyData(), bizQueryRequest.getPartyDataEncryptionStyle(), tunnel, encryptionKey);
        } else {
            return PbUtil.buildPartyEntry(bizQueryRequest.getPartyName(), bizQueryRequest.getPartyData());
        }
    }
}
