/*
 * Base for challenger wrappers: it holds one wrapped BaseChallenger and forwards every operation
 * to it unchanged. A subclass overrides only the calls it extends and calls super to keep the
 * forwarding, so wrappers can be stacked around one challenger. Attestation, cluster ids, tunnels,
 * flow strategy and the service stub all stay in the wrapped object. Anything read through the
 * wrapper is therefore that object's live state.
 */
package com.alipay.oasis.client.challenger.challenger.decorator;

import com.alipay.oasis.client.challenger.challenger.BaseChallenger;
import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;

import java.util.Set;

/**
 * Abstract though it declares no abstract method, so only a subclass that adds behaviour gets
 * instantiated.
 */
public abstract class BaseChallengerDecorator extends BaseChallenger {
    /**
     * BaseChallenger, usually using BaseChallenger's subclass
     * 服务于装饰者模式
     */
    protected BaseChallenger challenger;

    /**
     * 服务于装饰者模式的构造函数
     *
     * @param challenger 抽象类
     */
    public BaseChallengerDecorator(BaseChallenger challenger) {
        // The wrapped challenger is not checked; a null here makes every forwarded call throw
        // NullPointerException.
        this.challenger = challenger;
    }

    @Override
    public void remoteAttestation() throws Exception {
        // Subclasses call this first, so the wrapped challenger has attested before any extra work
        // starts.
        this.challenger.remoteAttestation();
    }

    @Override
    public void shutdown() {
        this.challenger.shutdown();
    }

    @Override
    public Tunnel getTunnel() {
        return this.challenger.getTunnel();
    }

    @Override
    public Tunnel getTunnel(String clusterId) {
        return this.challenger.getTunnel(clusterId);
    }

    @Override
    public Set<String> getClusterIds() {
        return this.challenger.getClusterIds();
    }

    @Override
    public void updateClusterIds(Set<String> clusterIds) throws Exception {
        this.challenger.updateClusterIds(clusterIds);
    }

    @Override
    public String getFlowStrategyId() {
        return this.challenger.getFlowStrategyId();
    }

    @Override
    public boolean updateFlowStrategy(String flowStrategyId, String flowStrategy) {
        return this.challenger.updateFlowStrategy(flowStrategyId, flowStrategy);
    }

    @Override
    public String getTopicId() {
        return this.challenger.getTopicId();
    }

    @Override
    public boolean isDebugEnclave() {
        return this.challenger.isDebugEnclave();
    }

    @Override
    public boolean isLoadTest() {
        return challenger.isLoadTest();
    }

    @Override
    public GatewayTrService getServiceStub() {
        return this.challenger.getServiceStub();
    }

    @Override
    public String getBizId() {
        return this.challenger.getBizId();
    }
}
