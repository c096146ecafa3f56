package com.alipay.oasis.client.challenger.stub;

/**
 * Transport settings that decide which stub is built.
 */
public interface StubOptions {
    /**
     * 配置检验
     *
     * @return
     */
    boolean isIllegal();

    /**
     * 返回唯一标识（key）
     *
     * @return
     */
    String getIdentification();

    /**
     * 类型描述
     *
     * @return
     */
    StubTypeEnum getStubType();
}
