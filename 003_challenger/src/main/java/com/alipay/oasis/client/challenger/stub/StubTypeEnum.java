/*
 * Lists the supported stub transports, each with a text description.
 */
package com.alipay.oasis.client.challenger.stub;

public enum StubTypeEnum {
    OPENAPI_MODE("openapi模式"),
    HTTP_MODE("http 模式"),
    ;

    /**
     * 类型描述
     */
    private String description;

    StubTypeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Enum constants are single shared instances, so this changes the description seen by every
     * user.
     */
    public StubTypeEnum setDescription(String description) {
        this.description = description;
        return this;
    }

}
