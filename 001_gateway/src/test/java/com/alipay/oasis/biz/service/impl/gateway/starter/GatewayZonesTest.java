/*
 * Checks cross-zone routing against local hosts: it moves sample cluster B2 into ZONE_B, then
 * starts a ZONE_B gateway, a ZONE_A gateway given the ZONE_B gateway's address, and a ZONE_A
 * gateway given no other zone. A business query for B2 sent to the linked ZONE_A gateway succeeds
 * and its decoded result names B2, while the same query to the lone gateway is refused with a zone
 * error.
 */
package com.alipay.oasis.biz.service.impl.gateway.starter;

import static com.alipay.oasis.test.GatewayHosts.CLUSTER_B2;
import static com.alipay.oasis.test.GatewayHosts.TOPIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.test.GatewayHosts;

import java.util.Base64;

import org.junit.Test;

/**
 * A node in another zone is served by that zone's gateway.
 */
public class GatewayZonesTest {
    /**
     * Single quotes stand for double quotes, which post swaps in before sending.
     */
    private static final String QUERY = "{'header':{'biz_id':'test'},'topic_id':'" + TOPIC + "','cluster_id':'"
            + CLUSTER_B2 + "','multi_party_entries':{'entry_list':[{'plain_data':'z=3'}]}}";

    @Test
    public void requestForANodeInAnotherZoneGoesToThatZonesGateway() throws Exception {
        try (GatewayHosts hosts = new GatewayHosts()) {
            // Rewrites ZONE_A to ZONE_B only inside the struct info of B2's nodes, before any
            // gateway is started; A1's nodes stay in ZONE_A.
            hosts.database().jdbc().update("UPDATE enclave_node SET struct_info = REPLACE(struct_info, 'ZONE_A', "
                    + "'ZONE_B') WHERE enclave_node_cluster_id = ?", CLUSTER_B2);
            // zoneB is opened first because zoneA's remote gateway list needs its port, and the
            // three close in reverse order; 3600_000 ms is one hour between refreshes.
            try (GatewayServer zoneB = hosts.startGateway("ZONE_B", "", 3600_000);
                 GatewayServer zoneA = hosts.startGateway("ZONE_A", "zone_b=http://127.0.0.1:" + zoneB.getPort(),
                         3600_000);
                 GatewayServer alone = hosts.startGateway("ZONE_A", "", 3600_000)) {
                JSONObject response = hosts.post(zoneA, "ra_biz_query_v2", QUERY);
                assertTrue(response.getJSONObject("header").getBooleanValue("is_success"));
                JSONObject result = JSONObject.parseObject(
                        new String(Base64.getDecoder().decode(response.getString("plain_result_msg"))));
                assertEquals(CLUSTER_B2, result.getString("cluster_id"));
                assertEquals(2, hosts.post(zoneA, "get_enclave_report", "{'header':{'biz_id':'test'},'topic_id':'"
                        + TOPIC + "'}").getJSONArray("enclave_quote_entrys").size());

                // a gateway that knows no other zone can not serve the node
                JSONObject refused = hosts.post(alone, "ra_biz_query_v2", QUERY);
                assertFalse(refused.getJSONObject("header").getBooleanValue("is_success"));
                assertEquals("No gateway for zone [ZONE_B]", refused.getJSONObject("header").getString("error_msg"));
            }
        }
    }
}
