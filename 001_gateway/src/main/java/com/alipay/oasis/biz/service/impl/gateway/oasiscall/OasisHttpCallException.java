/*
 * Unchecked exception that EnclaveServiceClient throws when an enclave HTTP call hits an I/O error
 * or gets a status other than 200; the cause is wrapped when there is one.
 */
package com.alipay.oasis.biz.service.impl.gateway.oasiscall;

/**
 * Http请求异常
 **/
public class OasisHttpCallException extends RuntimeException {

    private static final long serialVersionUID = 4458280762650026132L;

    public OasisHttpCallException() {
        super();
    }

    public OasisHttpCallException(String message) {
        super(message);
    }

    public OasisHttpCallException(Throwable cause) {
        super(cause);
    }

    public OasisHttpCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
