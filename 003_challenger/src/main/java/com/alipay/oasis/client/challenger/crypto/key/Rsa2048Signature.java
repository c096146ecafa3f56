package com.alipay.oasis.client.challenger.crypto.key;

import static com.alipay.oasis.client.challenger.crypto.key.Constant.SGX_RSA2048_SIGNATURE_BYTE_SIZE;

import com.alipay.oasis.client.challenger.exception.AssertException;
import com.alipay.oasis.client.challenger.util.Assert;

/**
 * Holds a fixed-size RSA-2048 signature buffer of 256 bytes, overwritten in place by setSignature.
 */
public class Rsa2048Signature {
    /**
     * Allocated once; setSignature copies into this same array, so a reference from getSignature
     * sees later updates.
     */
    private byte[] signature = new byte[SGX_RSA2048_SIGNATURE_BYTE_SIZE];

    public byte[] getSignature() {
        return signature;
    }

    /**
     * Rejects any signature whose length is not exactly 256 before copying.
     */
    public Rsa2048Signature setSignature(byte[] signature) throws AssertException {
        // A null argument fails here with NullPointerException before the length check runs.
        Assert.isTrue(signature.length == getSignature().length);
        System.arraycopy(signature, 0, getSignature(), 0, signature.length);
        return this;
    }
}
