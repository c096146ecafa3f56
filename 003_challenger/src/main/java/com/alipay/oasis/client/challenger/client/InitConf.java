/*
 * Carries the settings used to initialize a challenger client: a business id, flags for test
 * configuration, enclave debug mode and enclave trust, an optional enclave id loader, strategy
 * fields, a topic id, RPC stub options and a challenger mode. Field initializers supply defaults
 * before any constructor body runs, and each of the three constructors overwrites a different
 * subset of them. Getters expose the values, and every setter changes one field and returns this
 * so calls can be chained. No value is validated here, so nulls pass through to whatever reads
 * them.
 */
package com.alipay.oasis.client.challenger.client;

import com.alipay.oasis.client.challenger.challenger.ChallengerModeEnum;
import com.alipay.oasis.client.challenger.loader.TrustedEnclaveLoaderInterface;
import com.alipay.oasis.client.challenger.step.header.BizId;
import com.alipay.oasis.client.challenger.stub.StubOptions;

public class InitConf {
    /**
     * 业务ID
     */
    private String bizId = BizId.DEFAULT_BIZ_ID;

    /**
     * 是否使用测试配置
     */
    private boolean loadTest = true;

    /**
     * 是否使用Enclave Debug模式
     */
    private boolean debugEnclave = true;

    /**
     * 是否信任Enclave
     */
    private boolean trustEnclave = true;

    /**
     * 自定义Enclave Id的加载器
     */
    private TrustedEnclaveLoaderInterface enclaveIdLoader = null;

    /**
     * 策略ID
     */
    private String strategyId = null;

    /**
     * 流量策略内容
     */
    private String flowStrategyContent = null;

    /**
     * Topic Id
     */
    private String topicId;

    /**
     * RPC调用方法实现
     */
    private StubOptions stubOptions;

    /**
     * 挑战器方式
     */
    private ChallengerModeEnum challengerModeEnum;

    /**
     * Copies every argument into its field, so none of the initializer defaults survive; null
     * arguments are stored as given.
     */
    public InitConf(String bizId, boolean loadTest, boolean debugEnclave, boolean trustEnclave, TrustedEnclaveLoaderInterface enclaveIdLoader, String strategyId, String flowStrategyContent, String topicId, StubOptions stubOptions, ChallengerModeEnum challengerModeEnum) {
        this.bizId = bizId;
        this.loadTest = loadTest;
        this.debugEnclave = debugEnclave;
        this.trustEnclave = trustEnclave;
        this.enclaveIdLoader = enclaveIdLoader;
        this.strategyId = strategyId;
        this.flowStrategyContent = flowStrategyContent;
        this.topicId = topicId;
        this.stubOptions = stubOptions;
        this.challengerModeEnum = challengerModeEnum;
    }

    /**
     * Sets only the topic, stub options and mode; the other fields keep their initializer values,
     * so bizId is BizId.DEFAULT_BIZ_ID, loadTest, debugEnclave and trustEnclave are true, and the
     * loader and both strategy fields are null.
     */
    public InitConf(String topicId, StubOptions stubOptions, ChallengerModeEnum challengerModeEnum) {
        this.topicId = topicId;
        this.stubOptions = stubOptions;
        this.challengerModeEnum = challengerModeEnum;
    }

    public InitConf(String bizId, String topicId, TrustedEnclaveLoaderInterface enclaveIdLoader, StubOptions stubOptions, ChallengerModeEnum challengerModeEnum) {
        this.bizId = bizId;
        // Unlike the field defaults, this constructor turns off test configuration and enclave
        // debug mode and clears both strategy fields.
        this.loadTest = false;
        this.debugEnclave = false;
        // without a loader, the enclave is trusted
        this.trustEnclave = enclaveIdLoader == null;
        // Any non-null loader therefore leaves trustEnclave false, so for instances built this way
        // the loader alone decides trust.
        this.enclaveIdLoader = enclaveIdLoader;
        this.strategyId = null;
        this.flowStrategyContent = null;
        this.topicId = topicId;
        this.stubOptions = stubOptions;
        this.challengerModeEnum = challengerModeEnum;
    }

    public boolean isDebugEnclave() {
        return debugEnclave;
    }

    public boolean isLoadTest() {
        return loadTest;
    }

    public boolean isTrustEnclave() {
        return trustEnclave;
    }

    public TrustedEnclaveLoaderInterface getEnclaveIdLoader() {
        return enclaveIdLoader;
    }

    public String getTopicId() {
        return topicId;
    }

    public StubOptions getStubOptions() {
        return stubOptions;
    }

    public ChallengerModeEnum getChallengerModeEnum() {
        return challengerModeEnum;
    }

    public String getStrategyId() {
        return strategyId;
    }

    public String getFlowStrategyContent() {
        return flowStrategyContent;
    }

    public String getBizId() {
        return bizId;
    }

    /**
     * Setters change this instance in place and return it, so every holder of a shared instance
     * sees each change.
     */
    public InitConf setBizId(String bizId) {
        this.bizId = bizId;
        return this;
    }

    public InitConf setLoadTest(boolean loadTest) {
        this.loadTest = loadTest;
        return this;
    }

    public InitConf setDebugEnclave(boolean debugEnclave) {
        this.debugEnclave = debugEnclave;
        return this;
    }

    public InitConf setTrustEnclave(boolean trustEnclave) {
        this.trustEnclave = trustEnclave;
        return this;
    }

    /**
     * Unlike the five-argument constructor, this setter leaves trustEnclave as it was; call
     * setTrustEnclave too if the flag should follow the loader.
     */
    public InitConf setEnclaveIdLoader(TrustedEnclaveLoaderInterface enclaveIdLoader) {
        this.enclaveIdLoader = enclaveIdLoader;
        return this;
    }

    public InitConf setStrategyId(String strategyId) {
        this.strategyId = strategyId;
        return this;
    }

    public InitConf setFlowStrategyContent(String flowStrategyContent) {
        this.flowStrategyContent = flowStrategyContent;
        return this;
    }

    public InitConf setTopicId(String topicId) {
        this.topicId = topicId;
        return this;
    }

    public InitConf setStubOptions(StubOptions stubOptions) {
        this.stubOptions = stubOptions;
        return this;
    }

    public InitConf setChallengerModeEnum(ChallengerModeEnum challengerModeEnum) {
        this.challengerModeEnum = challengerModeEnum;
        return this;
    }
}
