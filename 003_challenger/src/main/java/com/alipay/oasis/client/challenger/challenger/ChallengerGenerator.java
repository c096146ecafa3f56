/*
 * Builds the challenger for the mode in InitConf. The heartbeat mode returns a
 * ClusterQueryModeChallenger wrapped in HeartbeatDecorator, and the plain cluster-query mode
 * returns it unwrapped. Both share the same InitConf and gateway stub.
 */
package com.alipay.oasis.client.challenger.challenger;

import com.alipay.oasis.client.challenger.challenger.cluster.ClusterQueryModeChallenger;
import com.alipay.oasis.client.challenger.challenger.decorator.HeartbeatDecorator;
import com.alipay.oasis.client.challenger.client.InitConf;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChallengerGenerator {
    private static final Log LOGGER = LogFactory.getLog(ChallengerGenerator.class);

    /**
     * 根据配置选择不同的Challenger模式<br>
     *
     * @param initConf
     * @param gatewayTrService
     * @return com.alipay.oasis.client.challenger.challenger.BaseChallenger
     */
    public static BaseChallenger choseChallenger(InitConf initConf, GatewayTrService gatewayTrService) {
        ChallengerModeEnum challengerModeEnum = initConf.getChallengerModeEnum();
        // A null mode makes the switch throw NullPointerException before the default branch is
        // reached.
        switch (challengerModeEnum) {
            case HEART_BEAT_CLUSTER_QUERY_MODE:
                return new HeartbeatDecorator(new ClusterQueryModeChallenger(initConf, gatewayTrService));
            case CLUSTER_QUERY_MODE:
                return new ClusterQueryModeChallenger(initConf, gatewayTrService);
            // Reached only by an enum constant that has no case here; it is logged and then
            // rejected rather than given a fallback.
            default:
                LOGGER.error("Unknown ChallengerModeEnum : " + challengerModeEnum);
                throw new UnsupportedOperationException("Unknown ChallengerModeEnum : " + challengerModeEnum);
        }
    }
}
