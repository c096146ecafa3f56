/*
 * Launcher for local runs of the gateway: starts the outside hosts it talks to, which are not
 * rebuilt here, on this machine: a real ZooKeeper server (curator-test's TestingServer) and enclave
 * node stand-ins, one enclave per cluster id. Their ports and cluster ids match sample-data.sql.
 *
 * Usage: LocalHosts <zookeeper port> <enclave port>=<cluster id> ...
 */
package com.alipay.oasis.standin.launcher;

import com.alipay.oasis.standin.enclave.EnclaveNodeServer;
import com.alipay.oasis.standin.enclave.StandInEnclave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.test.TestingServer;

public class LocalHosts {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: LocalHosts <zookeeper port> <enclave port>=<cluster id> ...");
            System.exit(2);
        }
        TestingServer zooKeeper = new TestingServer(Integer.parseInt(args[0]), true);
        System.out.println("ZooKeeper serves " + zooKeeper.getConnectString());
        List<EnclaveNodeServer> nodes = new ArrayList<>();
        Map<String, StandInEnclave> enclaves = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] portAndCluster = args[i].split("=", 2);
            EnclaveNodeServer node = new EnclaveNodeServer(Integer.parseInt(portAndCluster[0]),
                    enclaves.computeIfAbsent(portAndCluster[1], StandInEnclave::new));
            nodes.add(node);
            System.out.println("Enclave node of cluster " + portAndCluster[1] + " serves 127.0.0.1:" + node.getPort());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            nodes.forEach(EnclaveNodeServer::close);
            try {
                zooKeeper.close();
            } catch (Exception e) {
                System.err.println("ZooKeeper did not stop cleanly: " + e.getMessage());
            }
        }));
    }
}
