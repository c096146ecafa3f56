/*
 * Runs the client library against one gateway started for the class, once per parameter. "http"
 * builds HttpOptions for the local port and "openapi" builds OpenapiOptions. The tests cover init
 * in cluster-query mode, heartbeat mode with a loader that records cluster ids, and the async task
 * calls on GatewayClient. They also cover the lower-level BizQuery steps, driven with a tunnel
 * built from a report that verifies against a root certificate file under target. Biz ids carry
 * the mode, so the two runs never share an id.
 */
package com.alipay.oasis.client.challenger.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.biz.service.impl.gateway.starter.GatewayServer;
import com.alipay.oasis.client.challenger.challenger.ChallengerModeEnum;
import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.client.challenger.crypto.BizKeyGenerator;
import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.exception.ArgumentsException;
import com.alipay.oasis.client.challenger.loader.TrustedEnclaveLoaderInterface;
import com.alipay.oasis.client.challenger.step.BizQuery;
import com.alipay.oasis.client.challenger.step.RaGetAndVerifyIasEnclaveReport;
import com.alipay.oasis.client.challenger.step.header.ReqHeader;
import com.alipay.oasis.client.challenger.step.request.BizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.CreateAsyncTaskRequest;
import com.alipay.oasis.client.challenger.step.request.FinishAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.PollAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.response.BizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.PollAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.stub.StubGenerator;
import com.alipay.oasis.client.challenger.stub.StubOptions;
import com.alipay.oasis.client.challenger.stub.http.HttpOptions;
import com.alipay.oasis.client.challenger.stub.openapi.OpenapiOptions;
import com.alipay.oasis.client.challenger.util.Rand16Bit;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.test.GatewayHosts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The client library against a running gateway with the stand-ins, in HTTP mode and in OpenAPI
 * mode.
 */
@RunWith(Parameterized.class)
public class GatewayClientTest {
    /**
     * Taking the topic from GatewayHosts keeps it equal to the one the started gateway serves.
     */
    private static final String TOPIC = GatewayHosts.TOPIC;

    private static GatewayHosts hosts;
    private static GatewayServer gateway;

    /**
     * The Parameterized runner sets the mode from modes(), as "http" or "openapi".
     */
    private final String mode;

    public GatewayClientTest(String mode) {
        this.mode = mode;
    }

    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> modes() {
        // Each array holds the single constructor argument, and the {0} name pattern puts the mode
        // into each test's name.
        return Arrays.asList(new Object[] {"http"}, new Object[] {"openapi"});
    }

    @BeforeClass
    public static void startGateway() throws Exception {
        hosts = new GatewayHosts();
        // One gateway is started for the whole class and shared by both modes and every test.
        gateway = hosts.startGateway("ZONE_A", "", 3600_000);
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        gateway.close();
        hosts.close();
    }

    /**
     * Fresh options are built on each call from the running gateway's port, so this only works
     * after startGateway.
     */
    private StubOptions options() {
        if ("http".equals(mode)) {
            HttpOptions options = new HttpOptions();
            options.setHost("127.0.0.1:" + gateway.getPort());
            options.setTimeoutMs(10000);
            return options;
        }
        OpenapiOptions options = new OpenapiOptions();
        options.setGateWay("http://127.0.0.1:" + gateway.getPort());
        options.setAppId("app");
        options.setUserPrivateKey("user private key");
        options.setAntPublicKey("platform public key");
        return options;
    }

    private InitConf initConf(ChallengerModeEnum challengerMode) {
        // Prefixing the biz id with the mode keeps the http and openapi runs apart.
        return new InitConf("biz-" + mode, TOPIC, null, options(), challengerMode);
    }

    @Test
    public void initFetchesReportsAndTrustsNoneOfTheStandIns() throws Exception {
        GatewayClient client = new GatewayClient(initConf(ChallengerModeEnum.CLUSTER_QUERY_MODE));
        client.init();
        // the stand-in's reports do not chain to the root certificate in the client's code
        assertNull(client.getTunnel());
        client.shutdown();
    }

    /** a heartbeat-mode client whose loader records the cluster ids each heartbeat answer names */
    private GatewayClient heartbeatClient(String bizId, Set<String> askedAbout) {
        // Both methods return true, so the heartbeat tests observe which cluster ids are asked
        // about, not any trust decision.
        TrustedEnclaveLoaderInterface loader = new TrustedEnclaveLoaderInterface() {
            @Override
            public boolean containTrustedEnclave(String topicId, String clusterId) {
                // The test thread polls this set while answers arrive, so callers pass a
                // concurrent set.
                askedAbout.add(clusterId);
                return true;
            }

            @Override
            public boolean containTrustedEnclave(String topicId, byte[] mrEnclave) {
                return true;
            }
        };
        return new GatewayClient(new InitConf(bizId, TOPIC, loader, options(),
                ChallengerModeEnum.HEART_BEAT_CLUSTER_QUERY_MODE));
    }

    private static void assertHeartbeatAnswered(Set<String> askedAbout) throws InterruptedException {
        // Polls every 50 ms for up to 10 s until two ids are recorded, then requires exactly
        // CLUSTER_A1 and CLUSTER_B2; any other or extra id fails the equality check.
        long deadline = System.currentTimeMillis() + 10_000;
        while (askedAbout.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(new HashSet<>(Arrays.asList(GatewayHosts.CLUSTER_A1, GatewayHosts.CLUSTER_B2)), askedAbout);
    }

    @Test
    public void heartbeatAnswerUpdatesTheAttestedClusters() throws Exception {
        Set<String> askedAbout = ConcurrentHashMap.newKeySet();
        GatewayClient client = heartbeatClient("heartbeat-" + mode, askedAbout);
        client.init();
        assertHeartbeatAnswered(askedAbout);
        // Even with a loader that trusts every cluster, no tunnel is set.
        assertNull(client.getTunnel());
    }

    @Test
    public void heartbeatClientStillStartsAndHeartbeatsAfterAnotherShutsDown() throws Exception {
        GatewayClient first = heartbeatClient("first-" + mode, ConcurrentHashMap.newKeySet());
        first.init();
        // The first client is shut down before the second starts, so the check below shows that
        // heartbeats still run for a client created afterwards.
        first.shutdown();

        Set<String> askedAbout = ConcurrentHashMap.newKeySet();
        heartbeatClient("second-" + mode, askedAbout).init();
        assertHeartbeatAnswered(askedAbout);
    }

    @Test
    public void asyncTaskIsCreatedPolledUntilReadyAndFinished() {
        GatewayClient client = new GatewayClient(initConf(ChallengerModeEnum.CLUSTER_QUERY_MODE));
        // No init call precedes this, so the async task calls are exercised without remote
        // attestation.
        String taskId = client.createAsyncTask(new CreateAsyncTaskRequest().setTaskType("train").setTaskConfig("epochs=3"))
                .getQueryId();
        PollAsyncBizQueryRequest poll = new PollAsyncBizQueryRequest().setQueryId(taskId);
        // The gateway reports the task not ready on the first poll and ready on the second, so the
        // order of these two polls matters.
        assertFalse(client.pollAsyncQuery(poll).getResultReady());
        PollAsyncBizQueryResponse ready = client.pollAsyncQuery(poll);
        assertTrue(ready.getResultReady());
        // The plain result is JSON whose parties array's first entry echoes the task config as its
        // data.
        assertEquals("epochs=3", JSONObject.parseObject(ready.getPlainResult()).getJSONArray("parties")
                .getJSONObject(0).getString("data"));
        assertTrue(client.finishAsyncBizQuery(new FinishAsyncBizQueryRequest().setQueryId(taskId)).isFinishSuccess());

        // An empty query id is refused with ArgumentsException.
        assertThrows(ArgumentsException.class, () -> client.pollAsyncQuery(new PollAsyncBizQueryRequest().setQueryId("")));
    }

    /** a tunnel to the first cluster whose report verifies with the stand-in's root certificate */
    private Tunnel verifiedTunnel(GatewayTrService stub) throws Exception {
        // The relative path is resolved against the test run's working directory.
        String root = new String(Files.readAllBytes(Paths.get("target/attestation-root.pem")), StandardCharsets.US_ASCII);
        String nonce = Rand16Bit.generateHexString();
        // The same nonce is given to the report fetch and to each verification.
        for (Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport quoteAndReport : RaGetAndVerifyIasEnclaveReport
                .getEnclaveQuoteAndReports(stub, ReqHeader.buildRequestHeader(), TOPIC, null, nonce, false)) {
            // Returns at the first report that verifies; reaching the end of the loop fails the
            // test.
            if (RaGetAndVerifyIasEnclaveReport.verifyEnclaveQuoteAndReport(quoteAndReport, nonce, false, null, null, root)) {
                return Tunnel.createTunnel(quoteAndReport.getEnclaveQuoteEntry().getClusterId(),
                        quoteAndReport.getEnclaveQuoteEntry().getEnclaveQuote());
            }
        }
        throw new AssertionError("no report verifies with the stand-in's root");
    }

    private static BizQueryRequest request(Tunnel tunnel, String data) {
        // No encryption style is set, so a request built here carries its party data in plain
        // form.
        return new BizQueryRequest().setPartyName("bank").setPartyData(data).setClusterId(tunnel.getClusterId())
                .setBizRoutingType("score");
    }

    private static String data(String result) {
        // Reads parties[0].data from a result, so {"parties":[{"data":"x=1"}]} gives "x=1".
        return JSONObject.parseObject(result).getJSONArray("parties").getJSONObject(0).getString("data");
    }

    @Test
    public void queryStepsWithAVerifiedTunnelGivePlainAndEncryptedResults() throws Exception {
        GatewayTrService stub = StubGenerator.choseServiceStub(initConf(ChallengerModeEnum.CLUSTER_QUERY_MODE));
        Tunnel tunnel = verifiedTunnel(stub);

        BizQueryResponse plain = BizQuery.parseBizQueryResponseV2(BizQuery.raQueryV2(stub,
                BizQuery.buildGatewayRequestV2(request(tunnel, "x=1"), null, TOPIC, tunnel, null)), null);
        assertEquals("x=1", data(plain.getPlainResult()));
        // A plain request fills only the plain result.
        assertNull(plain.getEncryptedResult());

        AesGcm128BitKey key = BizKeyGenerator.generateBizKey();
        BizQueryRequest encrypted = request(tunnel, "income=4200")
                .setPartyDataEncryptionStyle(Common.DataEncryptionStyle.ENCLAVE_IDENTITY_STYLE);
        Gateway.GatewayRaBizQueryRequestV2 gatewayRequest = BizQuery.buildGatewayRequestV2(encrypted, null, TOPIC,
                tunnel, key);
        // The printed request holds no trace of the party data, which shows it was encrypted
        // before sending.
        assertFalse(gatewayRequest.toString().contains("income"));
        // An encrypted style without a key is refused with ArgumentsException.
        assertThrows(ArgumentsException.class, () -> BizQuery.buildGatewayRequestV2(encrypted, null, TOPIC, tunnel, null));
        BizQueryResponse response = BizQuery.parseBizQueryResponseV2(BizQuery.raQueryV2(stub, gatewayRequest), key);
        assertEquals("income=4200", data(response.getEncryptedResult()));
        assertNull(response.getPlainResult());
    }

    @Test
    public void asyncQueryStepsWithAVerifiedTunnelGivePlainAndEncryptedResults() throws Exception {
        GatewayTrService stub = StubGenerator.choseServiceStub(initConf(ChallengerModeEnum.CLUSTER_QUERY_MODE));
        Tunnel tunnel = verifiedTunnel(stub);
        AesGcm128BitKey key = BizKeyGenerator.generateBizKey();
        BizQueryRequest encrypted = request(tunnel, "assets=10")
                .setPartyDataEncryptionStyle(Common.DataEncryptionStyle.ENCLAVE_AUTHORITY_STYLE);
        for (BizQueryRequest request : Arrays.asList(request(tunnel, "y=2"), encrypted)) {
            // A key is passed only when the request encrypts its data, and the same value is used
            // for building, polling and parsing.
            AesGcm128BitKey queryKey = request.isPartyDataEncrypt() ? key : null;
            String queryId = BizQuery.parseAsyncBizQueryResponseV2(BizQuery.raAsyncQueryV2(stub,
                    BizQuery.buildGatewayRequestV2(request, null, TOPIC, tunnel, queryKey))).getQueryId();
            Gateway.GatewayPollAsyncBizQueryResultRequest poll = BizQuery.buildGatewayPollAsyncRequest(
                    new PollAsyncBizQueryRequest().setQueryId(queryId), null, TOPIC);
            // As with GatewayClient, the first poll returns not ready and the second returns the
            // result.
            assertFalse(BizQuery.parsePollAsyncBizQueryResponse(BizQuery.pollAsyncBizQuery(stub, poll), queryKey)
                    .getResultReady());
            PollAsyncBizQueryResponse ready = BizQuery.parsePollAsyncBizQueryResponse(
                    BizQuery.pollAsyncBizQuery(stub, poll), queryKey);
            if (queryKey == null) {
                assertEquals("y=2", data(ready.getPlainResult()));
            } else {
                assertEquals("assets=10", data(ready.getEncryptedResult()));
            }
            // Each query is finished before the loop moves to the next request.
            BizQuery.finishAsyncBizQuery(stub, BizQuery.buildGatewayFinishAsyncBizQueryRequest(
                    new FinishAsyncBizQueryRequest().setQueryId(queryId), null, TOPIC));
        }
    }
}
