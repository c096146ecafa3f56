/*
 * Checks that BizClientFactory.getBizClient throws ArgumentsException for each malformed InitConf
 * and for a null client class.
 */
package com.alipay.oasis.client.challenger.client;

import static org.junit.Assert.assertThrows;

import com.alipay.oasis.client.challenger.challenger.ChallengerModeEnum;
import com.alipay.oasis.client.challenger.exception.ArgumentsException;
import com.alipay.oasis.client.challenger.stub.http.HttpOptions;
import com.alipay.oasis.client.challenger.stub.openapi.OpenapiOptions;

import org.junit.Test;

public class BizClientFactoryTest {

    /**
     * Builds HTTP options from a host and a timeout, so each case can change one of them.
     */
    private static HttpOptions http(String host, int timeoutMs) {
        HttpOptions options = new HttpOptions();
        options.setHost(host);
        options.setTimeoutMs(timeoutMs);
        return options;
    }

    private static void assertRefused(Class<? extends AbstractGatewayClient> clazz, InitConf initConf) {
        // The third argument to getBizClient is null in every case.
        assertThrows(ArgumentsException.class, () -> BizClientFactory.getBizClient(clazz, initConf, null));
    }

    @Test
    public void illegalOptionsAreRefused() {
        ChallengerModeEnum mode = ChallengerModeEnum.CLUSTER_QUERY_MODE;
        assertRefused(AbstractGatewayClient.class, new InitConf("topic", http("", 1000), mode));
        assertRefused(AbstractGatewayClient.class, new InitConf("topic", http("127.0.0.1:1", 0), mode));
        OpenapiOptions openapi = new OpenapiOptions();
        openapi.setGateWay("http://127.0.0.1:1");
        openapi.setAppId("app");
        assertRefused(AbstractGatewayClient.class, new InitConf("topic", openapi, mode));
        assertRefused(AbstractGatewayClient.class, new InitConf("topic", http("127.0.0.1:1", 1000), null));
        assertRefused(null, new InitConf("topic", http("127.0.0.1:1", 1000), mode));
    }
}
