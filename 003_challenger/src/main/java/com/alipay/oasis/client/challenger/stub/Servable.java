package com.alipay.oasis.client.challenger.stub;

import com.alibaba.fastjson.JSONObject;

/**
 * The transport call. It takes a JSON request, returns a JSON response, and may throw.
 */
public interface Servable {
    /**
     * 执行调用方法
     *
     * @param message
     * @return
     * @throws Exception
     */
    JSONObject query(JSONObject message) throws Exception;
}
