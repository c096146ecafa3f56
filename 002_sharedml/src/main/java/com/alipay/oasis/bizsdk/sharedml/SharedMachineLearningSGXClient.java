/*
 * Creates gateway clients bound to a topic and the heartbeat cluster-query challenger mode, and
 * packages caller data for an enclave. Each getInstance overload fills in defaults for whatever it
 * does not take. All of them end in an InitConf handed to BizClientFactory, so every instance is
 * built the same way. encryptData reads the tunnel held by the base client and takes the cluster
 * id from it. It builds a protobuf party entry with a freshly generated business key and returns
 * both as one JSON string.
 */
package com.alipay.oasis.bizsdk.sharedml;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.client.challenger.challenger.ChallengerModeEnum;
import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.client.challenger.client.AbstractGatewayClient;
import com.alipay.oasis.client.challenger.client.BizClientFactory;
import com.alipay.oasis.client.challenger.client.InitConf;
import com.alipay.oasis.client.challenger.crypto.BizKeyGenerator;
import com.alipay.oasis.client.challenger.loader.TrustedEnclaveLoaderInterface;
import com.alipay.oasis.client.challenger.step.request.BizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.CreateAsyncTaskRequest;
import com.alipay.oasis.client.challenger.step.request.FinishAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.request.PollAsyncBizQueryRequest;
import com.alipay.oasis.client.challenger.step.response.AsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.BizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.FinishAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.step.response.PollAsyncBizQueryResponse;
import com.alipay.oasis.client.challenger.stub.StubOptions;
import com.alipay.oasis.client.challenger.stub.openapi.OpenapiOptions;
import com.alipay.oasis.client.challenger.util.PbJson;
import com.alipay.oasis.client.challenger.util.PbUtil;
import com.alipay.oasis.proto.Common;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Both the request and response type parameters of the gateway base are fastjson JSONObject.
 */
public class SharedMachineLearningSGXClient extends AbstractGatewayClient<JSONObject, JSONObject> {
    //算法调用唯一topic
    private static final String TOPICID = "algo_all";
    //默认使用心跳查询模式
    private static final ChallengerModeEnum CHALLENGER_MODE = ChallengerModeEnum.HEART_BEAT_CLUSTER_QUERY_MODE;

    /**
     * Private, so code outside this class can only obtain instances through the getInstance
     * methods.
     */
    private SharedMachineLearningSGXClient(InitConf initConf){
        super(initConf);
    }

    /**
     * Uses the default topic and passes a null enclave loader.
     */
    public static SharedMachineLearningSGXClient getInstance(String institutionId,OpenapiOptions option) throws Exception {
        return getInstance(institutionId, TOPICID, option, null);
    }

    /**
     * Lets the caller choose the topic while still passing a null enclave loader.
     */
    public static SharedMachineLearningSGXClient getInstance(String institutionId, String topicId,OpenapiOptions option) throws Exception {
        return getInstance(institutionId, topicId, option, null);
    }

    /**
     * Accepts the general StubOptions type rather than OpenapiOptions, with the default topic and
     * no enclave loader.
     */
    protected static SharedMachineLearningSGXClient getInstance(String institutionId, StubOptions options) throws Exception {
        InitConf initConf = new InitConf(institutionId, TOPICID, null, options, CHALLENGER_MODE);
        return BizClientFactory.getBizClient(SharedMachineLearningSGXClient.class, initConf, null);
    }

    public static SharedMachineLearningSGXClient getInstance(String institutionId, String topicId, OpenapiOptions option,
                                                             TrustedEnclaveLoaderInterface trustedEnclaveLoader) throws Exception {
        // Argument order is institution, topic, loader, options, mode, and the mode is always the
        // fixed heartbeat cluster-query constant.
        InitConf initConf = new InitConf(institutionId, topicId, trustedEnclaveLoader, option, CHALLENGER_MODE);
        // The factory builds an instance of the class it is given; null means no extra constructor
        // arguments.
        return BizClientFactory.getBizClient(SharedMachineLearningSGXClient.class, initConf, null);
    }

    /**
     * Returns a two-key JSON object as text, shaped like {"cluster_id": ..., "isv_data": ...}. The
     * checked exceptions can come from the entry building, key generation and protobuf-to-JSON
     * steps below.
     */
    public String encryptData(String institutionId, String data) throws UnsupportedEncodingException
            , NoSuchAlgorithmException, InvalidProtocolBufferException {
        String clusterIdKey = "cluster_id";
        String isvDataKey = "isv_data";
        JSONObject jsonObject = new JSONObject();
        // One tunnel supplies both the cluster id and the encryption context, so the two output
        // fields always describe the same cluster.
        Tunnel tunnel = getTunnel();
        jsonObject.put(clusterIdKey, tunnel.getClusterId());
        // The institution id labels the entry's party, and the enclave-identity style selects how
        // the data is encrypted. BizKeyGenerator is called anew on every invocation, so no key is
        // reused across calls of this method.
        Common.MultiPartyEntry.Entry entry = PbUtil.buildPartyEntry(institutionId, data
                    , Common.DataEncryptionStyle.ENCLAVE_IDENTITY_STYLE, tunnel, BizKeyGenerator.generateBizKey());
        // The protobuf entry is converted to its JSON form before being stored under isv_data.
        jsonObject.put(isvDataKey, PbJson.pb2json(entry));
        return jsonObject.toJSONString();
    }

    @Override
    protected BizQueryRequest convertToBizRequest(JSONObject jsonObject){
        return null;
    }

    @Override
    protected CreateAsyncTaskRequest convertToCreateAsyncTaskRequest(JSONObject jsonObject) {
        return null;
    }

    @Override
    protected PollAsyncBizQueryRequest convertToPollAsyncBizQueryRequest(JSONObject jsonObject) {
        return null;
    }

    @Override
    protected FinishAsyncBizQueryRequest convertToFinishAsyncBizRequest(JSONObject jsonObject) {
        return null;
    }

    @Override
    protected JSONObject convertToResponse(BizQueryResponse bizQueryResponse) {
        return null;
    }

    @Override
    protected JSONObject convertToAsyncBizQueryResponse(AsyncBizQueryResponse asyncBizQueryResponse) {
        return null;
    }

    @Override
    protected JSONObject convertToPollAsyncBizQueryResponse(PollAsyncBizQueryResponse pollAsyncBizQueryResponse) {
        return null;
    }

    @Override
    protected JSONObject convertToFinishAsyncBizQueryResponse(
            FinishAsyncBizQueryResponse finishAsyncBizQueryResponse) {
        return null;
    }
}
