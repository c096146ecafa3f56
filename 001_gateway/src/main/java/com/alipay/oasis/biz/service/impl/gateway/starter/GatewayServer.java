/*
 * Boots the gateway process in a fixed order: create the Spring context, resolve the port
 * placeholder, then register the Jersey resource on a JDK HTTP server that starts listening at
 * once. The returned GatewayServer owns both, and close shuts the HTTP side before the context.
 */
package com.alipay.oasis.biz.service.impl.gateway.starter;

import com.alibaba.fastjson.support.jaxrs.FastJsonProvider;
import com.alipay.oasis.biz.service.impl.gateway.service.GatewayJsonServiceImpl;
import com.alipay.oasis.common.util.config.OasisAppConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the gateway: builds its Spring context (gateway-context.xml, settings in
 * gateway.properties, each overridable by a -D system property) and serves GatewayJsonService at
 * /api/gateway/ on the configured port.
 */
public final class GatewayServer implements AutoCloseable {
    private final ClassPathXmlApplicationContext context;
    private final HttpServer httpServer;

    private GatewayServer(ClassPathXmlApplicationContext context, HttpServer httpServer) {
        this.context = context;
        this.httpServer = httpServer;
    }

    public static GatewayServer start() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("gateway-context.xml");
        try {
            // A value that is not an integer throws NumberFormatException, which the catch below
            // handles like any other startup failure.
            int port = Integer.parseInt(context.getBeanFactory().resolveEmbeddedValue("${gateway.http.port}"));
            // Registers the instance Spring built, so the resource uses its injected beans;
            // FastJsonProvider reads and writes the JSON bodies, and WADL generation is turned
            // off.
            ResourceConfig resourceConfig = new ResourceConfig()
                    .register(context.getBean(GatewayJsonServiceImpl.class))
                    .register(FastJsonProvider.class)
                    .property(ServerProperties.WADL_FEATURE_DISABLE, true);
            HttpServer httpServer = JdkHttpServerFactory.createHttpServer(
                    URI.create("http://0.0.0.0:" + port + "/"), resourceConfig);
            return new GatewayServer(context, httpServer);
        } catch (RuntimeException e) {
            context.close();
            throw e;
        }
    }

    public int getPort() {
        // Reads the bound address, so a configured port of 0 reports the port the system picked.
        return httpServer.getAddress().getPort();
    }

    public <T> T getBean(Class<T> beanClass) {
        return context.getBean(beanClass);
    }

    @Override
    public void close() {
        // Stops taking requests, with no grace delay, before the beans those requests would use
        // are destroyed.
        httpServer.stop(0);
        context.close();
    }

    public static void main(String[] args) {
        GatewayServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("Gateway of zone " + server.getBean(OasisAppConfiguration.class).getZoneName()
                + " serves http://0.0.0.0:" + server.getPort() + "/api/gateway/");
    }
}
