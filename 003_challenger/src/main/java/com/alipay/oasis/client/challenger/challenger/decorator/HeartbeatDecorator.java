/*
 * Adds a periodic heartbeat to a cluster-query challenger. Once the wrapped challenger has
 * attested, a task runs at once and then every 60 seconds on one shared daemon thread. It sends
 * the topic, current cluster ids and flow strategy id to the gateway, then pushes the returned
 * cluster ids and flow-control strategy back into the wrapped challenger. A static registry,
 * locked for each check-and-update, records which decorators already have a heartbeat. Repeated
 * remoteAttestation calls therefore schedule it only once, and shutdown cancels only a heartbeat
 * that exists.
 */
package com.alipay.oasis.client.challenger.challenger.decorator;

import com.alipay.oasis.client.challenger.challenger.cluster.ClusterQueryModeChallenger;
import com.alipay.oasis.client.challenger.step.HeartBeat;
import com.alipay.oasis.client.challenger.step.header.ReqHeader;
import com.alipay.oasis.client.challenger.util.FastJsonUtil;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.heartbeat.Heartbeat;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The constructor accepts only ClusterQueryModeChallenger, so the cluster-id updates this
 * heartbeat makes always reach that kind of challenger.
 */
public class HeartbeatDecorator extends BaseChallengerDecorator {
    /**
     * heartbeat定时器的线程池
     */
    private static final ScheduledExecutorService EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1,
            new ThreadFactoryBuilder().setNameFormat("heartbeat-decorator-pool-%d").setDaemon(true).build());

    /**
     * Registry of decorators with a running heartbeat, keyed by each decorator's hashCode as a
     * string; it is shared by all instances.
     */
    private static final Map<String, HeartbeatDecorator> HEARTBEAT_DECORATOR_MAP = new ConcurrentHashMap<>(16);

    /**
     * This decorator's own scheduled heartbeat, cancelled on shutdown.
     */
    private ScheduledFuture<?> heartbeatFuture;

    /**
     * 服务于装饰者模式的构造函数
     *
     * @param challenger
     */
    public HeartbeatDecorator(ClusterQueryModeChallenger challenger) {
        super(challenger);
    }

    @Override
    public void remoteAttestation() throws Exception {
        super.remoteAttestation();
        // Locking the map makes the contains-then-put step atomic, so two concurrent calls on one
        // decorator cannot both schedule.
        synchronized (HEARTBEAT_DECORATOR_MAP) {
            String hashCode = Integer.toString(this.hashCode());
            if (!HEARTBEAT_DECORATOR_MAP.containsKey(hashCode)) {
                // Initial delay 0, so the first heartbeat fires immediately. With one pool thread,
                // every decorator's heartbeat runs in turn on it, and a run longer than 60 seconds
                // delays the next.
                heartbeatFuture = EXECUTOR_SERVICE.scheduleAtFixedRate(
                        this::processHeartbeat,
                        0,
                        60,
                        TimeUnit.SECONDS
                );
                HEARTBEAT_DECORATOR_MAP.put(hashCode, this);
                LOGGER.info("heartbeat start success");
            }
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        synchronized (HEARTBEAT_DECORATOR_MAP) {
            String hashCode = Integer.toString(this.hashCode());
            // Nothing is cancelled when remoteAttestation never registered this decorator, for
            // example when it threw before scheduling.
            if (HEARTBEAT_DECORATOR_MAP.containsKey(hashCode)) {
                // Cancels only this decorator's heartbeat; the shared executor keeps serving the others.
                heartbeatFuture.cancel(false);
                HEARTBEAT_DECORATOR_MAP.remove(hashCode);
                LOGGER.info("heartbeat shutdown success");
            }
        }
    }

    private void processHeartbeat() {
        // Every failure is caught and logged here, because an exception escaping a fixed-rate task
        // would stop all later runs of it.
        try {
            Common.RequestHeader header = ReqHeader.buildRequestHeader(challenger.isLoadTest(),
                    challenger.getBizId());

            Heartbeat.HeartbeatResponse heartbeatResponse = HeartBeat.heartbeat(
                    challenger.getServiceStub(),
                    header,
                    challenger.getTopicId(),
                    challenger.getClusterIds(),
                    challenger.getFlowStrategyId()
            );
            processResponse(heartbeatResponse);

        } catch (Exception e) {
            LOGGER.warn("heartbeat process fail", e);
        }
    }

    private void processResponse(Heartbeat.HeartbeatResponse response) throws Exception {
        /** 代理出去更新clusterIds **/
        Set<String> clusterIds = new HashSet<>(response.getEnclaveClusterIdsList());
        LOGGER.info("Client side clusterIds " + Arrays.toString(clusterIds.toArray()));
        // The gateway's list becomes the challenger's whole cluster-id set; duplicates in the list
        // collapse in the HashSet.
        challenger.updateClusterIds(clusterIds);
        LOGGER.info("Tunnels cluster ids : " + FastJsonUtil.getInstance().toJsonString(challenger.getClusterIds()));

        /** 代理出去更新流控策略 **/
        Common.FlowControlStrategy flowControlStrategy = response.getFlowControlStrategy();
        // The strategy is applied only when version and content are both present and non-empty;
        // for example, version "v2" with empty content is skipped.
        if (flowControlStrategy.hasStrategyVersion() && !flowControlStrategy.getStrategyVersion().isEmpty()
                && flowControlStrategy.hasStrategyContent() && !flowControlStrategy.getStrategyContent().isEmpty()) {
            boolean updateSuccess = challenger.updateFlowStrategy(
                    flowControlStrategy.getStrategyVersion(),
                    flowControlStrategy.getStrategyContent()
            );
            // A failed update is only logged; the next heartbeat, 60 seconds later, brings the
            // strategy again.
            if (!updateSuccess) {
                LOGGER.warn("update flow control strategy fail");
            }
        }
    }
}
