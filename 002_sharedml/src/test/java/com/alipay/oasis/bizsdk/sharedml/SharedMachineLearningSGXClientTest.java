/*
 * Starts one gateway on a local port before the class's tests and closes it after them, sharing
 * one OpenAPI options object aimed at that port. The tests check that getInstance caches a client
 * per institution id. The same id and options return the same object, whose topic is the
 * gateway's. Once BizClientFactory's clearClientCache drops that client, a new one is built.
 */
package com.alipay.oasis.bizsdk.sharedml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.alipay.oasis.biz.service.impl.gateway.starter.GatewayServer;
import com.alipay.oasis.client.challenger.client.AbstractGatewayClient;
import com.alipay.oasis.client.challenger.client.BizClientFactory;
import com.alipay.oasis.client.challenger.stub.openapi.OpenapiOptions;
import com.alipay.oasis.test.GatewayHosts;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SharedMachineLearningSGXClientTest {
    private static GatewayHosts hosts;
    private static GatewayServer gateway;
    private static OpenapiOptions options;

    @BeforeClass
    public static void startGateway() throws Exception {
        hosts = new GatewayHosts();
        // The options below read the port back with getPort, so they can only be built after the
        // gateway has started.
        gateway = hosts.startGateway("ZONE_A", "", 3600_000);
        options = new OpenapiOptions();
        options.setGateWay("http://127.0.0.1:" + gateway.getPort());
        options.setAppId("app");
        options.setUserPrivateKey("user private key");
        options.setAntPublicKey("platform public key");
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        // The gateway is closed before the hosts object that started it.
        gateway.close();
        hosts.close();
    }

    @Test
    public void getInstanceInOpenapiModeAttestsTheAlgorithmTopicOnce() throws Exception {
        SharedMachineLearningSGXClient client = SharedMachineLearningSGXClient.getInstance("institution-1", options);

        assertEquals(GatewayHosts.TOPIC, client.getTopicId());
        // A second call with the same id and options must return the cached object instead of
        // building and attesting again.
        assertSame(client, SharedMachineLearningSGXClient.getInstance("institution-1", options));
    }

    @Test
    public void getInstanceBuildsANewClientAfterTheCacheIsCleared() throws Exception {
        SharedMachineLearningSGXClient client = SharedMachineLearningSGXClient.getInstance("institution-2", options);
        // protected in the client package, reached here the way a factory subclass would call it
        Method clear = BizClientFactory.class.getDeclaredMethod("clearClientCache", AbstractGatewayClient.class);
        // Without setAccessible, invoke throws IllegalAccessException because the method is not
        // public.
        clear.setAccessible(true);
        // A null receiver works only because the method is static; for an instance method invoke
        // would throw NullPointerException.
        clear.invoke(null, client);

        // This test uses its own institution id so the client cached by the other test cannot
        // satisfy this call.
        assertNotSame(client, SharedMachineLearningSGXClient.getInstance("institution-2", options));
    }
}
