/*
 * Picks the gateway service stub for a client configuration. The public method reads the
 * StubOptions from InitConf, and the private overload switches on the stub type to build an
 * openapi or HTTP stub. Missing options and unknown types are logged and raised as exceptions.
 */
package com.alipay.oasis.client.challenger.stub;

import com.alipay.oasis.client.challenger.client.InitConf;
import com.alipay.oasis.client.challenger.exception.ArgumentsException;
import com.alipay.oasis.client.challenger.stub.http.HttpOasisStub;
import com.alipay.oasis.client.challenger.stub.http.HttpOptions;
import com.alipay.oasis.client.challenger.stub.openapi.OpenapiOasisStub;
import com.alipay.oasis.client.challenger.stub.openapi.OpenapiOptions;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StubGenerator {

    private static Log LOGGER = LogFactory.getLog(StubGenerator.class);

    public static GatewayTrService choseServiceStub(InitConf initConf) {
        StubOptions stubOptions = initConf.getStubOptions();
        // A config without options fails fast with ArgumentsException instead of returning a null
        // stub.
        if (stubOptions == null) {
            LOGGER.error("StubOptions should not null");
            throw new ArgumentsException("StubOptions should not null");
        }
        return choseServiceStub(stubOptions);
    }

    private static GatewayTrService choseServiceStub(StubOptions stubOptions) {
        // The casts need the options class to match the reported type. Options that report
        // OPENAPI_MODE but are not OpenapiOptions throw ClassCastException, and a null type throws
        // NullPointerException.
        switch (stubOptions.getStubType()) {
            case OPENAPI_MODE:
                return new OpenapiOasisStub((OpenapiOptions) stubOptions);
            case HTTP_MODE:
                return new HttpOasisStub((HttpOptions) stubOptions);
            default:
                LOGGER.error("Unknown StubOptions : " + stubOptions);
                throw new UnsupportedOperationException("Unknown StubOptions : " + stubOptions);
        }
    }
}
