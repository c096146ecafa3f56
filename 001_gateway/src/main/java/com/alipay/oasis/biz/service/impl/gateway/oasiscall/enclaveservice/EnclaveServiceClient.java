/*
 * Sends gateway requests to an enclave node over HTTP and turns the replies back into gateway
 * protobuf messages. Each public method converts the gateway request with ProtoConverter, posts it
 * through sendHttpRequest, and decodes the reply with dealEnclaveServiceResponse, or with
 * dealRaFetchMsg1Response for msg1, which also needs the session id. Every call posts to the same
 * fixed URL built from the host. The operation is picked by the path written at the start of the
 * body, followed by topic, node id and the serialized message. A non-200 status or an I/O failure
 * surfaces as OasisHttpCallException, and the class keeps no state between calls.
 */
package com.alipay.oasis.biz.service.impl.gateway.oasiscall.enclaveservice;

import com.alipay.oasis.biz.service.impl.gateway.ProtoConverter;
import com.alipay.oasis.biz.service.impl.gateway.oasiscall.OasisHttpCallException;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.enclave_service.EnclaveService;
import com.alipay.oasis.proto.gateway.Gateway;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * 发送http请求给enclave节点
 **/
public class EnclaveServiceClient {

    /**
     * Separator between the text fields of the body prefix; the fields are joined as they are,
     * with no escaping.
     */
    private static final String DELIMITER = "::";
    /**
     * Marker written as the last prefix field, right before the protobuf bytes.
     */
    private static final String PB = "pb";
    private static final String HTTP_PREFIX = "http://";
    /**
     * Fixed URL tail shared by every endpoint, since the operation path travels in the body
     * instead.
     */
    private static final String HTTP_SUFFIX = "/juneng/api/";

    /**
     * 调用enclave的/fetch_ra_msg1接口
     */
    public static Gateway.GatewayRaFetchMsg1Response raFetchMsg1(EnclaveParam enclaveParam,
                                                                 String sessionId,
                                                                 Gateway.GatewayRaFetchMsg1Request gatewayRaFetchMsg1Request,
                                                                 Header header)
            throws OasisHttpCallException, InvalidProtocolBufferException {

        // The session id goes into the request conversion here and into the response conversion
        // below, which is why msg1 has its own response handler.
        EnclaveService.RaFetchMsg1Request enclaveRaFetchMsg1Request = ProtoConverter.convertToRaFetchMsg1Request(gatewayRaFetchMsg1Request,
                sessionId, header);

        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(),
                enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_RA_MSG1, enclaveRaFetchMsg1Request);

        // Uses dealRaFetchMsg1Response rather than the generic dispatcher, because the gateway
        // msg1 response is built with the session id and the dispatcher takes only a class.
        return dealRaFetchMsg1Response(enclaveServiceResponse, sessionId);
    }

    /**
     * 处理fetch_ra_msg3请求
     */
    public static Gateway.GatewayRaFetchMsg3Response raFetchMsg3(EnclaveParam enclaveParam,
                                                                 Gateway.GatewayRaFetchMsg3Request gatewayRaFetchMsg3Request,
                                                                 Header header)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {

        EnclaveService.RaFetchMsg3Request enclaveRaFetchMsg3Request =
                ProtoConverter.convertToRaFetchMsg3Request(gatewayRaFetchMsg3Request, header);

        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(), enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_RA_MSG3, enclaveRaFetchMsg3Request);

        // Passing the gateway msg3 response class selects the branch that parses an enclave
        // RaFetchMsg3Response and converts it, so this cast holds.
        return (Gateway.GatewayRaFetchMsg3Response)
                dealEnclaveServiceResponse(enclaveServiceResponse, Gateway.GatewayRaFetchMsg3Response.class);
    }

    /**
     * Queries each node in list order, one blocking request after another, and merges the raw
     * enclave reports into one gateway response keyed by cluster id. A failure on any node throws
     * and drops the reports already collected. An empty list sends nothing and converts an empty
     * map.
     */
    public static Gateway.GatewayGetEnclaveReportResponse getEnclaveReport(List<EnclaveParamWithClusterId>
                                                                                   enclaveParamWithClusterIdList,
                                                                           Gateway.GatewayGetEnclaveReportRequest gatewayGetEnclaveReportRequest,
                                                                           Header header)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {

        // Sized to the list. Two entries with the same cluster id leave only the later node's
        // report in the map.
        Map<String, EnclaveService.GetEnclaveReportResponse> enclaveReportMap = new HashMap<>(enclaveParamWithClusterIdList.size());

        for (EnclaveParamWithClusterId enclaveParamWithClusterId : enclaveParamWithClusterIdList) {
            // The cluster id is put into each per-node request as well as being the map key below.
            EnclaveService.GetEnclaveReportRequest enclaveGetEnclaveReportRequest =
                    ProtoConverter.convertToGetEnclaveReportRequest(gatewayGetEnclaveReportRequest, header,
                            enclaveParamWithClusterId.getEnclaveNodeClusterId());

            EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParamWithClusterId.getHost(),
                    enclaveParamWithClusterId.getTopic(), enclaveParamWithClusterId.getEnclaveNodeId(),
                    EnclaveRequestPath.ENCLAVE_PATH_GET_ENCLAVE_REPORT, enclaveGetEnclaveReportRequest);

            // This class selects the branch that returns the parsed enclave message without
            // converting it, so all per-cluster results can be merged before conversion.
            EnclaveService.GetEnclaveReportResponse enclaveGetEnclaveReportResponse = (EnclaveService.GetEnclaveReportResponse)
                    dealEnclaveServiceResponse(enclaveServiceResponse, EnclaveService.GetEnclaveReportResponse.class);

            enclaveReportMap.put(enclaveParamWithClusterId.getEnclaveNodeClusterId(), enclaveGetEnclaveReportResponse);
        }

        // ProtoConverter turns the cluster-id-to-report map into the single gateway response.
        return ProtoConverter.convertToGatewayGetEnclaveReportResponse(enclaveReportMap);
    }

    /**
     * Synchronous query. The async info argument is null here, while asyncRaBizQuery sends the
     * same request type with real async info to /async_query.
     */
    public static Gateway.GatewayRaBizQueryResponse raBizQuery(EnclaveParam enclaveParam,
                                                               Gateway.GatewayRaBizQueryRequest gatewayRaBizQueryRequest,
                                                               Header header,
                                                               Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {

        EnclaveService.RaBizQueryRequest enclaveRaBizQueryRequest =
                ProtoConverter.convertToRaBizQueryRequest(gatewayRaBizQueryRequest, header,
                        enclaveConfigMetaInfo, null);

        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(), enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_QUERY, enclaveRaBizQueryRequest);

        return (Gateway.GatewayRaBizQueryResponse) dealEnclaveServiceResponse(enclaveServiceResponse,
                Gateway.GatewayRaBizQueryResponse.class);
    }

    /**
     * V2 counterpart of raBizQuery, using the V2 request and response types and the /query_v2
     * path, again with null async info.
     */
    public static Gateway.GatewayRaBizQueryResponseV2 raBizQueryV2(EnclaveParam enclaveParam,
                                                                   Gateway.GatewayRaBizQueryRequestV2 gatewayRaBizQueryRequestV2,
                                                                   Header header,
                                                                   Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {

        EnclaveService.RaBizQueryRequestV2 enclaveRaBizQueryRequestV2 =
                ProtoConverter.convertToRaBizQueryRequestV2(gatewayRaBizQueryRequestV2, header,
                        enclaveConfigMetaInfo, null);

        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(), enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_QUERY_V2,
                enclaveRaBizQueryRequestV2);

        return (Gateway.GatewayRaBizQueryResponseV2) dealEnclaveServiceResponse(enclaveServiceResponse,
                Gateway.GatewayRaBizQueryResponseV2.class);
    }

    public static Gateway.GatewayRaSetSessionBizKeyResponse raSetSessionBizKey(EnclaveParam enclaveParam,
                                                                               Gateway.GatewayRaSetSessionBizKeyRequest gatewayRaSetSessionBizKeyRequest,
                                                                               Header header)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {

        EnclaveService.RaSetSessionBizKeyRequest enclaveRaSetSessionBizKeyRequest =
                ProtoConverter.convertToRaSetSessionBizKeyRequest(gatewayRaSetSessionBizKeyRequest, header);

        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(), enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_SET_SESSION_BIZ_KEY,
                enclaveRaSetSessionBizKeyRequest);

        // The enclave replies with a VoidResponse, so that class is passed. It selects the branch
        // that keeps only the reply header and wraps it in a GatewayRaSetSessionBizKeyResponse,
        // which is what makes this cast hold.
        return (Gateway.GatewayRaSetSessionBizKeyResponse) dealEnclaveServiceResponse(enclaveServiceResponse,
                Common.VoidResponse.class);
    }

    /**
     * Same conversion as raBizQuery, but asyncQueryInfo is forwarded and the reply is decoded as
     * an AsyncBizQueryResponse.
     */
    public static Gateway.GatewayAsyncBizQueryResponse asyncRaBizQuery(EnclaveParam enclaveParam,
                                                                       Gateway.GatewayRaBizQueryRequest gatewayRaBizQueryRequest,
                                                                       Header header,
                                                                       Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo,
                                                                       Common.AsyncQueryInfo asyncQueryInfo)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {

        EnclaveService.RaBizQueryRequest enclaveRaBizQueryRequest =
                ProtoConverter.convertToRaBizQueryRequest(gatewayRaBizQueryRequest, header,
                        enclaveConfigMetaInfo, asyncQueryInfo);

        // Reuses the RaBizQueryRequest type from raBizQuery, so the /async_query path and the
        // forwarded async info are what tell the two calls apart here.
        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(), enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_ASYNC_QUERY,
                enclaveRaBizQueryRequest);

        return (Gateway.GatewayAsyncBizQueryResponse) dealEnclaveServiceResponse(enclaveServiceResponse,
                Gateway.GatewayAsyncBizQueryResponse.class);
    }

    /**
     * The throws clause names only InvalidProtocolBufferException, yet OasisHttpCallException and
     * UnexpectException raised by the helpers still propagate to the caller.
     */
    public static Gateway.GatewayAsyncBizQueryResponseV2 asyncRaBizQueryV2(EnclaveParam enclaveParam,
                                                                           Gateway.GatewayRaBizQueryRequestV2 gatewayRaBizQueryRequestV2,
                                                                           Header header,
                                                                           Common.EnclaveConfigMetaInfo enclaveConfigMetaInfo,
                                                                           Common.AsyncQueryInfo asyncQueryInfo)
            throws InvalidProtocolBufferException {

        EnclaveService.RaBizQueryRequestV2 enclaveRaBizQueryRequestV2 = ProtoConverter
                .convertToRaBizQueryRequestV2(gatewayRaBizQueryRequestV2, header, enclaveConfigMetaInfo,
                        asyncQueryInfo);

        // /async_query_v2 pairs with the V2 request here and with the AsyncBizQueryResponseV2
        // decoder below.
        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(), enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_ASYNC_QUERY_V2,
                enclaveRaBizQueryRequestV2);

        return (Gateway.GatewayAsyncBizQueryResponseV2) dealEnclaveServiceResponse(enclaveServiceResponse,
                Gateway.GatewayAsyncBizQueryResponseV2.class);
    }

    public static Gateway.GatewayPollAsyncBizQueryResultResponse pollAsyncBizQueryResult(EnclaveParam enclaveParam,
                                                                                         Gateway.GatewayPollAsyncBizQueryResultRequest gatewayPollAsyncBizQueryResultRequest,
                                                                                         Header header)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {

        EnclaveService.PollAsyncBizQueryResultRequest enclavePollAsyncBizQueryResultRequest =
                ProtoConverter.convertToPollAsyncBizQueryResultRequest(gatewayPollAsyncBizQueryResultRequest, header);

        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(), enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_POLL_ASYNC_QUERY_RESULT,
                enclavePollAsyncBizQueryResultRequest);

        // Each call sends exactly one request and returns its decoded reply; any repeated polling
        // is up to the caller.
        return (Gateway.GatewayPollAsyncBizQueryResultResponse) dealEnclaveServiceResponse(enclaveServiceResponse,
                Gateway.GatewayPollAsyncBizQueryResultResponse.class);
    }

    public static Gateway.GatewayFinishAsyncBizQueryResponse finishAsyncBizQuery(EnclaveParam enclaveParam,
                                                                                 Gateway.GatewayFinishAsyncBizQueryRequest gatewayFinishAsyncBizQueryRequest,
                                                                                 Header header)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {

        EnclaveService.FinishAsyncBizQueryRequest enclaveFinishAsyncBizQueryRequest =
                ProtoConverter.convertToFinishAsyncBizQueryRequest(gatewayFinishAsyncBizQueryRequest, header);

        EnclaveServiceResponse enclaveServiceResponse = sendHttpRequest(enclaveParam.getHost(), enclaveParam.getTopic(),
                enclaveParam.getEnclaveNodeId(), EnclaveRequestPath.ENCLAVE_PATH_FINISH_ASYNC_BIZ_QUERY,
                enclaveFinishAsyncBizQueryRequest);

        return (Gateway.GatewayFinishAsyncBizQueryResponse) dealEnclaveServiceResponse(enclaveServiceResponse,
                Gateway.GatewayFinishAsyncBizQueryResponse.class);
    }

    /**
     * Performs one POST and returns the status code and body without judging the status. Callers
     * pass the result to a deal method, which rejects anything but 200. Transport failures are
     * rethrown as the unchecked OasisHttpCallException.
     */
    static EnclaveServiceResponse sendHttpRequest(String host, String topic, String enclaveNodeId, String requestPath, Message msg) {

        // A new client per call whose connection closes when released, so no connections are
        // pooled between requests.
        HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
        // The URL carries only the host; requestPath travels in the body, not here.
        PostMethod postMethod = new PostMethod(combineHttpAndHost(host));
        // Allows up to 3 retries on recoverable I/O errors. The false flag means a request whose
        // body was already fully sent is not retried.
        postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        postMethod.setParameter("Content-Type", "application/x-protobuf");
        //requestPath::topic::enclaveNodeId::pb:: followed by the serialized msg
        byte[] postData = combinePostData(requestPath, topic, enclaveNodeId, msg);
        postMethod.setRequestEntity(new ByteArrayRequestEntity(postData));

        try {
            // A fresh holder per call, so concurrent calls share nothing.
            EnclaveServiceResponse enclaveServiceResponse = new EnclaveServiceResponse();
            // executeMethod returns the HTTP status, which is stored even when it is not 200.
            enclaveServiceResponse.setStatusCode(httpClient.executeMethod(postMethod));
            // Read before returning; the connection is released below.
            enclaveServiceResponse.setResponseBytes(postMethod.getResponseBody());
            return enclaveServiceResponse;
        } catch (HttpException e) {
            // HttpException is a subclass of IOException, so it has to be caught first; both are
            // wrapped the same way.
            throw new OasisHttpCallException(e);
        } catch (IOException e) {
            throw new OasisHttpCallException(e);
        } finally {
            // Runs on success and on failure alike, freeing the connection after the body has been
            // read or after the error.
            postMethod.releaseConnection();
        }
    }

    static String combineHttpAndHost(String host) {
        return HTTP_PREFIX + host + HTTP_SUFFIX;
    }

    /**
     * Checks the status, then picks a decoder by exact class identity (==). Only the listed
     * classes are accepted; any other, including GatewayRaFetchMsg1Response, ends in
     * UnexpectException. Most branches parse the enclave-side message and convert it to the
     * gateway type, but the report branch returns the enclave message itself.
     */
    static GeneratedMessageV3 dealEnclaveServiceResponse(EnclaveServiceResponse enclaveServiceResponse,
                                                         Class<? extends GeneratedMessageV3> expectedReturnClass)
            throws OasisHttpCallException, UnexpectException, InvalidProtocolBufferException {
        // The status is checked before any parsing, so the body of a failed call never reaches the
        // protobuf parser.
        if (enclaveServiceResponse.getStatusCode() != HttpStatus.SC_OK) {
            throw new OasisHttpCallException("Enclave call response status is not ok. Status code is "
                    + enclaveServiceResponse.getStatusCode());
        }

        // Each branch parses the body as the enclave's reply type, which differs from the
        // requested gateway class. Malformed bytes raise InvalidProtocolBufferException to the
        // caller.
        if (expectedReturnClass == Gateway.GatewayRaFetchMsg3Response.class) {
            EnclaveService.RaFetchMsg3Response raFetchMsg3Response =
                    EnclaveService.RaFetchMsg3Response.parseFrom(enclaveServiceResponse.getResponseBytes());
            return ProtoConverter.convertToGatewayRaFetchMsg3Response(raFetchMsg3Response);
        }

        if (expectedReturnClass == Common.VoidResponse.class) {
            Common.VoidResponse voidResponse = Common.VoidResponse.parseFrom(enclaveServiceResponse.getResponseBytes());
            // Only the reply header is kept; dealResponseHeader converts it before it is wrapped.
            Common.ResponseHeader responseHeader = ProtoConverter.dealResponseHeader(voidResponse.getHeader());
            return Gateway.GatewayRaSetSessionBizKeyResponse.newBuilder().setHeader(responseHeader).build();
        }

        if (expectedReturnClass == EnclaveService.GetEnclaveReportResponse.class) {
            return EnclaveService.GetEnclaveReportResponse.parseFrom(enclaveServiceResponse.getResponseBytes());
        }

        if (expectedReturnClass == Gateway.GatewayRaBizQueryResponse.class) {
            EnclaveService.RaBizQueryResponse enclaveRaBizQueryResponse =
                    EnclaveService.RaBizQueryResponse.parseFrom(enclaveServiceResponse.getResponseBytes());
            return ProtoConverter.convertToGatewayRaBizQueryResponse(enclaveRaBizQueryResponse);
        }

        if (expectedReturnClass == Gateway.GatewayRaBizQueryResponseV2.class) {
            EnclaveService.RaBizQueryResponseV2 enclaveRaBizQueryResponseV2 =
                    EnclaveService.RaBizQueryResponseV2.parseFrom(enclaveServiceResponse.getResponseBytes());
            return ProtoConverter.convertToGatewayRaBizQueryResponseV2(enclaveRaBizQueryResponseV2);
        }

        if (expectedReturnClass == Gateway.GatewayAsyncBizQueryResponse.class) {
            EnclaveService.AsyncBizQueryResponse enclaveAsyncBizQueryResponse =
                    EnclaveService.AsyncBizQueryResponse.parseFrom(enclaveServiceResponse.getResponseBytes());
            return ProtoConverter.convertToGatewayAsyncBizQueryResponse(enclaveAsyncBizQueryResponse);
        }

        if (expectedReturnClass == Gateway.GatewayAsyncBizQueryResponseV2.class) {
            EnclaveService.AsyncBizQueryResponseV2 enclaveAsyncBizQueryResponseV2 =
                    EnclaveService.AsyncBizQueryResponseV2.parseFrom(enclaveServiceResponse.getResponseBytes());
            return ProtoConverter.convertToGatewayAsyncBizQueryResponseV2(enclaveAsyncBizQueryResponseV2);
        }

        if (expectedReturnClass == Gateway.GatewayPollAsyncBizQueryResultResponse.class) {
            EnclaveService.PollAsyncBizQueryResultResponse enclavePollAsyncBizQueryResultResponse =
                    EnclaveService.PollAsyncBizQueryResultResponse.parseFrom(enclaveServiceResponse.getResponseBytes());
            return ProtoConverter.convertToGatewayPollAsyncBizQueryResultResponse(enclavePollAsyncBizQueryResultResponse);
        }

        if (expectedReturnClass == Gateway.GatewayFinishAsyncBizQueryResponse.class) {
            EnclaveService.FinishAsyncBizQueryResponse enclaveFinishAsyncBizQueryResponse =
                    EnclaveService.FinishAsyncBizQueryResponse.parseFrom(enclaveServiceResponse.getResponseBytes());
            return ProtoConverter.convertToGatewayFinishAsyncBizQueryResponse(enclaveFinishAsyncBizQueryResponse);
        }

        // Reached when a caller passes a class with no branch above, so a new endpoint needs its
        // own branch here.
        throw new UnexpectException("Input class " + expectedReturnClass + " is illegal");
    }

    /**
     * Applies the same status rule as dealEnclaveServiceResponse, but passes sessionId into the
     * conversion, which the class-keyed dispatcher cannot supply.
     */
    static Gateway.GatewayRaFetchMsg1Response dealRaFetchMsg1Response(EnclaveServiceResponse enclaveServiceResponse, String sessionId)
            throws OasisHttpCallException, InvalidProtocolBufferException {

        if (enclaveServiceResponse.getStatusCode() != HttpStatus.SC_OK) {
            throw new OasisHttpCallException("Enclave call response status is not ok. Status code is "
                    + enclaveServiceResponse.getStatusCode());
        }

        // An empty body parses as a message with every field at its default.
        EnclaveService.RaFetchMsg1Response raFetchMsg1Response =
                EnclaveService.RaFetchMsg1Response.parseFrom(enclaveServiceResponse.getResponseBytes());

        return ProtoConverter.convertToGatewayRaFetchMsg1Response(raFetchMsg1Response, sessionId);
    }

    /**
     * Builds requestPath::topic::enclaveNodeId::pb:: as text, then appends the message's protobuf
     * bytes. Example: path /query, topic t and node n give the 18-byte prefix /query::t::n::pb::
     * followed by the serialized message.
     */
    static byte[] combinePostData(String requestPath, String topic, String enclaveNodeId, Message msg) {

        // getBytes() without a charset uses the platform default encoding for the prefix.
        byte[] bytesBeforeMsg = new StringBuilder(requestPath).append(DELIMITER)
                .append(topic).append(DELIMITER)
                .append(enclaveNodeId).append(DELIMITER)
                .append(PB).append(DELIMITER)
                .toString().getBytes();

        byte[] bytesMsg = msg.toByteArray();
        // The array length is the prefix length plus the message length; the two copies fill it
        // with no gap, prefix first.
        byte[] totalBytes = new byte[bytesBeforeMsg.length + bytesMsg.length];
        System.arraycopy(bytesBeforeMsg, 0, totalBytes, 0, bytesBeforeMsg.length);
        System.arraycopy(bytesMsg, 0, totalBytes, bytesBeforeMsg.length, bytesMsg.length);

        return totalBytes;
    }
}
