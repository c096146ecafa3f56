/*
 * Declares a JAX-RS resource contract for the gateway: each of its nineteen methods is a POST
 * endpoint under one shared prefix that takes a JSON body and returns JSON, both as fastjson
 * JSONObject. Because the signatures are untyped, this interface does not fix which fields a
 * request must carry; the implementing class decides that.
 */
package com.alipay.oasis.common.service.facade.gateway;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * The class-level path is put in front of every method path, so raFetchMsg1 is served at
 * api/gateway/ra_fetch_msg1. The Produces and Consumes values apply to all methods, so a request
 * sent with another content type is refused before any method runs.
 */
@Path("api/gateway")
@Produces("application/json")
@Consumes("application/json")
public interface GatewayJsonService {

    @Path("ra_fetch_msg1")
    @POST
    // json input param / output param 接口定义
    JSONObject raFetchMsg1(JSONObject request);

    @Path("ra_fetch_msg3")
    @POST
    JSONObject raFetchMsg3(JSONObject request);

    @Path("ra_fetch_sigrl")
    @POST
    JSONObject raFetchSigRl(JSONObject request);

    @Path("get_ias_enclave_report")
    @POST
    JSONObject getIasEnclaveReport(JSONObject request);

    @Path("get_enclave_report")
    @POST
    JSONObject getEnclaveReport(JSONObject request);

    @Path("ra_fetch_verification_report")
    @POST
    JSONObject raFetchVerificationReport(JSONObject request);

    @Path("ra_set_session_biz_key")
    @POST
    JSONObject raSetSessionBizKey(JSONObject request);

    @Path("ra_biz_query")
    @POST
    JSONObject raBizQuery(JSONObject request);

    @Path("ra_biz_query_v2")
    @POST
    JSONObject raBizQueryV2(JSONObject request);

    /**
     * Heartbeat is also a POST that carries a JSON body, not a GET.
     */
    @Path("heartbeat")
    @POST
    JSONObject heartbeat(JSONObject request);

    @Path("go_live_enclave_config")
    @POST
    JSONObject goLiveEnclaveConfig(JSONObject request);

    @Path("go_offline_enclave_config")
    @POST
    JSONObject goOfflineEnclaveConfig(JSONObject request);

    @Path("set_enclave_config_flow_ratio")
    @POST
    JSONObject setEnclaveConfigFlowRatio(JSONObject request);

    @Path("query_enclave_config_info")
    @POST
    JSONObject queryEnclaveConfigInfo(JSONObject request);

    @Path("async_ra_biz_query")
    @POST
    JSONObject asyncRaBizQuery(JSONObject request);

    @Path("async_ra_biz_query_v2")
    @POST
    JSONObject asyncRaBizQueryV2(JSONObject request);

    @Path("create_async_task")
    @POST
    JSONObject createAsyncTask(JSONObject request);

    @Path("poll_async_biz_query_result")
    @POST
    JSONObject pollAsyncBizQueryResult(JSONObject request);

    @Path("finish_async_biz_query")
    @POST
    JSONObject finishAsyncBizQuery(JSONObject request);
}
