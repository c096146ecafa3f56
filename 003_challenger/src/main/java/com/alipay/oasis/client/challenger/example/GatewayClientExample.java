/*
 * Runs the client library end to end in HTTP mode against a gateway given as host:port. First it
 * attests through GatewayClient.init and prints the attested cluster, if any. Next it creates an
 * async task, polls it until getResultReady is true, and finishes it. Finally it repeats the
 * raQuery steps by hand: it fetches quote-and-report pairs for the topic with a fresh nonce,
 * builds a tunnel from a pair whose report verifies against the root certificate read from file,
 * and sends a party's data encrypted under a new AES key, printing the decrypted result.
 */
package com.alipay.oasis.client.challenger.example;

import com.alipay.oasis.client.challenger.challenger.ChallengerModeEnum;
import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.client.challenger.client.GatewayClient;
import com.alipay.oasis.client.challenger.client.InitConf;
import com.alipay.oasis.client.challenger.crypto.BizKeyGenerator;
import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.step.BizQuery;
import com.alipay.oasis.client.challenger.step.RaGetAndVerifyIasEnclaveReport;
import com.alipay.oasis.client.challenger.step.header.ReqHeader;
import com.alipay.oasis.client.challenger.step.request.BizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.CreateAsyncTaskRequest;
import com.alipay.oasis.client.challenger.step.request.FinishAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.PollAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.response.PollAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.stub.StubGenerator;
import com.alipay.oasis.client.challenger.stub.http.HttpOptions;
import com.alipay.oasis.client.challenger.util.Rand16Bit;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Uses the client library in HTTP mode against a running gateway (README).
 *
 * Arguments: the gateway's host:port, and the file with the root certificate of the attestation
 * service the gateway uses (default 127.0.0.1:8080 and the file the stand-in writes).
 */
public class GatewayClientExample {
    /**
     * The same topic is named in the InitConf, the report request and the gateway query request.
     */
    private static final String TOPIC = "algo_all";

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1:8080";
        String rootFile = args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/oasis-attestation-root.pem";
        HttpOptions options = new HttpOptions();
        options.setHost(host);
        // The timeout is in milliseconds, so 10000 is ten seconds.
        options.setTimeoutMs(10000);
        // The arguments are biz id, topic, trusted enclave loader (null here), stub options and
        // challenger mode.
        InitConf initConf = new InitConf("demo", TOPIC, null, options, ChallengerModeEnum.CLUSTER_QUERY_MODE);

        // 1. remote attestation: reports are checked against the root certificate in the library
        GatewayClient client = new GatewayClient(initConf);
        client.init();
        // A null tunnel after init means no report was accepted, so there is no cluster id to
        // print.
        System.out.println("init: attested tunnel " + (client.getTunnel() == null
                ? "none, the reports do not chain to the root certificate in the code" : client.getTunnel().getClusterId()));

        // 2. an async task, polled until ready, then finished
        String taskId = client.createAsyncTask(new CreateAsyncTaskRequest().setTaskType("train").setTaskConfig("epochs=3"))
                .getQueryId();
        PollAsyncBizQueryResponse poll;
        // The do-while polls at least once and has no delay or attempt limit, so it keeps calling
        // the gateway until the result is ready.
        do {
            poll = client.pollAsyncQuery(new PollAsyncBizQueryRequest().setQueryId(taskId));
            System.out.println("task " + taskId + ": " + poll);
        } while (!poll.getResultReady());
        System.out.println("finish: " + client.finishAsyncBizQuery(new FinishAsyncBizQueryRequest().setQueryId(taskId)));

        // 3. the steps of raQuery, with a tunnel built from a quote whose report verifies with the given root
        GatewayTrService stub = StubGenerator.choseServiceStub(initConf);
        // The PEM text is read as US-ASCII; a missing file throws NoSuchFileException and ends
        // main.
        String root = new String(Files.readAllBytes(Paths.get(rootFile)), StandardCharsets.US_ASCII);
        // The same nonce goes into the report request and into each verification, which checks it
        // against the report.
        String nonce = Rand16Bit.generateHexString();
        Tunnel tunnel = null;
        for (Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport quoteAndReport : RaGetAndVerifyIasEnclaveReport
                .getEnclaveQuoteAndReports(stub, ReqHeader.buildRequestHeader(), TOPIC, null, nonce, false)) {
            // There is no break, so when several reports verify, the tunnel is built from the last
            // one.
            if (RaGetAndVerifyIasEnclaveReport.verifyEnclaveQuoteAndReport(quoteAndReport, nonce, false, null, null, root)) {
                Common.EnclaveQuoteEntry entry = quoteAndReport.getEnclaveQuoteEntry();
                tunnel = Tunnel.createTunnel(entry.getClusterId(), entry.getEnclaveQuote());
            }
        }
        // Without a verified tunnel there is no cluster id or enclave quote to build the query
        // with, so main stops here.
        if (tunnel == null) {
            System.out.println("no report verifies with the root in " + rootFile);
            return;
        }
        // One key serves both steps: buildGatewayRequestV2 encrypts the party data with it and
        // parseBizQueryResponseV2 decrypts the result with it.
        AesGcm128BitKey queryKey = BizKeyGenerator.generateBizKey();
        // Setting an encryption style makes the party data go out encrypted, and the cluster id
        // ties the query to the verified tunnel's cluster.
        BizQueryRequest request = new BizQueryRequest().setPartyName("bank").setPartyData("income=4200")
                .setPartyDataEncryptionStyle(Common.DataEncryptionStyle.ENCLAVE_IDENTITY_STYLE)
                .setClusterId(tunnel.getClusterId()).setBizRoutingType("score");
        Gateway.GatewayRaBizQueryRequestV2 gatewayRequest = BizQuery.buildGatewayRequestV2(request,
                ReqHeader.buildRequestHeader(), TOPIC, tunnel, queryKey);
        Gateway.GatewayRaBizQueryResponseV2 gatewayResponse = BizQuery.raQueryV2(stub, gatewayRequest);
        // Because the party data was encrypted, the result is read with getEncryptedResult; a
        // plain request fills getPlainResult instead.
        System.out.println("query on cluster " + tunnel.getClusterId() + ", decrypted result: "
                + BizQuery.parseBizQueryResponseV2(gatewayResponse, queryKey).getEncryptedResult());
    }
}
