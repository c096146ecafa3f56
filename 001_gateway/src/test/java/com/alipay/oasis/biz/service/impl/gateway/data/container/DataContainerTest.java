/*
 * Tests DataContainer against a fresh TestDatabase in each test. Lookups fall through to the
 * database on a cache miss. refreshAllCache fills the caches, and per-cluster and per-session
 * refresh and delete calls then update or drop entries. The last test checks that a slow full
 * reload cannot overwrite entries loaded by a targeted refresh while it was running. It does this
 * with DAOs whose queryAll blocks on a latch, and the pause and refreshWhileAReloadHoldsOlderRows
 * helpers carry out the handshake with the reloading thread.
 */
package com.alipay.oasis.biz.service.impl.gateway.data.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeDO;
import com.alipay.oasis.common.dal.mysql.jdbc.JdbcEnclaveNodeDAO;
import com.alipay.oasis.common.dal.mysql.jdbc.JdbcSessionNodeDAO;
import com.alipay.oasis.test.TestDatabase;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataContainerTest {
    private TestDatabase database;
    private DataContainer dataContainer;
    /** the latches that full reloads, holding their rows, wait on */
    private final BlockingQueue<CountDownLatch> pausedReloads = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // A new database per test, closed in tearDown, so no rows or cache state carry over.
        database = new TestDatabase();
        dataContainer = database.dataContainer();
    }

    @After
    public void tearDown() {
        database.close();
    }

    private String host(String nodeId) {
        // Reads the host from the cached or loaded node's struct info; the node must exist.
        return dataContainer.getEnclaveNode(nodeId).fetchStructInfoCopy().getHost();
    }

    @Test
    public void enclaveNodesComeFromTheDatabaseOnACacheMissAndFollowRefreshAndDelete() {
        database.enclaveNode("n1", "c1", "h1", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        // nothing cached yet: answered from the database
        assertEquals("h1", host("n1"));
        // Before any refresh the cluster's node list also comes straight from the database.
        assertEquals(1, dataContainer.getEnclaveNodes("c1").size());

        // After the full load, the database changes below stay invisible until a targeted refresh.
        dataContainer.refreshAllCache();
        // Rewrites the host inside the JSON struct_info from h1 to h2.
        database.jdbc().update("UPDATE enclave_node SET struct_info = REPLACE(struct_info, 'h1', 'h2')");
        database.enclaveNode("n2", "c1", "h3", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        // the cache answers until the cluster is refreshed
        assertEquals("h1", host("n1"));
        assertEquals(1, dataContainer.getEnclaveNodes("c1").size());

        // Refreshing cluster c1 brings in both the changed host of n1 and the new node n2.
        dataContainer.refreshCacheEnclave("c1");
        assertEquals("h2", host("n1"));
        assertEquals(2, dataContainer.getEnclaveNodes("c1").size());

        // The row is deleted before the cluster is dropped from the cache. Later lookups miss the
        // cache and read the database, which no longer has n2: one node is left, and n2 is null.
        database.jdbc().update("DELETE FROM enclave_node WHERE enclave_node_id = 'n2'");
        dataContainer.deleteCacheEnclave("c1");
        assertEquals(1, dataContainer.getEnclaveNodes("c1").size());
        assertNull(dataContainer.getEnclaveNode("n2"));
    }

    @Test
    public void sessionsComeFromTheDatabaseOnACacheMissAndFollowRefreshAndDelete() {
        database.enclaveNode("n1", "c1", "h1", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        database.enclaveNode("n2", "c1", "h2", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        database.session("s1", "c1", "sn1", false);
        database.sessionNode("sn1", "s1", "n1", "SESSION_IN_SESSION");
        // Session s1 is created naming sn1, whose enclave node is n1, so the leader is n1 and the
        // cluster is c1.
        assertEquals("n1", dataContainer.getLeaderEnclave("s1").getEnclaveNodeId());
        assertEquals("c1", dataContainer.getEnclaveNodeClusterIdBySessionId("s1"));
        // An unknown session gives null rather than an exception.
        assertNull(dataContainer.getLeaderEnclave("unknown"));

        dataContainer.refreshAllCache();
        // Moves every session node to n2 while the cached session still answers n1.
        database.jdbc().update("UPDATE session_node SET enclave_node_id = 'n2'");
        assertEquals("n1", dataContainer.getLeaderEnclave("s1").getEnclaveNodeId());

        dataContainer.refreshCacheSession("s1");
        assertEquals("n2", dataContainer.getLeaderEnclave("s1").getEnclaveNodeId());

        // With the rows gone and the cached session dropped, the lookup misses in both places and
        // gives null.
        database.jdbc().update("DELETE FROM session_node_cluster");
        dataContainer.deleteCacheSession("s1");
        assertNull(dataContainer.getSessionNodeCluster("s1"));
    }

    /**
     * Called from inside a DAO's queryAll on the reloading thread. It publishes a latch for the
     * test thread, then blocks until that latch is released, and only then returns rows read
     * before the wait. So the reload applies rows older than any update made in the meantime. An
     * interrupt while waiting becomes an IllegalStateException.
     */
    private <T> List<T> pause(List<T> rows) {
        CountDownLatch release = new CountDownLatch(1);
        pausedReloads.add(release);
        try {
            release.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /**
     * take blocks until the reload has paused in some queryAll. The test then updates the database
     * and starts the targeted refresh. join(500) gives the refresh up to half a second to finish
     * while the reload is still held, and it keeps the test from hanging if the refresh waits for
     * the reload. Releasing the latch lets the reload apply its older rows. The final join waits
     * for the refresh in any case.
     */
    private void refreshWhileAReloadHoldsOlderRows(String update, Runnable refresh) throws InterruptedException {
        CountDownLatch release = pausedReloads.take();
        database.jdbc().update(update);
        Thread refreshing = new Thread(refresh);
        refreshing.start();
        refreshing.join(500);
        release.countDown();
        refreshing.join();
    }

    @Test
    public void refreshesDuringAFullReloadAreNotUndoneByItsOlderRows() throws Exception {
        database.enclaveNode("n1", "c1", "h1", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        database.enclaveNode("n2", "c1", "h3", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        database.session("s1", "c1", "sn1", false);
        database.sessionNode("sn1", "s1", "n1", "SESSION_IN_SESSION");
        // Swaps in caches whose DAO pauses every full load. The test sits in DataContainer's
        // package so it can assign these fields.
        dataContainer.enclaveNodeCache = new EnclaveNodeCache(new JdbcEnclaveNodeDAO(database.jdbc()) {
            @Override
            public List<EnclaveNodeDO> queryAll() {
                return pause(super.queryAll());
            }
        });
        dataContainer.sessionNodeCache = new SessionNodeCache(new JdbcSessionNodeDAO(database.jdbc()) {
            @Override
            public List<SessionNodeDO> queryAll() {
                return pause(super.queryAll());
            }
        });
        // The full reload runs on its own thread and blocks once in each of the two queryAll
        // calls.
        Thread reload = new Thread(dataContainer::refreshAllCache);
        reload.start();
        refreshWhileAReloadHoldsOlderRows("UPDATE enclave_node SET struct_info = REPLACE(struct_info, 'h1', 'h2')",
                () -> dataContainer.refreshCacheEnclave("c1"));
        refreshWhileAReloadHoldsOlderRows("UPDATE session_node SET enclave_node_id = 'n2'",
                () -> dataContainer.refreshCacheSession("s1"));
        reload.join();

        // Both values come from the targeted refreshes, not from the rows the reload read before
        // the updates.
        assertEquals("h2", host("n1"));
        assertEquals("n2", dataContainer.getLeaderEnclave("s1").getEnclaveNodeId());
    }
}
