/*
 * Builds the protobuf request header sent with each call and fills any gaps with defaults. The two
 * shorter overloads delegate to the four-argument one, so all the defaulting happens in one place.
 */
package com.alipay.oasis.client.challenger.step.header;

import com.alipay.oasis.proto.Common;

import java.util.UUID;

public class ReqHeader {

    /**
     * 真实请求 & &  请求bizId 为sdk_biz_id
     *
     * @return
     */
    public static Common.RequestHeader buildRequestHeader() {
        return buildRequestHeader(false, BizId.DEFAULT_BIZ_ID);
    }

    /**
     * @param isLoadTest 是否是压测标
     * @param bizId      业务场景标
     * @return
     */
    public static Common.RequestHeader buildRequestHeader(boolean isLoadTest, String bizId) {
        return buildRequestHeader(isLoadTest, bizId, null, null);
    }

    public static Common.RequestHeader buildRequestHeader(boolean isLoadTest, String bizId, String clientRpcId,
            String traceId) {

        // A null or empty bizId falls back to the shared default, so the header always carries a
        // bizId.
        if (bizId == null || bizId.isEmpty()) {
            bizId = BizId.DEFAULT_BIZ_ID;
        }
        // Each missing id gets a fresh random UUID, so two calls that pass no ids produce
        // different clientRpcId and traceId values.
        if (clientRpcId == null || clientRpcId.isEmpty()) {
            clientRpcId = UUID.randomUUID().toString();
        }
        if (traceId == null || traceId.isEmpty()) {
            traceId = UUID.randomUUID().toString();
        }

        return Common.RequestHeader.newBuilder()
                .setIsLoadtest(isLoadTest)
                .setBizId(bizId)
                .setClientRpcId(clientRpcId)
                .setTraceId(traceId)
                .build();

    }
}
