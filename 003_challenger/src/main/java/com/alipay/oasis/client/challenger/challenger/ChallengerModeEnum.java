/*
 * Lists the modes ChallengerGenerator can build, each carrying a human-readable description fixed
 * at construction.
 */
package com.alipay.oasis.client.challenger.challenger;

public enum ChallengerModeEnum {
    /**
     * 心跳公私钥RA方式
     */
    HEART_BEAT_CLUSTER_QUERY_MODE("心跳公私钥RA方式"),
    /**
     * 单机版的公私钥RA方式
     */
    CLUSTER_QUERY_MODE("单机版的公私钥RA方式"),
    ;
    private final String description;

    ChallengerModeEnum(String description) {
        this.description = description;
    }
}
