/*
 * Calls GatewayTrServiceImpl methods directly, wired through setters to one TestDatabase shared by
 * the class, and checks the response header of calls that fail. Failed session lookups map to the
 * EXPIRED_SESSION code. Other failures carry only a message.
 */
package com.alipay.oasis.biz.service.impl.gateway.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.oasis.common.dal.mysql.jdbc.JdbcEnclaveNodeClusterTopicDAO;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.test.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The failed response header that buildErrorResponseHeader gives through ServiceFrame.
 */
public class GatewayTrServiceImplErrorTest {
    private static TestDatabase database;
    private static GatewayTrServiceImpl service;
    /**
     * The biz id is set because HeaderBuilder.validateRequestHeader rejects a header without one.
     */
    private static final Common.RequestHeader HEADER = Common.RequestHeader.newBuilder().setBizId("biz").build();

    @BeforeClass
    public static void setUp() {
        database = new TestDatabase();
        // Maps topic t1 to default cluster c1; no enclave node is inserted for c1.
        database.jdbc().update("INSERT INTO topic_default_enclave_node_cluster VALUES ('t1', 'c1')");
        // The last argument marks this session as expired.
        database.session("expired", "c1", "sn1", true);
        service = new GatewayTrServiceImpl();
        service.setDataContainer(database.dataContainer());
        service.setEnclaveNodeClusterTopicDAO(new JdbcEnclaveNodeClusterTopicDAO(database.jdbc()));
        service.setOasisAppConfiguration(new OasisAppConfiguration("ZONE_A"));
    }

    @AfterClass
    public static void tearDown() {
        database.close();
    }

    /**
     * Each call asks for msg3 on topic t1, and only the response header is kept.
     */
    private static Common.ResponseHeader msg3(String sessionId) {
        return service.raFetchMsg3(Gateway.GatewayRaFetchMsg3Request.newBuilder().setHeader(HEADER)
                .setTopicId("t1").setSessionId(sessionId).build()).getHeader();
    }

    @Test
    public void unknownOrExpiredSessionGivesExpiredSession() {
        // An unknown session and an expired one give the same code, for msg3 and for a biz query
        // alike.
        for (Common.ResponseHeader header : new Common.ResponseHeader[] {msg3("unknown"), msg3("expired"),
                service.raBizQuery(Gateway.GatewayRaBizQueryRequest.newBuilder().setHeader(HEADER)
                        .setTopicId("t1").setSessionId("unknown").build()).getHeader()}) {
            assertFalse(header.getIsSuccess());
            assertEquals(Common.ErrorCode.EXPIRED_SESSION, header.getErrorCode());
        }
    }

    @Test
    public void otherFailuresGiveNoErrorCode() {
        // An unknown topic fails with only a message and no error code.
        Common.ResponseHeader unknownTopic = service.getEnclaveReport(Gateway.GatewayGetEnclaveReportRequest
                .newBuilder().setHeader(HEADER).setTopicId("unknown").build()).getHeader();
        assertFalse(unknownTopic.getIsSuccess());
        assertEquals("Unknown topicId id [unknown]", unknownTopic.getErrorMsg());
        assertFalse(unknownTopic.hasErrorCode());

        // The topic t1 is known but has no cluster with enclave nodes. The message goes on past
        // this prefix, hence startsWith.
        Common.ResponseHeader noClusters = service.getEnclaveReport(Gateway.GatewayGetEnclaveReportRequest
                .newBuilder().setHeader(HEADER).setTopicId("t1").build()).getHeader();
        assertFalse(noClusters.getIsSuccess());
        assertTrue(noClusters.getErrorMsg().startsWith("No enclave node cluster for topic [t1]"));
        assertFalse(noClusters.hasErrorCode());
    }
}
