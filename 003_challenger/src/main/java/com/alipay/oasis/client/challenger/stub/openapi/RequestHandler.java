/*
 * Operation names that OpenapiOasisStub passes as the biz handler of a generic gateway query,
 * choosing which Oasis call runs.
 */
package com.alipay.oasis.client.challenger.stub.openapi;

/**
 * @Description: 放置openapi请求handler
 */
public class RequestHandler {
    /**
     * The first seven names match the last segment of the same-named RequestUri paths, such as
     * "heartbeat" and "/api/gateway/heartbeat", so both transports name an operation alike.
     */
    public static final String HEART_BEAT = "heartbeat";
    public static final String GET_IAS_ENCLAVE_REPORT = "get_ias_enclave_report";
    public static final String RA_BIZ_QUERY_V2 = "ra_biz_query_v2";
    public static final String ASYNC_RA_BIZ_QUERY_V2 = "async_ra_biz_query_v2";
    public static final String CREATE_ASYNC_TASK = "create_async_task";
    public static final String POLL_ASYNC_BIZ_QUERY_RESULT = "poll_async_biz_query_result";
    public static final String FINISH_ASYNC_BIZ_QUERY = "finish_async_biz_query";
    public static final String CREATE_DATA_AUTH = "create_data_auth";
    public static final String CREATE_KEY_AUTH = "create_key_auth";
    public static final String FETCH_DATA_AUTH = "fetch_data_auth";
}
