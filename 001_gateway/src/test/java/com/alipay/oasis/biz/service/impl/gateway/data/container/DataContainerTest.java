package com.alipay.oasis.biz.service.impl.gateway.data.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.oasis.test.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataContainerTest {
    private TestDatabase database;
    private DataContainer dataContainer;

    @Before
    public void setUp() {
        database = new TestDatabase();
        dataContainer = database.dataContainer();
    }

    @After
    public void tearDown() {
        database.close();
    }

    private String host(String nodeId) {
        return dataContainer.getEnclaveNode(nodeId).fetchStructInfoCopy().getHost();
    }

    @Test
    public void enclaveNodesComeFromTheDatabaseOnACacheMissAndFollowRefreshAndDelete() {
        database.enclaveNode("n1", "c1", "h1", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        // nothing cached yet: answered from the database
        assertEquals("h1", host("n1"));
        assertEquals(1, dataContainer.getEnclaveNodes("c1").size());

        dataContainer.refreshAllCache();
        database.jdbc().update("UPDATE enclave_node SET struct_info = REPLACE(struct_info, 'h1', 'h2')");
        database.enclaveNode("n2", "c1", "h3", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        // the cache answers until the cluster is refreshed
        assertEquals("h1", host("n1"));
        assertEquals(1, dataContainer.getEnclaveNodes("c1").size());

        dataContainer.refreshCacheEnclave("c1");
        assertEquals("h2", host("n1"));
        assertEquals(2, dataContainer.getEnclaveNodes("c1").size());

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
        assertEquals("n1", dataContainer.getLeaderEnclave("s1").getEnclaveNodeId());
        assertEquals("c1", dataContainer.getEnclaveNodeClusterIdBySessionId("s1"));
        assertNull(dataContainer.getLeaderEnclave("unknown"));

        dataContainer.refreshAllCache();
        database.jdbc().update("UPDATE session_node SET enclave_node_id = 'n2'");
        assertEquals("n1", dataContainer.getLeaderEnclave("s1").getEnclaveNodeId());

        dataContainer.refreshCacheSession("s1");
        assertEquals("n2", dataContainer.getLeaderEnclave("s1").getEnclaveNodeId());

        database.jdbc().update("DELETE FROM session_node_cluster");
        dataContainer.deleteCacheSession("s1");
        assertNull(dataContainer.getSessionNodeCluster("s1"));
    }
}
