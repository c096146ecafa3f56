/*
 * Gives each test a database of its own on a MariaDB server: the constructor creates a randomly
 * named database and runs schema.sql in it, and close drops it. Helpers insert enclave node,
 * session and session node rows whose last column is JSON built from the arguments, and
 * dataContainer wires four JDBC DAOs over the same template before initialising the container.
 */
package com.alipay.oasis.test;

import com.alipay.oasis.biz.service.impl.gateway.data.container.DataContainer;
import com.alipay.oasis.common.dal.mysql.jdbc.JdbcEnclaveNodeDAO;
import com.alipay.oasis.common.dal.mysql.jdbc.JdbcSessionNodeClusterDAO;
import com.alipay.oasis.common.dal.mysql.jdbc.JdbcSessionNodeDAO;
import com.alipay.oasis.common.dal.mysql.jdbc.JdbcTopicDefaultEnclaveNodeClusterDAO;

import java.util.UUID;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * A database of its own on the machine's MariaDB, made from schema.sql and dropped on close.
 */
public class TestDatabase implements AutoCloseable {
    /** the MariaDB server, this machine's by default */
    public static final String SERVER_URL = System.getProperty("oasis.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");

    /**
     * Prefix plus the first 12 of the UUID's 32 hex digits, 23 characters in all, so concurrent
     * instances are unlikely to clash.
     */
    private final String name = "oasis_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * Connects to the server without a database, for CREATE and DROP.
     */
    private final JdbcTemplate server = new JdbcTemplate(new DriverManagerDataSource(SERVER_URL, "root", ""));
    private final JdbcTemplate jdbc;

    public TestDatabase() {
        // Concatenated because a database name can't be bound as a JDBC parameter; it must exist
        // before the URL below is used.
        server.execute("CREATE DATABASE " + name);
        DriverManagerDataSource dataSource = new DriverManagerDataSource(getUrl(), "root", "");
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        jdbc = new JdbcTemplate(dataSource);
    }

    public String getUrl() {
        // SERVER_URL must end in a slash, as the default does, for the name to become the path.
        return SERVER_URL + name;
    }

    public JdbcTemplate jdbc() {
        return jdbc;
    }

    public void enclaveNode(String nodeId, String clusterId, String host, String zone, String status) {
        // The JSON is concatenated without escaping, so arguments must not contain quotes or
        // backslashes.
        jdbc.update("INSERT INTO enclave_node VALUES (?, ?, ?)", nodeId, clusterId,
                "{\"host\":\"" + host + "\",\"zone\":\"" + zone + "\",\"status\":\"" + status + "\"}");
    }

    public void session(String sessionId, String clusterId, String leader, boolean expired) {
        jdbc.update("INSERT INTO session_node_cluster VALUES (?, ?, ?)", sessionId, clusterId,
                "{\"leader\":\"" + leader + "\",\"expired\":" + expired + "}");
    }

    public void sessionNode(String sessionNodeId, String sessionId, String nodeId, String status) {
        jdbc.update("INSERT INTO session_node VALUES (?, ?, ?, ?)", sessionNodeId, sessionId, nodeId,
                "{\"status\":\"" + status + "\"}");
    }

    /** a data container over this database, initialised */
    public DataContainer dataContainer() {
        DataContainer dataContainer = new DataContainer();
        dataContainer.setEnclaveNodeDAO(new JdbcEnclaveNodeDAO(jdbc));
        dataContainer.setSessionNodeDAO(new JdbcSessionNodeDAO(jdbc));
        dataContainer.setSessionNodeClusterDAO(new JdbcSessionNodeClusterDAO(jdbc));
        dataContainer.setTopicDefaultEnclaveNodeClusterDAO(new JdbcTopicDefaultEnclaveNodeClusterDAO(jdbc));
        // init runs only after all four DAOs are set.
        dataContainer.init();
        return dataContainer;
    }

    @Override
    public void close() {
        // IF EXISTS lets close run again without failing.
        server.execute("DROP DATABASE IF EXISTS " + name);
    }
}
