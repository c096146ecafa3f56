/*
 * Converts between protobuf messages and fastjson JSONObjects by way of protobuf's JSON text form.
 */
package com.alipay.oasis.client.challenger.util;

import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PbJson {
    public static JSONObject pb2json(Message pb) throws InvalidProtocolBufferException {
        // preservingProtoFieldNames keeps field names as written in the .proto file instead of
        // converting them to lowerCamelCase.
        return JSONObject.parseObject(JsonFormat.printer().preservingProtoFieldNames().print(pb));
    }

    public static Object json2pb(JSONObject jsonObject, Class<? extends GeneratedMessageV3> clazz)
        throws InvalidProtocolBufferException, InvocationTargetException, IllegalAccessException,
        NoSuchMethodException {
        // newBuilder is a static method on generated message classes, hence invoke with a null
        // target; keys with no matching field are skipped rather than failing the merge.
        Method newBuilder = clazz.getMethod("newBuilder");
        Message.Builder builder = (Message.Builder) newBuilder.invoke(null);
        JsonFormat.parser().ignoringUnknownFields().merge(jsonObject.toJSONString(), builder);
        return builder.build();
    }
}
