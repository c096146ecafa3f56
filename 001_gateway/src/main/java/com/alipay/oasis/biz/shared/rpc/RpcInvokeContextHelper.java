package com.alipay.oasis.biz.shared.rpc;

/**
 * The target of the current thread's next outward service call, such as the cluster manager of
 * the gateway's zone.
 */
public class RpcInvokeContextHelper {
    /**
     * Each thread sees only the target it set itself. The value stays until that thread sets
     * another.
     */
    private static final ThreadLocal<String> TARGET_URL = new ThreadLocal<>();

    public void setTargetUrl(String targetUrl) {
        TARGET_URL.set(targetUrl);
    }
}
