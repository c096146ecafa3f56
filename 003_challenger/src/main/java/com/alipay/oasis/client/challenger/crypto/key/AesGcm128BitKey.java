/*
 * Holds a 16-byte AES-GCM key buffer. setKey accepts only an array of exactly that length and
 * copies it in, so later changes to the caller's array do not reach the stored key.
 */
package com.alipay.oasis.client.challenger.crypto.key;

import static com.alipay.oasis.client.challenger.crypto.key.Constant.SGX_AESGCM_KEY_SIZE;

import com.alipay.oasis.client.challenger.exception.AssertException;
import com.alipay.oasis.client.challenger.util.Assert;

public class AesGcm128BitKey {
    private byte[] key = new byte[SGX_AESGCM_KEY_SIZE];

    public byte[] getKey() {
        return key;
    }

    public AesGcm128BitKey setKey(byte[] key) throws AssertException {
        Assert.isTrue(key.length == getKey().length);
        System.arraycopy(key, 0, getKey(), 0, key.length);
        return this;
    }
}
