/*
 * Creates a new AES-GCM 128-bit key object on each call and hands the bytes returned by
 * Rand16Bit.generate to its setKey unchanged.
 */
package com.alipay.oasis.client.challenger.crypto;

import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.util.Rand16Bit;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class BizKeyGenerator {
    public static AesGcm128BitKey generateBizKey() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] bizKey = Rand16Bit.generate();
        AesGcm128BitKey aesGcm128BitKey = new AesGcm128BitKey();
        aesGcm128BitKey.setKey(bizKey);
        return aesGcm128BitKey;
    }
}
