package com.alipay.oasis.bizsdk.sharedml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alipay.oasis.biz.service.impl.gateway.starter.GatewayServer;
import com.alipay.oasis.client.challenger.stub.openapi.OpenapiOptions;
import com.alipay.oasis.test.GatewayHosts;

import org.junit.Test;

public class SharedMachineLearningSGXClientTest {

    @Test
    public void getInstanceInOpenapiModeAttestsTheAlgorithmTopicOnce() throws Exception {
        try (GatewayHosts hosts = new GatewayHosts();
             GatewayServer gateway = hosts.startGateway("ZONE_A", "", 3600_000)) {
            OpenapiOptions options = new OpenapiOptions();
            options.setGateWay("http://127.0.0.1:" + gateway.getPort());
            options.setAppId("app");
            options.setUserPrivateKey("user private key");
            options.setAntPublicKey("platform public key");

            SharedMachineLearningSGXClient client = SharedMachineLearningSGXClient.getInstance("institution-1", options);

            assertEquals(GatewayHosts.TOPIC, client.getTopicId());
            assertSame(client, SharedMachineLearningSGXClient.getInstance("institution-1", options));
        }
    }
}
