/*
 * Repeats the method set of the REST-annotated JSON gateway interface with identical JSONObject
 * signatures but no JAX-RS annotations, so this declaration binds none of its methods to an HTTP
 * path. Requests and responses stay untyped JSONObject values, which leaves field checks to the
 * implementer.
 */
package com.alipay.oasis.common.service.facade.gateway;

import com.alibaba.fastjson.JSONObject;

public interface GatewayTrJsonService {

    // json input param / output param 接口定义
    JSONObject raFetchMsg1(JSONObject request);

    JSONObject raFetchMsg3(JSONObject request);

    JSONObject raFetchSigRl(JSONObject request);

    JSONObject getIasEnclaveReport(JSONObject request);

    JSONObject getEnclaveReport(JSONObject request);

    JSONObject raFetchVerificationReport(JSONObject request);

    JSONObject raSetSessionBizKey(JSONObject request);

    JSONObject raBizQuery(JSONObject request);

    JSONObject raBizQueryV2(JSONObject request);

    JSONObject heartbeat(JSONObject request);

    JSONObject goLiveEnclaveConfig(JSONObject request);

    JSONObject goOfflineEnclaveConfig(JSONObject request);

    JSONObject setEnclaveConfigFlowRatio(JSONObject request);

    JSONObject queryEnclaveConfigInfo(JSONObject request);

    /**
     * The async variants keep the same JSONObject signature as their synchronous counterparts, so
     * only the method chosen tells them apart.
     */
    JSONObject asyncRaBizQuery(JSONObject request);

    JSONObject asyncRaBizQueryV2(JSONObject request);

    JSONObject createAsyncTask(JSONObject request);

    JSONObject pollAsyncBizQueryResult(JSONObject request);

    JSONObject finishAsyncBizQuery(JSONObject request);
}
