package com.alipay.oasis.client.challenger.util;

/**
 * bytes order enum
 */
public enum BytesOrderEnum {
    /**
     * 小端
     */
    LITTLE_ENDIAN,
    /**
     * 大端
     */
    BIG_ENDIAN
}
