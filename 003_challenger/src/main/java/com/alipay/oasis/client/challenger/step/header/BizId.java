/*
 * Holds the fallback bizId used when a request header names none.
 */
package com.alipay.oasis.client.challenger.step.header;

public class BizId {
    /**
     * 默认 bizId
     */
    public final static String DEFAULT_BIZ_ID = "sdk_biz_id";
}
