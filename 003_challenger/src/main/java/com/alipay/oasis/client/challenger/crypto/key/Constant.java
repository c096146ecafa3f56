/*
 * Shared byte sizes and JCA algorithm names for SGX-compatible AES-GCM and RSA-2048 work; the RSA
 * key classes use BC_PROVIDER after registering Bouncy Castle.
 */
package com.alipay.oasis.client.challenger.crypto.key;

public class Constant {
    public static final int SGX_AESGCM_KEY_SIZE = 16;
    public static final int SGX_AESGCM_MAC_SIZE = 16;
    public static final int SGX_AESGCM_IV_SIZE = 12;
    /**
     * 256 bytes follows from a 2048-bit modulus (2048 / 8), which is the length of one RSA-2048
     * ciphertext block or signature.
     */
    public static final int SGX_RSA2048_DECRYPT_BYTE_SIZE = 256;
    public static final int SGX_RSA2048_SIGNATURE_BYTE_SIZE = 256;
    public static final String AES_GCM_NOPADDING_CIPHER = "AES/GCM/NoPadding";
    public static final String RSA_NONE_OAEPPADDING_CIPHER = "RSA/None/OAEPPadding";
    public static final String SHA256_WITH_RSA_CIPHER = "SHA256withRSA";
    public static final String BC_PROVIDER = "BC";
    public static final String AES_KEY_ALGO = "AES";
}
