package com.alipay.oasis.client.challenger.stub.openapi;

/**
 * @Description: openapi的三个属性: queryFormat, queryCharset, querySignType, 均为固定值
 */
public class OpenapiConstant {
    // query返回结果格式
    public static final String QUERY_FORMAT = "json";
    // query发送和接受请求的编码格式
    public static final String QUERY_CHARSET = "GBK";
    // 签名方式
    public static final String QUERY_SIGN_TYPE = "RSA2";
}
