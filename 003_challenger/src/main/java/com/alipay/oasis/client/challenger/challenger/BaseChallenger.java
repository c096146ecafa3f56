/*
 * Declares what a challenger offers to the rest of the client: running remote attestation, looking
 * up a Tunnel of attested enclave keys either by flow strategy or by cluster id, keeping the
 * attested cluster set in step with a new list, swapping the flow strategy, and exposing the
 * configuration it was built with. ChallengerGenerator returns instances as this type, so callers
 * work against these methods only, whether or not a decorator wraps the concrete challenger.
 */
package com.alipay.oasis.client.challenger.challenger;

import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply every behaviour; the class itself holds no state except the shared logger.
 */
public abstract class BaseChallenger {
    /**
     * Protected so that subclasses log through it without declaring their own;
     * ClusterQueryModeChallenger does this, so its messages appear under BaseChallenger's log
     * category.
     */
    protected static final Log LOGGER   = LogFactory.getLog(BaseChallenger.class);

    /**
     * protected 构造方法，禁止直接实例化<br>
     */
    protected BaseChallenger() {
    }

    /**
     * 远程认证接口<br>
     *
     */
    public abstract void remoteAttestation() throws Exception;

    /**
     * shutdown<br>
     *
     */
    public abstract void shutdown();

    /**
     * 获取tunnel<br>
     *
     * @return com.alipay.oasis.client.challenger.challenger.cluster.Tunnel
     */
    public abstract Tunnel getTunnel();

    /**
     * 根据clusterId获取tunnel<br>
     *
     * @param clusterId
     * @return com.alipay.oasis.client.challenger.challenger.cluster.Tunnel
     */
    public abstract Tunnel getTunnel(String clusterId);

    /**
     * 获取所有的clusterId<br>
     *
     * @return java.util.Set<java.lang.String>
     */
    public abstract Set<String> getClusterIds();

    /**
     * 更新clusterId列表：新加入的clusterId进行RA，不在新列表中的clusterId被移除<br>
     *
     * @param clusterIds
     */
    public abstract void updateClusterIds(Set<String> clusterIds) throws Exception;

    /**
     * 获得当前的流量策略id<br>
     *
     * @return java.lang.String
     */
    public abstract String getFlowStrategyId();

    /**
     * 更新流量策略<br>
     *
     * @param strategyId
     * @param flowStrategy
     */
    public abstract boolean updateFlowStrategy(String strategyId, String flowStrategy);

    /**
     * 获取topicId<br>
     *
     * @return java.lang.String
     */
    public abstract String getTopicId();

    /**
     * 获取debugMode<br>
     *
     * @return boolean
     */
    public abstract boolean isDebugEnclave();

    /**
     * 获取loadTest字段<br>
     *
     * @return boolean
     */
    public abstract boolean isLoadTest();

    /**
     * 获取Gateway服务stub<br>
     *
     * @return com.alipay.oasis.common.service.facade.gateway.GatewayTrService
     */
    public abstract GatewayTrService getServiceStub();

    /**
     * 获取bizId<br>
     *
     * @return java.lang.String
     */
    public abstract String getBizId();
}
