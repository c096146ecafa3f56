package com.alipay.oasis.test;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.biz.service.impl.gateway.starter.GatewayServer;
import com.alipay.oasis.standin.enclave.EnclaveNodeServer;
import com.alipay.oasis.standin.enclave.StandInEnclave;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * What a gateway talks to, on this machine: a database with the sample data, a ZooKeeper server
 * and the enclave node stand-ins of the sample data on free ports.
 */
public class GatewayHosts implements AutoCloseable {
    public static final String TOPIC = "algo_all";
    public static final String CLUSTER_A1 = "a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1";
    public static final String CLUSTER_B2 = "b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2";
    /**
     * Each entry is sample-data port=cluster: A1 has two nodes and B2 one.
     */
    private static final String[] SAMPLE_NODES = {"18081=" + CLUSTER_A1, "18082=" + CLUSTER_A1, "18083=" + CLUSTER_B2};

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final List<EnclaveNodeServer> nodes = new ArrayList<>();
    private final TestDatabase database = new TestDatabase();
    private final TestingServer zooKeeper;

    public GatewayHosts() throws Exception {
        new ResourceDatabasePopulator(new ClassPathResource("sample-data.sql"))
                .execute(new DriverManagerDataSource(database.getUrl(), "root", ""));
        // true starts the server right away.
        zooKeeper = new TestingServer(true);
        Map<String, StandInEnclave> enclaves = new HashMap<>();
        for (String sampleNode : SAMPLE_NODES) {
            String[] portAndCluster = sampleNode.split("=");
            EnclaveNodeServer node = new EnclaveNodeServer(0,
                    enclaves.computeIfAbsent(portAndCluster[1], StandInEnclave::new));
            nodes.add(node);
            database.jdbc().update("UPDATE enclave_node SET struct_info = REPLACE(struct_info, ?, ?)",
                    "127.0.0.1:" + portAndCluster[0], "127.0.0.1:" + node.getPort());
        }
    }

    public TestDatabase database() {
        return database;
    }

    public String zooKeeperConnectString() {
        return zooKeeper.getConnectString();
    }

    /**
     * Starts a gateway as its start class does, on a free port.
     */
    public GatewayServer startGateway(String zone, String remoteGateways, long refreshPeriodMs) {
        // System properties are shared by the whole JVM, so every call sets all of them anew right
        // before starting, replacing the previous gateway's values.
        System.setProperty("gateway.zone", zone);
        System.setProperty("gateway.http.port", "0");
        System.setProperty("gateway.remoteGateways", remoteGateways);
        System.setProperty("gateway.refreshPeriodMs", String.valueOf(refreshPeriodMs));
        System.setProperty("gateway.jdbc.url", database.getUrl());
        System.setProperty("zookeeper.connectString", zooKeeper.getConnectString());
        System.setProperty("attestation.rootCertificateFile", "target/attestation-root.pem");
        return GatewayServer.start();
    }

    /**
     * Posts the JSON (single quotes for double quotes) to /api/gateway/path and returns the answer.
     */
    public JSONObject post(GatewayServer gateway, String path, String json) throws Exception {
        // Any single quote in the JSON becomes a double quote, so values cannot carry a literal
        // apostrophe.
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + gateway.getPort() + "/api/gateway/" + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.replace('\'', '"')))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            // A non-200 answer fails the test with the path, status and body.
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return JSONObject.parseObject(response.body());
    }

    @Override
    public void close() throws Exception {
        nodes.forEach(EnclaveNodeServer::close);
        zooKeeper.close();
        database.close();
    }
}
