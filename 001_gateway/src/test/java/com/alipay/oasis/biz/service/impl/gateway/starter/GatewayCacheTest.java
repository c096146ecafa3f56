/*
 * Starts a full gateway over GatewayHosts and checks that its DataContainer follows the child
 * nodes under the notification path, and also a timed full reload. Each change is first made only
 * in the database and shown to be invisible to the cache. Then it is announced by creating,
 * updating or deleting a child node, and the test polls until the cache shows it.
 */
package com.alipay.oasis.biz.service.impl.gateway.starter;

import static com.alipay.oasis.test.GatewayHosts.CLUSTER_A1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.proto.ZkNotification;
import com.alipay.oasis.test.GatewayHosts;
import com.alipay.oasis.test.TestDatabase;

import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.Test;

/**
 * The caches follow ZooKeeper notifications and are reloaded in full at a fixed rate.
 */
public class GatewayCacheTest {
    private static final String NOTIFICATIONS = "/oasis/gateway/cache_notification";

    /**
     * Polls every 50 ms for up to 10 seconds, then fails with the description.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /**
     * Each notification's payload is a serialised ZkNotificationGatewayReloadData holding the
     * cluster or session id.
     */
    private static byte[] notification(String id) {
        return ZkNotification.ZkNotificationGatewayReloadData.newBuilder().setId(id).build().toByteArray();
    }

    @Test
    public void childrenAddedUpdatedAndRemovedRefreshTheCaches() throws Exception {
        // A full reload period of 3 600 000 ms, one hour, so after the first load only
        // notifications can change the cache during the test.
        try (GatewayHosts hosts = new GatewayHosts();
             GatewayServer gateway = hosts.startGateway("ZONE_A", "", 3600_000);
             CuratorFramework zooKeeper = CuratorFrameworkFactory.newClient(hosts.zooKeeperConnectString(),
                     new RetryOneTime(100))) {
            zooKeeper.start();
            TestDatabase database = hosts.database();
            DataContainer cache = gateway.getBean(DataContainer.class);
            // The first load brings the two nodes of CLUSTER_A1 from the sample data.
            await("the first full reload", () -> cache.getEnclaveNodes(CLUSTER_A1).size() == 2);

            // enclave clusters: added and updated refresh the cluster, removed drops it
            database.enclaveNode("node-a1-3", CLUSTER_A1, "127.0.0.1:1", "ZONE_A", "ENCLAVE_IN_CLUSTER");
            // A row written behind the cache does not show until a notification arrives.
            assertEquals(2, cache.getEnclaveNodes(CLUSTER_A1).size());
            String cluster = NOTIFICATIONS + "/enclave_cluster/" + CLUSTER_A1;
            // Creating the child fires an added event, which refreshes the cluster and shows three
            // nodes.
            zooKeeper.create().forPath(cluster, notification(CLUSTER_A1));
            await("the added cluster", () -> cache.getEnclaveNodes(CLUSTER_A1).size() == 3);
            database.jdbc().update("DELETE FROM enclave_node WHERE enclave_node_id = 'node-a1-3'");
            // Setting data fires an updated event, which reloads the cluster after the row
            // deletion.
            zooKeeper.setData().forPath(cluster, notification(CLUSTER_A1));
            await("the updated cluster", () -> cache.getEnclaveNodes(CLUSTER_A1).size() == 2);
            // Moves node-a1-1 to ZONE_C in the database only; the cache still answers ZONE_A.
            database.jdbc().update("UPDATE enclave_node SET struct_info = REPLACE(struct_info, 'ZONE_A', 'ZONE_C') "
                    + "WHERE enclave_node_id = 'node-a1-1'");
            assertEquals("ZONE_A", cache.getEnclaveNode("node-a1-1").fetchStructInfoCopy().getZone());
            // Deleting the child drops the cluster from the cache, so the lookup falls through to
            // the database and sees ZONE_C.
            zooKeeper.delete().forPath(cluster);
            await("the removed cluster", () -> "ZONE_C".equals(cache.getEnclaveNode("node-a1-1").fetchStructInfoCopy()
                    .getZone()));

            // sessions: the same for a session and its nodes
            database.session("s1", CLUSTER_A1, "sn1", false);
            database.sessionNode("sn1", "s1", "node-a1-1", "SESSION_IN_SESSION");
            String session = NOTIFICATIONS + "/session/s1";
            zooKeeper.create().forPath(session, notification("s1"));
            // a cached session is the same object on every call, the database gives a new one each time
            await("the added session", () -> cache.getSessionNodeCluster("s1") == cache.getSessionNodeCluster("s1"));
            assertEquals("node-a1-1", cache.getLeaderEnclave("s1").getEnclaveNodeId());
            // The database now points at node-a1-2, but the cached session still answers
            // node-a1-1.
            database.jdbc().update("UPDATE session_node SET enclave_node_id = 'node-a1-2'");
            assertEquals("node-a1-1", cache.getLeaderEnclave("s1").getEnclaveNodeId());
            zooKeeper.setData().forPath(session, notification("s1"));
            await("the updated session", () -> "node-a1-2".equals(cache.getLeaderEnclave("s1").getEnclaveNodeId()));
            // The row is set back before the delete, so only a lookup that reaches the database
            // after the cached entry is dropped gives node-a1-1 again.
            database.jdbc().update("UPDATE session_node SET enclave_node_id = 'node-a1-1'");
            zooKeeper.delete().forPath(session);
            await("the removed session", () -> "node-a1-1".equals(cache.getLeaderEnclave("s1").getEnclaveNodeId()));
        }
    }

    @Test
    public void fullReloadPicksUpRowsWrittenBehindTheCache() throws Exception {
        try (GatewayHosts hosts = new GatewayHosts();
             GatewayServer gateway = hosts.startGateway("ZONE_A", "", 200)) {
            DataContainer cache = gateway.getBean(DataContainer.class);
            await("the first full reload", () -> cache.getEnclaveNodes(CLUSTER_A1).size() == 2);
            // No notification is sent, so only a later full reload can bring in the third node.
            hosts.database().enclaveNode("node-a1-3", CLUSTER_A1, "127.0.0.1:1", "ZONE_A", "ENCLAVE_IN_CLUSTER");
            await("the next full reload", () -> cache.getEnclaveNodes(CLUSTER_A1).size() == 3);
        }
    }
}
