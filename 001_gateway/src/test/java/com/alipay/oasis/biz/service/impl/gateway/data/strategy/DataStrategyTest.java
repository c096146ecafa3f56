/*
 * Tests DataStrategy's choice rules in two ways: on node lists built in memory, and on a
 * DataContainer over a TestDatabase. An enclave node of a cluster must not be offline, and one in
 * the gateway's zone wins over one in another zone. A cluster id list is legal only if every id in
 * it belongs to the topic. A session node is chosen differently for a biz query than for setting
 * the biz key.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveNodeInfo;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.test.TestDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataStrategyTest {

    /**
     * Every node gets the same host; only the id, zone and status vary between cases.
     */
    private static EnclaveNodeDO node(String id, String zone, Common.EnclaveNodeStatus status) {
        EnclaveNodeInfo info = new EnclaveNodeInfo();
        info.setHost("127.0.0.1:1");
        info.setZone(zone);
        info.setStatus(status);
        EnclaveNodeDO node = new EnclaveNodeDO();
        node.setEnclaveNodeId(id);
        node.setStructInfo(info);
        return node;
    }

    @Test
    public void clusterNodeIsInClusterAndPrefersTheGatewaysZone() {
        // Repeated 20 times so that a choice that depended on chance would show up in some round.
        for (int i = 0; i < 20; i++) {
            List<EnclaveNodeDO> nodes = new ArrayList<>(Arrays.asList(
                    node("offline", "ZONE_A", Common.EnclaveNodeStatus.ENCLAVE_OFFLINE),
                    node("other-zone", "ZONE_B", Common.EnclaveNodeStatus.ENCLAVE_IN_CLUSTER)));
            // The only node in ZONE_A is offline, so the in-cluster node of ZONE_B is chosen.
            assertEquals("other-zone", DataStrategy.getAInClusterEnclaveNode(nodes, "ZONE_A").getEnclaveNodeId());
            // Zones compare without regard to case, so "zone_a" matches ZONE_A, and a node in
            // ENCLAVE_LEADER_RA also counts as a cluster node.
            nodes.add(node("leader", "zone_a", Common.EnclaveNodeStatus.ENCLAVE_LEADER_RA));
            assertEquals("leader", DataStrategy.getAInClusterEnclaveNode(nodes, "ZONE_A").getEnclaveNodeId());
        }
        // With only an offline node there is nothing to choose, and the result is null.
        assertNull(DataStrategy.getAInClusterEnclaveNode(
                new ArrayList<>(Arrays.asList(node("offline", "ZONE_A", Common.EnclaveNodeStatus.ENCLAVE_OFFLINE))),
                "ZONE_A"));
    }

    @Test
    public void clusterIdListIsLegalWhenTheTopicHasAllItsClusters() {
        // Duplicates are allowed, since both "a" entries are in {a, b}; "c" is not, so the second
        // list is illegal.
        assertTrue(DataStrategy.isClusterIdListLegal(Arrays.asList("a", "a"), Arrays.asList("a", "b")));
        assertFalse(DataStrategy.isClusterIdListLegal(Arrays.asList("a", "c"), Arrays.asList("a", "b")));
    }

    @Test
    public void sessionNodeIsInSessionAndTheLeaderIsTheLastResort() {
        try (TestDatabase database = new TestDatabase()) {
            database.enclaveNode("n1", "c1", "h1", "ZONE_B", "ENCLAVE_IN_CLUSTER");
            database.enclaveNode("n2", "c1", "h2", "ZONE_A", "ENCLAVE_IN_CLUSTER");
            database.session("s1", "c1", "sn1", false);
            // All three session nodes start offline, and sn3 points at an enclave node that does
            // not exist.
            database.sessionNode("sn1", "s1", "n1", "SESSION_OFFLINE");
            database.sessionNode("sn2", "s1", "n2", "SESSION_OFFLINE");
            // refers to an enclave node that is no longer there
            database.sessionNode("sn3", "s1", "gone", "SESSION_OFFLINE");
            DataContainer dataContainer = database.dataContainer();

            // no node in session: no node for a query, the leader for the biz key
            assertNull(DataStrategy.getAnEnclaveForBizQuery("s1", dataContainer, "ZONE_A"));
            // Setting the biz key falls back to the session's leader n1, even though n1 is in
            // ZONE_B and the gateway asks for ZONE_A.
            assertEquals("n1", DataStrategy.getAnEnclaveForSetBizKey("s1", dataContainer, "ZONE_A").getEnclaveNodeId());

            // Rewrites every session node's struct_info to in-session, and the full refresh makes
            // the cache see it.
            database.jdbc().update("UPDATE session_node SET struct_info = '{\"status\":\"SESSION_IN_SESSION\"}'");
            dataContainer.refreshAllCache();
            for (int i = 0; i < 20; i++) {
                // Both n1 and n2 are in session, so the query in ZONE_A always picks n2, which is
                // in that zone. In ZONE_B the biz key goes to n1.
                assertEquals("n2", DataStrategy.getAnEnclaveForBizQuery("s1", dataContainer, "ZONE_A").getEnclaveNodeId());
                assertEquals("n1", DataStrategy.getAnEnclaveForSetBizKey("s1", dataContainer, "ZONE_B").getEnclaveNodeId());
            }
        }
    }
}
