/*
 * Converts protobuf messages to fastjson objects and back through protobuf's JsonFormat. Output
 * keeps the proto field names, such as snake_case, rather than lowerCamel. Any conversion failure
 * becomes an UnexpectException that carries the cause's message.
 */
package com.alipay.oasis.common.util.protobuf;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

/**
 * Converts between protobuf messages and JSON with the proto field names.
 */
public class PbJson {

    public static JSONObject pb2json(Message pb) {
        try {
            // The message is printed to JSON text and then parsed again by fastjson into a
            // JSONObject.
            return JSONObject.parseObject(JsonFormat.printer().preservingProtoFieldNames().print(pb));
        } catch (InvalidProtocolBufferException e) {
            throw new UnexpectException("Can not print " + pb.getClass().getSimpleName() + " as json: " + e.getMessage());
        }
    }

    /**
     * Keys that name no field of the message are skipped.
     */
    public static <T extends Message> T json2pb(JSONObject json, Class<T> clazz) {
        try {
            // Generated message classes have a static newBuilder method, so reflection can get a
            // fresh builder from the class alone. A class without it ends in the "is not a
            // generated message" error.
            Message.Builder builder = (Message.Builder) clazz.getMethod("newBuilder").invoke(null);
            // The fastjson object is serialised back to text because JsonFormat parses strings
            // into a builder.
            JsonFormat.parser().ignoringUnknownFields().merge(json.toJSONString(), builder);
            return clazz.cast(builder.build());
        } catch (InvalidProtocolBufferException e) {
            throw new UnexpectException("Can not parse json as " + clazz.getSimpleName() + ": " + e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new UnexpectException(clazz.getName() + " is not a generated message");
        }
    }
}
