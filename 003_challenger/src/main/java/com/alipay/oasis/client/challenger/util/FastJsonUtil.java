/*
 * Shared fastjson serializer and parser that map Java camelCase properties to snake_case JSON keys
 * in both directions, e.g. a userName field and the key "user_name". One lazily created instance
 * holds both configs; it is built with double-checked locking on the volatile field, so concurrent
 * first callers see a fully set-up object.
 */
package com.alipay.oasis.client.challenger.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;

/**
 * FastJson util
 */
public final class FastJsonUtil {
    private final SerializeConfig serializeConfig = new SerializeConfig();
    private final ParserConfig parseConfig = new ParserConfig();

    private FastJsonUtil() {
        serializeConfig.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
        parseConfig.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
    }

    private static volatile FastJsonUtil instance = null;

    public static FastJsonUtil getInstance() {
        if (instance == null) {
            synchronized (FastJsonUtil.class) {
                if (instance == null) {
                    instance = new FastJsonUtil();
                }
            }
        }

        return instance;
    }

    public String toJsonString(Object object) {
        return JSON.toJSONString(object, serializeConfig);
    }

    /**
     * @param text json text
     * @param clazz object
     * @return object
     */
    public <T> T parseObject(String text, Class<T> clazz) {
        // DisableFieldSmartMatch turns off fastjson's loose key matching, so a key must match the
        // snake_case name exactly to be bound.
        return JSON.parseObject(text, clazz, parseConfig, Feature.DisableFieldSmartMatch);
    }
}
