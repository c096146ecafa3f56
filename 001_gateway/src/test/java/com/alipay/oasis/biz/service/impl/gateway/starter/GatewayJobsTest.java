/*
 * Posts a JSON body to each path of a gateway that is started once for the whole class over
 * GatewayHosts. Each test checks the successful response and usually one failing case. Setup adds
 * two scenes to the topic: scene-ops, whose three configs carry flow ratios 100, 0 and 0, and
 * scene-full, which has five configs. Tests read the database directly to confirm the gateway's
 * writes. Every body shares one header and is written with single-quoted strings.
 */
package com.alipay.oasis.biz.service.impl.gateway.starter;

import static com.alipay.oasis.test.GatewayHosts.CLUSTER_A1;
import static com.alipay.oasis.test.GatewayHosts.CLUSTER_B2;
import static com.alipay.oasis.test.GatewayHosts.TOPIC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.test.GatewayHosts;

import java.util.Arrays;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every path of the gateway's JSON API, over HTTP, with the gateway started as its start class
 * starts it, on the sample data with the stand-ins.
 */
public class GatewayJobsTest {
    /**
     * A biz id is required, because HeaderBuilder.validateRequestHeader rejects a header without
     * one.
     */
    private static final String HEADER = "'header':{'biz_id':'test','client_rpc_id':'rpc-1'}";
    /**
     * The credit scene and its config config-credit-1 come with the sample data.
     */
    private static final String SCENE = "'scene':{'scene_id':'scene-credit','scene_name':'credit'}";
    /**
     * The ops scene is inserted in setup below.
     */
    private static final String OPS_SCENE = "'scene':{'scene_id':'scene-ops','scene_name':'ops'}";

    private static GatewayHosts hosts;
    private static GatewayServer gateway;

    @BeforeClass
    public static void start() throws Exception {
        hosts = new GatewayHosts();
        // Both scenes belong to TOPIC.
        hosts.database().jdbc().update("INSERT INTO scene VALUES ('scene-ops', 'ops', ?), ('scene-full', 'full', ?)",
                TOPIC, TOPIC);
        // ops-1 holds the whole flow ratio of 100, and ops-2 and ops-3 hold 0. So ops-3 may go
        // offline and ops-1 may not, and the flow ratio test can move traffic between ops-1 and
        // ops-2.
        hosts.database().jdbc().update("INSERT INTO enclave_config VALUES "
                + "('ops-1', 'scene-ops', 'v1', '{}', 'ONLINE', '{\"flowRatio\":100}'), "
                + "('ops-2', 'scene-ops', 'v1', '{}', 'ONLINE', '{\"flowRatio\":0}'), "
                + "('ops-3', 'scene-ops', 'v1', '{}', 'ONLINE', '{\"flowRatio\":0}')");
        // Five configs full-1 to full-5 fill scene-full, so going live with a sixth crosses the
        // limit checked below.
        for (int i = 1; i <= 5; i++) {
            hosts.database().jdbc().update("INSERT INTO enclave_config VALUES (?, 'scene-full', 'v1', '{}', 'ONLINE', NULL)",
                    "full-" + i);
        }
        // Started after the inserts, with an hour-long reload period, so its first load sees all
        // of them.
        gateway = hosts.startGateway("ZONE_A", "", 3600_000);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The gateway is closed before the hosts it connects to.
        gateway.close();
        hosts.close();
    }

    private static JSONObject post(String path, String body) throws Exception {
        // Wraps the body in braces after the shared header: for example, "'topic_id':'t'" becomes
        // {header, 'topic_id':'t'}.
        return hosts.post(gateway, path, "{" + HEADER + "," + body + "}");
    }

    private static JSONObject assertSuccess(JSONObject response) {
        // A failed assertion shows the whole response.
        assertTrue(response.toJSONString(), response.getJSONObject("header").getBooleanValue("is_success"));
        return response;
    }

    private static void assertFailure(JSONObject response, String message) {
        JSONObject header = response.getJSONObject("header");
        assertFalse(response.toJSONString(), header.getBooleanValue("is_success"));
        // Matches a fragment of the error message, and shows the full message when the match
        // fails.
        assertTrue(header.getString("error_msg"), header.getString("error_msg").contains(message));
    }

    private static void assertExpiredSession(JSONObject response) {
        assertFalse(response.getJSONObject("header").getBooleanValue("is_success"));
        // The error code is serialised as its enum name.
        assertEquals("EXPIRED_SESSION", response.getJSONObject("header").getString("error_code"));
    }

    /** the JSON result an enclave stand-in put in a bytes field */
    private static JSONObject result(JSONObject response, String field) {
        // Bytes fields are printed as base64 in protobuf JSON, so the field is decoded and then
        // parsed as JSON.
        return JSONObject.parseObject(new String(Base64.getDecoder().decode(response.getString(field))));
    }

    private static String newSession() throws Exception {
        // Each call opens a new session, so tests do not share session state.
        return assertSuccess(post("ra_fetch_msg1", "'topic_id':'" + TOPIC + "','nonce':'n1'")).getString("session_id");
    }

    @Test
    public void raFetchMsg1CreatesASessionAndAddsTheSpid() throws Exception {
        JSONObject response = assertSuccess(post("ra_fetch_msg1", "'topic_id':'" + TOPIC + "','nonce':'n1'"));
        assertFalse(response.getString("session_id").isEmpty());
        // The spid id decodes to 16 bytes.
        assertEquals(16, Base64.getDecoder().decode(response.getJSONObject("msg1").getJSONObject("spid").getString("id")).length);
        // The new session row records CLUSTER_A1, the default cluster of TOPIC.
        assertEquals(CLUSTER_A1, hosts.database().jdbc().queryForObject(
                "SELECT enclave_node_cluster_id FROM session_node_cluster WHERE session_node_cluster_id = ?",
                String.class, response.getString("session_id")));

        // An unknown topic has no default cluster, so no session can be made.
        assertFailure(post("ra_fetch_msg1", "'topic_id':'unknown','nonce':'n1'"), "no default enclave cluster");
    }

    @Test
    public void raFetchMsg3ForwardsMsg2ToTheLeader() throws Exception {
        String sessionId = newSession();
        JSONObject response = assertSuccess(post("ra_fetch_msg3",
                "'topic_id':'" + TOPIC + "','session_id':'" + sessionId + "','msg2':'bXNnMg=='"));
        // The returned msg3 decodes to more than 432 bytes.
        assertTrue(Base64.getDecoder().decode(response.getString("msg3")).length > 432);

        // An unknown session id is reported as an expired session.
        assertExpiredSession(post("ra_fetch_msg3", "'topic_id':'" + TOPIC + "','session_id':'unknown','msg2':'bXNnMg=='"));
        // Flips the expired flag inside the session's JSON struct_info; the same session then
        // fails as expired.
        hosts.database().jdbc().update("UPDATE session_node_cluster SET struct_info = REPLACE(struct_info, "
                + "'\"expired\":false', '\"expired\":true') WHERE session_node_cluster_id = ?", sessionId);
        assertExpiredSession(post("ra_fetch_msg3",
                "'topic_id':'" + TOPIC + "','session_id':'" + sessionId + "','msg2':'bXNnMg=='"));
    }

    @Test
    public void raFetchSigRlForTheSessionsCluster() throws Exception {
        JSONObject response = assertSuccess(post("ra_fetch_sigrl",
                "'topic_id':'" + TOPIC + "','session_id':'" + newSession() + "'"));
        // The sigrl call is made for the session's cluster and returns a non-empty request id.
        assertFalse(response.getString("request_id").isEmpty());
    }

    @Test
    public void raFetchVerificationReportOfAQuote() throws Exception {
        // Gets a quote from CLUSTER_B2 through get_enclave_report to send for verification.
        JSONObject quote = assertSuccess(post("get_enclave_report", "'topic_id':'" + TOPIC + "','cluster_ids':['"
                + CLUSTER_B2 + "']")).getJSONArray("enclave_quote_entrys").getJSONObject(0).getJSONObject("enclave_quote");
        JSONObject response = assertSuccess(post("ra_fetch_verification_report", "'topic_id':'" + TOPIC
                + "','isv_enclave_quote':'" + quote.getString("quote") + "','nonce':'nonce-7'"));
        // The report field is JSON text. It echoes the nonce, and its isvEnclaveQuoteBody equals
        // the first 432 bytes of the quote that was sent.
        JSONObject report = JSONObject.parseObject(response.getString("report"));
        assertEquals("nonce-7", report.getString("nonce"));
        assertArrayEquals(Arrays.copyOf(Base64.getDecoder().decode(quote.getString("quote")), 432),
                Base64.getDecoder().decode(report.getString("isvEnclaveQuoteBody")));
        // The signing certificate decodes to PEM text.
        assertTrue(new String(Base64.getDecoder().decode(response.getString("x_iasreport_signing_certificate")))
                .contains("BEGIN CERTIFICATE"));
    }

    @Test
    public void getEnclaveReportOfAllOrListedClusters() throws Exception {
        // Without cluster_ids every cluster of the topic is reported: two in the sample data.
        JSONArray all = assertSuccess(post("get_enclave_report", "'topic_id':'" + TOPIC + "'"))
                .getJSONArray("enclave_quote_entrys");
        assertEquals(2, all.size());
        JSONArray listed = assertSuccess(post("get_enclave_report", "'topic_id':'" + TOPIC + "','cluster_ids':['"
                + CLUSTER_A1 + "']")).getJSONArray("enclave_quote_entrys");
        assertEquals(1, listed.size());
        assertEquals(CLUSTER_A1, listed.getJSONObject(0).getString("cluster_id"));

        // A cluster id that does not belong to the topic makes the whole list illegal.
        assertFailure(post("get_enclave_report", "'topic_id':'" + TOPIC + "','cluster_ids':['" + CLUSTER_A1
                + "','c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0']"), "Illegal clusterIdList");
    }

    @Test
    public void getIasEnclaveReportPairsQuotesAndReports() throws Exception {
        // One pair per cluster. Each report echoes the nonce and matches the quote of its own
        // pair.
        JSONArray pairs = assertSuccess(post("get_ias_enclave_report", "'topic_id':'" + TOPIC + "','nonce':'n-9'"))
                .getJSONArray("enclave_quote_and_reports");
        assertEquals(2, pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            JSONObject pair = pairs.getJSONObject(i);
            JSONObject report = JSONObject.parseObject(pair.getJSONObject("report").getString("report"));
            assertEquals("n-9", report.getString("nonce"));
            byte[] quote = Base64.getDecoder().decode(pair.getJSONObject("enclave_quote_entry")
                    .getJSONObject("enclave_quote").getString("quote"));
            assertArrayEquals(Arrays.copyOf(quote, 432), Base64.getDecoder().decode(report.getString("isvEnclaveQuoteBody")));
        }

        assertFailure(post("get_ias_enclave_report", "'topic_id':'unknown','nonce':'n-9'"), "Unknown topicId");
    }

    @Test
    public void raSetSessionBizKeyOnAnEnclaveOfTheSession() throws Exception {
        String sessionId = newSession();
        // A key version of 1 is accepted, and 0 is rejected because it must be above zero.
        assertSuccess(post("ra_set_session_biz_key", "'topic_id':'" + TOPIC + "','session_id':'" + sessionId
                + "','session_biz_key':{'biz_key':'k1','key_version':1}"));
        assertFailure(post("ra_set_session_biz_key", "'topic_id':'" + TOPIC + "','session_id':'" + sessionId
                + "','session_biz_key':{'biz_key':'k1','key_version':0}"), "keyVersion should be more than zero");

        // An unknown session is reported as expired here too.
        assertExpiredSession(post("ra_set_session_biz_key", "'topic_id':'" + TOPIC
                + "','session_id':'unknown','session_biz_key':{'biz_key':'k1','key_version':1}"));
    }

    @Test
    public void raBizQueryInSessionClusterAndSceneMode() throws Exception {
        String sessionId = newSession();
        // The default mode is session mode. The result echoes the session id and the plain message
        // sent.
        JSONObject session = result(assertSuccess(post("ra_biz_query", "'topic_id':'" + TOPIC + "','session_id':'"
                + sessionId + "','plain_msg':'cTE='")), "plain_result_msg");
        assertEquals(sessionId, session.getString("session_id"));
        assertEquals("q1", session.getString("plain_msg"));

        // Cluster mode with cluster_query_mode_info routes to CLUSTER_B2.
        JSONObject cluster = result(assertSuccess(post("ra_biz_query", "'topic_id':'" + TOPIC
                + "','query_mode':'CLUSTER_QUERY_MODE','cluster_query_mode_info':{'cluster_id':'" + CLUSTER_B2
                + "'},'plain_msg':'cTI='")), "plain_result_msg");
        assertEquals(CLUSTER_B2, cluster.getString("cluster_id"));

        // Cluster mode with a scene instead routes to the scene's config, config-credit-1.
        JSONObject scene = result(assertSuccess(post("ra_biz_query", "'topic_id':'" + TOPIC
                + "','query_mode':'CLUSTER_QUERY_MODE'," + SCENE + ",'plain_msg':'cTM='")), "plain_result_msg");
        assertEquals("config-credit-1", scene.getString("config_uuid"));

        // A scene together with a session id is rejected.
        assertFailure(post("ra_biz_query", "'topic_id':'" + TOPIC + "','session_id':'" + sessionId + "'," + SCENE),
                "Scene is not supported in session query mode");
    }

    @Test
    public void raBizQueryV2ByClusterTopicOrScene() throws Exception {
        // One party entry; its plain data comes back as that party's data in the result.
        String entries = "'multi_party_entries':{'entry_list':[{'party_name':'bank','plain_data':'x=1'}]}";
        // An explicit cluster id, and the routing type is passed through to the result.
        JSONObject byCluster = result(assertSuccess(post("ra_biz_query_v2", "'topic_id':'" + TOPIC + "','cluster_id':'"
                + CLUSTER_B2 + "','biz_routing_type':'score'," + entries)), "plain_result_msg");
        assertEquals(CLUSTER_B2, byCluster.getString("cluster_id"));
        assertEquals("score", byCluster.getString("biz_routing_type"));
        assertEquals("x=1", byCluster.getJSONArray("parties").getJSONObject(0).getString("data"));

        // Without a cluster id or scene the query goes to the topic's default cluster, CLUSTER_A1.
        JSONObject byTopic = result(assertSuccess(post("ra_biz_query_v2", "'topic_id':'" + TOPIC + "'," + entries)),
                "plain_result_msg");
        assertEquals(CLUSTER_A1, byTopic.getString("cluster_id"));

        JSONObject byScene = result(assertSuccess(post("ra_biz_query_v2", "'topic_id':'" + TOPIC + "'," + SCENE
                + "," + entries)), "plain_result_msg");
        assertEquals("config-credit-1", byScene.getString("config_uuid"));

        // A scene id that is not in the database fails.
        assertFailure(post("ra_biz_query_v2", "'topic_id':'" + TOPIC + "','scene':{'scene_id':'unknown',"
                + "'scene_name':'credit'}"), "Unknown scene id");
    }

    /** polls until the result is ready (the stand-in needs two polls), then finishes the query */
    private static JSONObject pollAndFinish(String queryId) throws Exception {
        // Polls twice, finishes the query, and checks that the finished query id can no longer be
        // polled.
        String query = "'topic_id':'" + TOPIC + "','query_id':'" + queryId + "'";
        JSONObject first = assertSuccess(post("poll_async_biz_query_result", query));
        assertFalse(first.getBooleanValue("result_ready"));
        // Progress is 50 on the first poll and 100 on the second.
        assertEquals(50, first.getIntValue("progress_bar"));
        JSONObject ready = assertSuccess(post("poll_async_biz_query_result", query));
        assertTrue(ready.getBooleanValue("result_ready"));
        assertEquals(100, ready.getIntValue("progress_bar"));
        assertSuccess(post("finish_async_biz_query", query));
        assertFailure(post("poll_async_biz_query_result", query), "Unknown query id");
        return result(ready, "plain_result_msg");
    }

    @Test
    public void asyncRaBizQueryThenPollAndFinish() throws Exception {
        // The async form of a cluster-mode query; its result echoes the plain message.
        String queryId = assertSuccess(post("async_ra_biz_query", "'topic_id':'" + TOPIC
                + "','query_mode':'CLUSTER_QUERY_MODE','plain_msg':'cTE='")).getString("query_id");
        assertEquals("q1", pollAndFinish(queryId).getString("plain_msg"));
    }

    @Test
    public void asyncRaBizQueryV2ThenPollAndFinish() throws Exception {
        String queryId = assertSuccess(post("async_ra_biz_query_v2", "'topic_id':'" + TOPIC + "','cluster_id':'"
                + CLUSTER_B2 + "','multi_party_entries':{'entry_list':[{'plain_data':'y=2'}]}")).getString("query_id");
        // The query row records the cluster the query was routed to.
        assertEquals(CLUSTER_B2, hosts.database().jdbc().queryForObject(
                "SELECT enclave_node_cluster_id FROM query_id WHERE query_id = ?", String.class, queryId));
        JSONObject result = pollAndFinish(queryId);
        assertEquals("y=2", result.getJSONArray("parties").getJSONObject(0).getString("data"));
    }

    @Test
    public void createAsyncTaskRunsAsAnAsyncQuery() throws Exception {
        // task_config is a JSON string with escaped single quotes. The task runs as an async query
        // whose routing type is the task type, and whose only party data is the config, compared
        // below with double quotes.
        String taskId = assertSuccess(post("create_async_task", "'topic_id':'" + TOPIC
                + "','task_info':{'task_type':'train','task_config':'{\\'epochs\\':3}'}")).getString("task_id");
        JSONObject result = pollAndFinish(taskId);
        assertEquals("train", result.getString("biz_routing_type"));
        assertEquals("{'epochs':3}".replace('\'', '"'), result.getJSONArray("parties").getJSONObject(0).getString("data"));
    }

    @Test
    public void pollAndFinishOfAnUnknownQueryFail() throws Exception {
        // Polling and finishing both look the query id up in the database and fail on an unknown
        // id.
        assertFailure(post("poll_async_biz_query_result", "'topic_id':'" + TOPIC + "','query_id':'unknown'"),
                "Query id [unknown] is not in db");
        assertFailure(post("finish_async_biz_query", "'topic_id':'" + TOPIC + "','query_id':'unknown'"),
                "Query id [unknown] is not in db");
    }

    @Test
    public void heartbeatListsTheClustersWithNodes() throws Exception {
        // Although only CLUSTER_A1 is named as a tunnel cluster, the response lists both clusters
        // that have nodes.
        JSONArray clusters = assertSuccess(post("heartbeat", "'topic_id':'" + TOPIC + "','tunnel_cluster_ids':['"
                + CLUSTER_A1 + "']")).getJSONArray("enclave_cluster_ids");
        assertEquals(2, clusters.size());
        assertTrue(clusters.contains(CLUSTER_A1) && clusters.contains(CLUSTER_B2));

        assertFailure(post("heartbeat", "'topic_id':'unknown'"), "Unknown topicId");
    }

    @Test
    public void goLiveEnclaveConfig() throws Exception {
        // A new config for the credit scene is stored as ONLINE with its source as JSON. The
        // whitespace is stripped before comparing, so JSON formatting does not matter.
        assertSuccess(post("go_live_enclave_config", "'topic_id':'" + TOPIC + "'," + SCENE
                + ",'enclave_config_meta_info':{'config_uuid':'config-credit-2','config_version':'2.0.0',"
                + "'config_source':{'uri':'enclave://credit/2.0.0'}}"));
        assertEquals("ONLINE|{\"uri\":\"enclave://credit/2.0.0\"}", hosts.database().jdbc().queryForObject(
                "SELECT CONCAT(config_status, '|', config_source) FROM enclave_config WHERE config_id = 'config-credit-2'",
                String.class).replaceAll("\\s", ""));

        // scene-full already holds five configs, so a sixth is refused.
        assertFailure(post("go_live_enclave_config", "'topic_id':'" + TOPIC + "','scene':{'scene_id':'scene-full',"
                + "'scene_name':'full'},'enclave_config_meta_info':{'config_uuid':'full-6','config_version':'v1',"
                + "'config_source':{}}"), "more than 5");
    }

    @Test
    public void goOfflineEnclaveConfig() throws Exception {
        // ops-3 has a flow ratio of 0 and may go offline; ops-1, at 100, may not.
        assertSuccess(post("go_offline_enclave_config", "'topic_id':'" + TOPIC + "'," + OPS_SCENE
                + ",'enclave_config_meta_info':{'config_uuid':'ops-3','config_version':'v1'}"));
        assertEquals("OFFLINE", hosts.database().jdbc().queryForObject(
                "SELECT config_status FROM enclave_config WHERE config_id = 'ops-3'", String.class));

        assertFailure(post("go_offline_enclave_config", "'topic_id':'" + TOPIC + "'," + OPS_SCENE
                + ",'enclave_config_meta_info':{'config_uuid':'ops-1','config_version':'v1'}"), "is not zero");
    }

    @Test
    public void setEnclaveConfigFlowRatio() throws Exception {
        // The %d fills ops-2's percent: 60 + 40 = 100 is accepted and stored as flowRatio 40, and
        // 60 + 30 = 90 is rejected.
        String ratios = "'config_flow_ratio_list':[{'config_meta_info':{'config_uuid':'ops-1','config_version':'v1'},"
                + "'gray_percent':60},{'config_meta_info':{'config_uuid':'ops-2','config_version':'v1'},'gray_percent':%d}]";
        assertSuccess(post("set_enclave_config_flow_ratio", "'topic_id':'" + TOPIC + "'," + OPS_SCENE + ","
                + String.format(ratios, 40)));
        assertEquals("{\"flowRatio\":40}", hosts.database().jdbc().queryForObject(
                "SELECT struct_info FROM enclave_config WHERE config_id = 'ops-2'", String.class));

        assertFailure(post("set_enclave_config_flow_ratio", "'topic_id':'" + TOPIC + "'," + OPS_SCENE + ","
                + String.format(ratios, 30)), "not 100%");
    }

    @Test
    public void queryEnclaveConfigInfoOfAScene() throws Exception {
        // config-credit-1 is online and loaded, while ops-2 is online but not loaded.
        JSONObject credit = assertSuccess(post("query_enclave_config_info", "'topic_id':'" + TOPIC + "'," + SCENE
                + ",'enclave_config_meta_info_list':[{'config_uuid':'config-credit-1'}]"))
                .getJSONArray("enclave_config_info_list").getJSONObject(0);
        assertEquals("config-credit-1", credit.getJSONObject("enclave_config_meta_info").getString("config_uuid"));
        assertEquals("ONLINE", credit.getString("enclave_config_status"));
        assertEquals("LOADED", credit.getString("enclave_config_load_status"));
        assertEquals("NOT_LOADED", assertSuccess(post("query_enclave_config_info", "'topic_id':'" + TOPIC + "',"
                + OPS_SCENE + ",'enclave_config_meta_info_list':[{'config_uuid':'ops-2'}]"))
                .getJSONArray("enclave_config_info_list").getJSONObject(0).getString("enclave_config_load_status"));

        // A scene name that does not match the scene id fails.
        assertFailure(post("query_enclave_config_info", "'topic_id':'" + TOPIC
                + "','scene':{'scene_id':'scene-credit','scene_name':'other'}"), "is not corresponding to the scene id");
    }
}
