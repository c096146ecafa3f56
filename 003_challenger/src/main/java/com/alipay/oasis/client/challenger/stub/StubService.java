/*
 * Sends a protobuf request through a Servable. It converts the request to JSON, logs both request
 * and response, and converts the JSON reply back to the requested protobuf class.
 */
package com.alipay.oasis.client.challenger.stub;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.client.challenger.util.PbJson;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StubService {
    private static final Log LOGGER = LogFactory.getLog(StubService.class);

    public static <T extends GeneratedMessageV3> T query(Message request, Class<T> responseClazz,
            Servable servable) {
        try {
            JSONObject jsonRequest = PbJson.pb2json(request);
            LOGGER.info("Request Content:" + jsonRequest.toJSONString());

            JSONObject jsonResponse = servable.query(jsonRequest);
            LOGGER.info("Process Success, Response Content:" + jsonResponse.toJSONString());
            return responseClazz.cast(PbJson.json2pb(jsonResponse, responseClazz));
        } catch (Exception e) {
            LOGGER.warn("Process Fail", e);
        }
        return null;
    }
}
