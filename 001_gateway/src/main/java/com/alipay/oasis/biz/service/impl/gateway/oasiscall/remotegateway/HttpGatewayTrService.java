/*
 * Sends each GatewayTrService call to a remote gateway as an HTTP POST and turns the reply into a
 * protobuf message. create wraps this handler in a JDK dynamic proxy. invoke builds the URL from
 * the @Path annotations of GatewayJsonService, posts the first argument as JSON via PbJson, and
 * parses a 200 reply into the method's return type. A gateway that cannot be reached and a non-200
 * answer both become UnexpectException.
 */
package com.alipay.oasis.biz.service.impl.gateway.oasiscall.remotegateway;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.common.service.facade.gateway.GatewayJsonService;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.protobuf.PbJson;
import com.google.protobuf.Message;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Path;

/**
 * Calls another gateway over its JSON API: each GatewayTrService method posts to the path that
 * GatewayJsonService gives the method of the same name.
 */
class HttpGatewayTrService implements InvocationHandler {
    private final String baseUrl;
    /**
     * One client per remote gateway, reused for every call made through the proxy.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    private HttpGatewayTrService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    static GatewayTrService create(String baseUrl) {
        return (GatewayTrService) Proxy.newProxyInstance(GatewayTrService.class.getClassLoader(),
                new Class<?>[] {GatewayTrService.class}, new HttpGatewayTrService(baseUrl));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        // Object methods such as toString and hashCode are answered by this handler, not sent over
        // HTTP.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        // Needs a GatewayJsonService method of the same name that takes one JSONObject, or
        // getMethod throws NoSuchMethodException; with class path x and method path y the call
        // goes to baseUrl/x/y.
        String path = GatewayJsonService.class.getAnnotation(Path.class).value() + "/"
                + GatewayJsonService.class.getMethod(method.getName(), JSONObject.class).getAnnotation(Path.class).value();
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/" + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(PbJson.pb2json((Message) args[0]).toJSONString()))
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UnexpectException("Gateway " + baseUrl + " is not reachable: " + e.getMessage());
        }
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throw new UnexpectException("Gateway " + baseUrl + " answered " + path + " with " + response.statusCode());
        }
        // The declared return type must be a Message subclass, or asSubclass throws
        // ClassCastException.
        return PbJson.json2pb(JSONObject.parseObject(response.body()), method.getReturnType().asSubclass(Message.class));
    }
}
