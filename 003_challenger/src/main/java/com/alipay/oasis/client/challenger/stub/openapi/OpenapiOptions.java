/*
 * Holds the endpoint, app id and key pair for the OpenAPI stub. isIllegal requires all four
 * values, appId serves as the identification, and the stub type is OPENAPI_MODE.
 */
package com.alipay.oasis.client.challenger.stub.openapi;

import com.alipay.api.internal.util.StringUtils;
import com.alipay.oasis.client.challenger.stub.StubOptions;
import com.alipay.oasis.client.challenger.stub.StubTypeEnum;

public class OpenapiOptions implements StubOptions {
    private String gateWay;
    private String appId;
    private String userPrivateKey; // 用户私钥
    private String antPublicKey; // oasis网关公钥

    public String getGateWay() {
        return gateWay;
    }

    public void setGateWay(String gateWay) {
        this.gateWay = gateWay;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * True if any of the four values is null or empty; for example, all set but antPublicKey "" is
     * illegal.
     */
    @Override
    public boolean isIllegal() {
        return StringUtils.isEmpty(gateWay) ||
                StringUtils.isEmpty(appId) ||
                StringUtils.isEmpty(userPrivateKey) ||
                StringUtils.isEmpty(antPublicKey);
    }

    /**
     * appId, not the gateway URL, identifies this configuration, so two options with the same app
     * id but different gateways share one identification.
     */
    @Override
    public String getIdentification() {
        return appId;
    }

    @Override
    public StubTypeEnum getStubType() {
        return StubTypeEnum.OPENAPI_MODE;
    }

    public String getUserPrivateKey() {
        return userPrivateKey;
    }

    /**
     * Returns this so the key setters chain, as in new
     * OpenapiOptions().setUserPrivateKey(k).setAntPublicKey(p); setGateWay and setAppId return
     * void and cannot be chained.
     */
    public OpenapiOptions setUserPrivateKey(String userPrivateKey) {
        this.userPrivateKey = userPrivateKey;
        return this;
    }

    public String getAntPublicKey() {
        return antPublicKey;
    }

    public OpenapiOptions setAntPublicKey(String antPublicKey) {
        this.antPublicKey = antPublicKey;
        return this;
    }
}
