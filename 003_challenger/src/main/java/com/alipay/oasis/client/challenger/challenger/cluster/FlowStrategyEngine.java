package com.alipay.oasis.client.challenger.challenger.cluster;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Picks a clusterId by weight. For weights {a:2, b:3} the pool is [0,0,1,1,1], giving a 40% and b
 * 60%.
 */
public class FlowStrategyEngine {
    private static final Log LOGGER = LogFactory.getLog(FlowStrategyEngine.class);

    private boolean flowStrategySet;
    private String strategyId;
    /**
     * clusterId
     */
    private List<String> clusterIds;
    /**
     * 保存流量均值
     * eg: [0,0,1,1,2]表示clusterId number=0的请求比重40%;clusterId number=2的请求比重20%
     */
    private List<Integer> randomPool;
    private Random random;

    /**
     * Returns false and keeps the previous strategy if either argument is null, the JSON cannot
     * be parsed, or a weight is missing or negative, or all are zero.
     */
    public boolean setFlowStrategy(String strategyId, String flowStrategyContent) {
        if (strategyId == null || flowStrategyContent == null) {
            return false;
        }

        Map<String, Integer> flowStrategy = parseFlowStrategy(flowStrategyContent);
        if (flowStrategy == null) {
            return false;
        }

        List<String> curClusterIds = new ArrayList<>();
        List<Integer> curRandomPool = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : flowStrategy.entrySet()) {
            // A missing or negative weight rejects the strategy. A zero weight adds the cluster
            // with no pool entries.
            if (entry.getValue() == null || entry.getValue() < 0) {
                return false;
            }
            Integer index = curClusterIds.size();
            curClusterIds.add(entry.getKey());
            curRandomPool.addAll(Collections.nCopies(entry.getValue(), index));
        }
        // A strategy whose weights are all zero would leave nothing to pick from.
        if (curRandomPool.isEmpty()) {
            return false;
        }

        // All fields are swapped under one lock so getClusterId never sees an id list from one
        // strategy and a pool from another.
        synchronized (this) {
            // 数据都存在的时候才更新strategyId
            this.strategyId = strategyId;
            this.clusterIds = curClusterIds;
            this.randomPool = curRandomPool;
            this.random = new Random();
            flowStrategySet = true;
        }
        return true;
    }

    public String getStrategyId() {
        if (flowStrategySet) {
            return strategyId;
        }
        return null;
    }

    public String getClusterId(Set<String> clusterIds) {
        if (clusterIds == null || clusterIds.isEmpty()) {
            return null;
        }

        // 数据添加进去之前如果没有给strategyId，那么随机使用一个clusterId
        // 流量策略和cluster变了也只随机用第一个，直到新策略生效
        synchronized (this) {
            // Compares as sets, so order is ignored. Any added or removed attested cluster
            // disables weighting until a matching strategy arrives.
            if (!flowStrategySet || !new HashSet<>(this.clusterIds).equals(clusterIds)) {
                // Takes the set's first iteration element, which carries no particular order.
                return (String) clusterIds.toArray()[0];
            }

            // randomPool is never empty, since a strategy whose weights are all zero is refused.
            int index = random.nextInt(randomPool.size());
            int clusterIdIndex = randomPool.get(index);
            return this.clusterIds.get(clusterIdIndex);
        }
    }

    /**
     * 按比例分配的结构
     * 如{"flowRatio":[{"clusterId":aaa,"flowRatio":40},{"clusterId":bbb,"flowRatio":60}]}
     *
     * @param flowStrategyContent
     * @return java.util.Map<java.lang.String,java.lang.Integer>
     */
    private Map<String, Integer> parseFlowStrategy(String flowStrategyContent) {
        String flowRatioKey = "flowRatio";
        String clusterIdKey = "clusterId";
        // Intentionally the same key as the outer array, per the example format.
        String ratioKey = "flowRatio";

        Map<String, Integer> flowStrategy = new HashMap<>();
        try {
            JSONObject flowStrategyJson = JSONObject.parseObject(flowStrategyContent);
            JSONArray flowRatios = flowStrategyJson.getJSONArray(flowRatioKey);
            for (int i = 0; i < flowRatios.size(); ++i) {
                JSONObject flowRatio = flowRatios.getJSONObject(i);
                String clusterId = flowRatio.getString(clusterIdKey);
                Integer ratio = flowRatio.getInteger(ratioKey);
                // A repeated clusterId keeps the last weight. An entry without a clusterId is
                // stored under a null key.
                flowStrategy.put(clusterId, ratio);
            }
        } catch (Exception e) {
            LOGGER.warn("parse flowStrategy content fail: " + e.getMessage());
            return null;
        }

        return flowStrategy;
    }
}
