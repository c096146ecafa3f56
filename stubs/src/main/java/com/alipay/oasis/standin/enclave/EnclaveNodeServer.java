/*
 * Stand-in for an enclave node (an SGX device program that can't be had here): a small HTTP server
 * answering POST /juneng/api/ with bodies "path::topic::node::pb::<message>" for the paths the
 * gateway calls. Every answer is computed from its input by the StandInEnclave it is given, which the
 * nodes of one cluster share, as SGX nodes of one cluster share their keys: quotes binding its
 * keys, remote attestation messages, and query results made from the party data it received
 * (encrypted entries decrypted with its own keys, the result then encrypted under the same AES key).
 * Async queries are kept by the query id the gateway sent; each poll advances them by half, until
 * they are finished. It runs no business logic: a result just lists what the query carried.
 */
package com.alipay.oasis.standin.enclave;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.SgxCommon;
import com.alipay.oasis.proto.enclave_service.EnclaveService;
import com.alipay.oasis.proto.validator.InvalidException;
import com.alipay.oasis.proto.validator.SessionBizKeyValidator;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class EnclaveNodeServer implements AutoCloseable {
    private static final String API_PATH = "/juneng/api/";
    private static final byte[] DELIMITER = "::".getBytes(StandardCharsets.US_ASCII);
    private static final int PREFIX_PARTS = 4;
    private static final int PROGRESS_PER_POLL = 50;

    private final StandInEnclave enclave;
    private final HttpServer server;
    private final Map<String, Common.SessionBizKey> sessionBizKeys = new ConcurrentHashMap<>();
    private final Map<String, AsyncQuery> asyncQueries = new ConcurrentHashMap<>();

    /**
     * Serves on the loopback address; port 0 takes a free one.
     */
    public EnclaveNodeServer(int port, StandInEnclave enclave) throws IOException {
        this.enclave = enclave;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH, this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try (InputStream body = exchange.getRequestBody()) {
            byte[] request = body.readAllBytes();
            int[] ends = new int[PREFIX_PARTS];
            int from = 0;
            for (int i = 0; i < PREFIX_PARTS; i++) {
                ends[i] = indexOf(request, DELIMITER, from);
                if (ends[i] < 0) {
                    throw new IllegalArgumentException("body is not path::topic::node::pb::<message>");
                }
                from = ends[i] + DELIMITER.length;
            }
            String path = new String(request, 0, ends[0], StandardCharsets.US_ASCII);
            answer = answer(path, Arrays.copyOfRange(request, from, request.length)).toByteArray();
        } catch (IllegalArgumentException | InvalidProtocolBufferException | GeneralSecurityException e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Message answer(String path, byte[] message) throws InvalidProtocolBufferException, GeneralSecurityException {
        switch (path) {
            case "/fetch_ra_msg1": {
                EnclaveService.RaFetchMsg1Request request = EnclaveService.RaFetchMsg1Request.parseFrom(message);
                // In SGX remote attestation, g_a in msg1 is the enclave's 64-byte ECDH public key
                // and gid is the platform's EPID group. This stub sends a 32-byte SHA-256 of the
                // session id and nonce and an all-zero group id, so no key exchange follows from
                // msg1.
                byte[] gA = StandInEnclave.sha256(request.getSessionId().getBytes(StandardCharsets.UTF_8),
                        request.getNonce().getBytes(StandardCharsets.UTF_8));
                return EnclaveService.RaFetchMsg1Response.newBuilder().setHeader(success())
                        .setMsg1(SgxCommon.SgxRaMsg1.newBuilder().setGA(ByteString.copyFrom(gA))
                                .setGid(SgxCommon.SgxEpidGroupId.newBuilder().setId(ByteString.copyFrom(new byte[4]))))
                        .build();
            }
            case "/fetch_ra_msg3": {
                EnclaveService.RaFetchMsg3Request request = EnclaveService.RaFetchMsg3Request.parseFrom(message);
                // In SGX, msg3 carries a MAC, g_a and security properties ahead of the quote, and
                // the report data holds a hash of g_a, g_b and VK. This stub returns only the
                // quote, with the report data set to a hash of the whole msg2.
                byte[] quote = enclave.quote(StandInEnclave.sha256(request.getMsg2().toByteArray()));
                return EnclaveService.RaFetchMsg3Response.newBuilder().setHeader(success())
                        .setMsg3(ByteString.copyFrom(quote)).build();
            }
            case "/set_session_biz_key": {
                EnclaveService.RaSetSessionBizKeyRequest request = EnclaveService.RaSetSessionBizKeyRequest.parseFrom(message);
                try {
                    new SessionBizKeyValidator().validate(request.getSessionBizKey());
                } catch (InvalidException e) {
                    return Common.VoidResponse.newBuilder().setHeader(failure(e.getMessage())).build();
                }
                sessionBizKeys.put(request.getSessionId(), request.getSessionBizKey());
                return Common.VoidResponse.newBuilder().setHeader(success()).build();
            }
            case "/get_enclave_report": {
                EnclaveService.GetEnclaveReportRequest request = EnclaveService.GetEnclaveReportRequest.parseFrom(message);
                if (!enclave.getClusterId().equals(request.getClusterId())) {
                    return EnclaveService.GetEnclaveReportResponse.newBuilder()
                            .setHeader(failure("This node is of cluster [" + enclave.getClusterId() + "], not ["
                                    + request.getClusterId() + "]")).build();
                }
                return EnclaveService.GetEnclaveReportResponse.newBuilder().setHeader(success())
                        .setEnclaveQuote(enclave.getEnclaveQuote()).build();
            }
            case "/query":
            case "/async_query": {
                EnclaveService.RaBizQueryRequest request = EnclaveService.RaBizQueryRequest.parseFrom(message);
                Result result = queryResult(request);
                if (request.hasAsyncQueryInfo()) {
                    asyncQueries.put(request.getAsyncQueryInfo().getQueryId(), new AsyncQuery(result));
                    return EnclaveService.AsyncBizQueryResponse.newBuilder().setHeader(success())
                            .setQueryId(request.getAsyncQueryInfo().getQueryId()).build();
                }
                return EnclaveService.RaBizQueryResponse.newBuilder().setHeader(success())
                        .setPlainResultMsg(ByteString.copyFromUtf8(result.text)).build();
            }
            case "/query_v2":
            case "/async_query_v2": {
                EnclaveService.RaBizQueryRequestV2 request = EnclaveService.RaBizQueryRequestV2.parseFrom(message);
                Result result = queryResult(request);
                if (request.hasAsyncQueryInfo()) {
                    asyncQueries.put(request.getAsyncQueryInfo().getQueryId(), new AsyncQuery(result));
                    return EnclaveService.AsyncBizQueryResponseV2.newBuilder().setHeader(success())
                            .setQueryId(request.getAsyncQueryInfo().getQueryId()).build();
                }
                EnclaveService.RaBizQueryResponseV2.Builder response = EnclaveService.RaBizQueryResponseV2.newBuilder()
                        .setHeader(success());
                if (result.aesKey == null) {
                    response.setPlainResultMsg(ByteString.copyFromUtf8(result.text));
                } else {
                    response.setResultMsg(StandInEnclave.aesEncrypt(result.aesKey, result.text.getBytes(StandardCharsets.UTF_8)));
                }
                return response.build();
            }
            case "/poll_async_query_result": {
                EnclaveService.PollAsyncBizQueryResultRequest request =
                        EnclaveService.PollAsyncBizQueryResultRequest.parseFrom(message);
                AsyncQuery query = asyncQueries.get(request.getQueryId());
                if (query == null) {
                    return EnclaveService.PollAsyncBizQueryResultResponse.newBuilder()
                            .setHeader(failure("Unknown query id [" + request.getQueryId() + "]")).build();
                }
                int progress = query.poll();
                EnclaveService.PollAsyncBizQueryResultResponse.Builder response =
                        EnclaveService.PollAsyncBizQueryResultResponse.newBuilder().setHeader(success())
                                .setProgressBar(progress).setResultReady(progress == 100);
                if (progress == 100 && query.result.aesKey == null) {
                    response.setPlainResultMsg(ByteString.copyFromUtf8(query.result.text));
                } else if (progress == 100) {
                    Common.AesEncryptedDataEntry sealed = StandInEnclave.aesEncrypt(query.result.aesKey,
                            query.result.text.getBytes(StandardCharsets.UTF_8));
                    response.setResultMsg(sealed.getEncryptedData()).setMac(sealed.getEncryptedDataCmac());
                }
                return response.build();
            }
            case "/finish_async_query": {
                EnclaveService.FinishAsyncBizQueryRequest request = EnclaveService.FinishAsyncBizQueryRequest.parseFrom(message);
                Common.ResponseHeader header = asyncQueries.remove(request.getQueryId()) == null
                        ? failure("Unknown query id [" + request.getQueryId() + "]") : success();
                return EnclaveService.FinishAsyncBizQueryResponse.newBuilder().setHeader(header).build();
            }
            default:
                throw new IllegalArgumentException("Unknown path " + path);
        }
    }

    private Result queryResult(EnclaveService.RaBizQueryRequest request) {
        JSONObject text = resultOf(request.getBizRoutingType(), request.getEnclaveConfigMetaInfoListList());
        text.put("query_mode", request.getQueryMode().name());
        if (request.hasSessionId()) {
            text.put("session_id", request.getSessionId());
            text.put("session_biz_key_version", sessionBizKeys.containsKey(request.getSessionId())
                    ? sessionBizKeys.get(request.getSessionId()).getKeyVersion() : null);
        }
        text.put("plain_msg", request.getPlainMsg().toStringUtf8());
        return new Result(text.toJSONString(), null);
    }

    private Result queryResult(EnclaveService.RaBizQueryRequestV2 request) throws GeneralSecurityException {
        JSONObject text = resultOf(request.getBizRoutingType(), request.getEnclaveConfigMetaInfoListList());
        JSONArray parties = new JSONArray();
        byte[] aesKey = null;
        for (Common.MultiPartyEntry.Entry entry : request.getMultiPartyEntries().getEntryListList()) {
            JSONObject party = new JSONObject(true);
            party.put("party_name", entry.getPartyName());
            if (entry.hasEnclaveRsaEncryptedData()) {
                aesKey = enclave.decryptAesKey(entry.getEnclaveRsaEncryptedData());
                party.put("data", new String(StandInEnclave.aesDecrypt(aesKey,
                        entry.getEnclaveRsaEncryptedData().getEncryptedData().getAesDataEntry()), StandardCharsets.UTF_8));
            } else {
                party.put("data", entry.getPlainData());
            }
            parties.add(party);
        }
        text.put("parties", parties);
        return new Result(text.toJSONString(), aesKey);
    }

    private JSONObject resultOf(String bizRoutingType, List<Common.EnclaveConfigMetaInfo> configs) {
        JSONObject text = new JSONObject(true);
        text.put("cluster_id", enclave.getClusterId());
        text.put("biz_routing_type", bizRoutingType);
        if (!configs.isEmpty()) {
            text.put("config_uuid", configs.get(0).getConfigUuid());
        }
        return text;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (data[i] == pattern[0] && data[i + 1] == pattern[1]) {
                return i;
            }
        }
        return -1;
    }

    private static Common.ResponseHeader success() {
        return Common.ResponseHeader.newBuilder().setIsSuccess(true).setErrorCode(Common.ErrorCode.SUCCESS).build();
    }

    private static Common.ResponseHeader failure(String message) {
        return Common.ResponseHeader.newBuilder().setIsSuccess(false).setErrorMsg(message).build();
    }

    /** a query result, and the AES key it is sealed with when the query carried encrypted data */
    private static final class Result {
        private final String text;
        private final byte[] aesKey;

        private Result(String text, byte[] aesKey) {
            this.text = text;
            this.aesKey = aesKey;
        }
    }

    private static final class AsyncQuery {
        private final Result result;
        private int progress;

        private AsyncQuery(Result result) {
            this.result = result;
        }

        private synchronized int poll() {
            progress = Math.min(100, progress + PROGRESS_PER_POLL);
            return progress;
        }
    }
}
