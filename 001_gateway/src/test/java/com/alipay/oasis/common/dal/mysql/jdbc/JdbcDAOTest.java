/*
 * Seeds one fresh database with rows for every table the JDBC DAOs read, through positional
 * INSERTs and TestDatabase helpers, then reads each table back through its DAO. It checks counts
 * per key, lookups by id, null for an unknown key, and that the JSON struct_info column is parsed
 * into typed fields, including a NULL column. The database is created once for the class and
 * dropped after its tests.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigDO;
import com.alipay.oasis.common.dal.mysql.dataobject.QueryIdDO;
import com.alipay.oasis.common.dal.mysql.dataobject.SessionNodeClusterDO;
import com.alipay.oasis.common.dal.mysql.doinfo.QueryIdInfo;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.test.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcDAOTest {
    /**
     * Shared by all tests of the class; created before the first and dropped after the last.
     */
    private static TestDatabase database;

    @BeforeClass
    public static void createDatabase() {
        database = new TestDatabase();
    }

    @AfterClass
    public static void dropDatabase() {
        database.close();
    }

    @Test
    public void everyQueryReadsItsRows() {
        JdbcTemplate jdbc = database.jdbc();
        // INSERT without column names depends on the column order in schema.sql.
        jdbc.update("INSERT INTO cluster_manager_info VALUES ('ZONE_A', '127.0.0.1:1')");
        jdbc.update("INSERT INTO topic_default_enclave_node_cluster VALUES ('t1', 'c1')");
        jdbc.update("INSERT INTO enclave_node_cluster_topic VALUES ('c1', 't1'), ('c2', 't1'), ('c3', 't2')");
        database.enclaveNode("n1", "c1", "127.0.0.1:2", "ZONE_A", "ENCLAVE_IN_CLUSTER");
        database.enclaveNode("n2", "c1", "127.0.0.1:3", "ZONE_B", "ENCLAVE_OFFLINE");
        database.enclaveNode("n3", "c2", "127.0.0.1:4", "ZONE_A", "ENCLAVE_LEADER_RA");
        database.session("s1", "c1", "sn1", true);
        database.sessionNode("sn1", "s1", "n1", "SESSION_IN_SESSION");
        database.sessionNode("sn2", "s1", "n2", "SESSION_OFFLINE");
        jdbc.update("INSERT INTO scene VALUES ('scene1', 'name1', 't1')");
        jdbc.update("INSERT INTO enclave_config VALUES ('cfg1', 'scene1', 'v1', '{\"uri\":\"u\"}', 'ONLINE', "
                + "'{\"flowRatio\":60}'), ('cfg2', 'scene1', 'v1', '{}', 'OFFLINE', NULL)");
        jdbc.update("INSERT INTO enclave_config_map VALUES ('cfg1', 'n1', 'LOADED'), ('cfg1', 'n3', 'NOT_LOADED')");

        assertEquals("127.0.0.1:1", new JdbcClusterManagerInfoDAO(jdbc).queryByZone("ZONE_A").getHost());
        // An unknown zone yields null rather than an exception.
        assertNull(new JdbcClusterManagerInfoDAO(jdbc).queryByZone("ZONE_C"));
        assertEquals("c1", new JdbcTopicDefaultEnclaveNodeClusterDAO(jdbc).queryByTopic("t1").getEnclaveNodeClusterId());
        // t1 is linked to c1 and c2, while c3 belongs to t2, so 2.
        assertEquals(2, new JdbcEnclaveNodeClusterTopicDAO(jdbc).queryByTopic("t1").size());

        JdbcEnclaveNodeDAO enclaveNodeDAO = new JdbcEnclaveNodeDAO(jdbc);
        assertEquals(3, enclaveNodeDAO.queryAll().size());
        // c1 holds n1 and n2; n2 is offline and in ZONE_B, so the count ignores status and zone.
        assertEquals(2, enclaveNodeDAO.queryByEnclaveNodeCluster("c1").size());
        assertEquals(Common.EnclaveNodeStatus.ENCLAVE_LEADER_RA,
                enclaveNodeDAO.querySingle("n3").fetchStructInfoCopy().getStatus());
        assertEquals("ZONE_B", enclaveNodeDAO.querySingle("n2").fetchStructInfoCopy().getZone());

        JdbcSessionNodeClusterDAO sessionNodeClusterDAO = new JdbcSessionNodeClusterDAO(jdbc);
        assertEquals(1, sessionNodeClusterDAO.queryAll().size());
        SessionNodeClusterDO session = sessionNodeClusterDAO.querySingle("s1");
        assertEquals("sn1", session.fetchStructInfoCopy().getLeader());
        // The unquoted JSON boolean written by session comes back as true.
        assertTrue(session.fetchStructInfoCopy().getExpired());

        JdbcSessionNodeDAO sessionNodeDAO = new JdbcSessionNodeDAO(jdbc);
        assertEquals(2, sessionNodeDAO.queryAll().size());
        // Both session nodes belong to s1, the offline sn2 included.
        assertEquals(2, sessionNodeDAO.queryBySessionNodeCluster("s1").size());
        assertEquals(Common.SessionNodeStatus.SESSION_OFFLINE,
                sessionNodeDAO.querySingle("sn2").fetchStructInfoCopy().getStatus());

        assertEquals("t1", new JdbcSceneDAO(jdbc).querySingle("scene1").getTopicId());
        JdbcEnclaveConfigDAO enclaveConfigDAO = new JdbcEnclaveConfigDAO(jdbc);
        // Both configs of scene1 count, ONLINE and OFFLINE alike.
        assertEquals(2, enclaveConfigDAO.queryBySceneId("scene1").size());
        EnclaveConfigDO config = enclaveConfigDAO.querySingle("cfg1");
        assertEquals(60, config.fetchStructInfoCopy().getFlowRatio());
        assertEquals("ONLINE", config.getConfigStatus());
        // cfg2's struct column is NULL, yet an info object still comes back and its flow ratio
        // reads 0.
        assertEquals(0, enclaveConfigDAO.querySingle("cfg2").fetchStructInfoCopy().getFlowRatio());
        // cfg1 is mapped to n1 and n3, whatever their load state.
        assertEquals(2, new JdbcEnclaveConfigMapDAO(jdbc).queryByEnclaveConfigId("cfg1").size());

        JdbcQueryIdDAO queryIdDAO = new JdbcQueryIdDAO(jdbc);
        QueryIdDO queryIdDO = new QueryIdDO();
        queryIdDO.setQueryId("q1");
        queryIdDO.setTopicId("t1");
        queryIdDO.setEnclaveNodeClusterId("c1");
        QueryIdInfo queryIdInfo = new QueryIdInfo();
        queryIdInfo.setEnclaveNodeId("n1");
        queryIdDO.setStructInfo(queryIdInfo);
        // insert reports one affected row.
        assertEquals(1, queryIdDAO.insert(queryIdDO));
        QueryIdDO stored = queryIdDAO.querySingle("q1");
        assertEquals("n1", stored.fetchStructInfoCopy().getEnclaveNodeId());
        // The session id was never set, so it stays null after the round trip.
        assertNull(stored.fetchStructInfoCopy().getSessionId());
        // Each call must return a distinct instance.
        assertFalse(stored.fetchStructInfoCopy() == stored.fetchStructInfoCopy());
    }
}
