/*
 * Lets callers ask, per topic, whether a cluster id or a raw enclave identity is trusted.
 */
package com.alipay.oasis.client.challenger.loader;

public interface TrustedEnclaveLoaderInterface {
    boolean containTrustedEnclave(String topicId, String clusterId);
    boolean containTrustedEnclave(String topicId, byte[] mrEnclave);
}
