/*
 * Stand-in for the SGX enclave program of an enclave node (a device that can't be had here). Its
 * identity is four RSA-2048 key pairs made at start; its quotes are laid out as SGX quotes, with an
 * MRENCLAVE that begins with the node's cluster id and a report data that binds the public keys,
 * signed with its own identity key. Nothing here is hardware-backed.
 */
package com.alipay.oasis.standin.enclave;

import com.alipay.oasis.proto.Common;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInEnclave {
    /** version, sign type, group id, QE and PCE svn, extended group id, basename, then the 384-byte report body */
    public static final int QUOTE_BODY_SIZE = 432;
    /** initialised and 64-bit; the debug bit 0x2 is not set, so this is a release enclave */
    private static final long ATTRIBUTE_FLAGS = 0x5L;
    private static final int GCM_TAG_BITS = 128;
    /** the client library encrypts with an all-zero 12-byte IV, so the enclave does too */
    private static final byte[] GCM_IV = new byte[12];

    private final String clusterId;
    private final KeyPair identityVerifyKey;
    private final KeyPair identityEncryptionKey;
    private final KeyPair authorityVerifyKey;
    private final KeyPair authorityEncryptionKey;

    /**
     * @param clusterId 32 hex characters, the first 16 bytes of the MRENCLAVE
     */
    public StandInEnclave(String clusterId) {
        if (!clusterId.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("cluster id must be 32 lower-case hex characters: " + clusterId);
        }
        this.clusterId = clusterId;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            identityVerifyKey = generator.generateKeyPair();
            identityEncryptionKey = generator.generateKeyPair();
            authorityVerifyKey = generator.generateKeyPair();
            authorityEncryptionKey = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getClusterId() {
        return clusterId;
    }

    /**
     * The quote that binds the four public keys, with the keys themselves in PEM.
     */
    public Common.EnclaveQuote getEnclaveQuote() {
        byte[][] keys = {publicPem(identityVerifyKey), publicPem(identityEncryptionKey), publicPem(authorityVerifyKey),
                publicPem(authorityEncryptionKey)};
        return Common.EnclaveQuote.newBuilder()
                .setQuote(ByteString.copyFrom(quote(sha256(keys))))
                .setEnclaveIdentityPublicVerifyKey(ByteString.copyFrom(keys[0]))
                .setEnclaveIdentityPublicEncryptionKey(ByteString.copyFrom(keys[1]))
                .setEnclaveAuthorityPublicVerifyKey(ByteString.copyFrom(keys[2]))
                .setEnclaveAuthorityPublicEncryptionKey(ByteString.copyFrom(keys[3]))
                .build();
    }

    /**
     * A quote whose report data starts with the given bytes (at most 64).
     */
    public byte[] quote(byte[] reportData) {
        ByteBuffer body = ByteBuffer.allocate(QUOTE_BODY_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        body.putShort((short) 2).putShort((short) 1);           // version, sign type
        body.put(new byte[4]);                                  // epid group id
        body.putShort((short) 1).putShort((short) 1);           // qe svn, pce svn
        body.putInt(0).put(new byte[32]);                       // extended group id, basename
        body.put(new byte[16]).putInt(0).put(new byte[28]);     // cpu svn, misc select, reserved
        body.putLong(ATTRIBUTE_FLAGS).putLong(0x3L);            // attributes: flags, xfrm
        body.put(mrEnclave()).put(new byte[32]);                // mr enclave, reserved
        body.put(sha256(identityVerifyKey.getPublic().getEncoded())).put(new byte[96]); // mr signer, reserved
        body.putShort((short) 1).putShort((short) 1).put(new byte[60]); // isv prod id, isv svn, reserved
        body.put(Arrays.copyOf(reportData, 64));
        // A real SGX quote is signed by the Quoting Enclave with an EPID key, not by the enclave
        // itself. Here the body is signed with this enclave's identity RSA key, so a checker can
        // only verify it with that public key.
        byte[] signature = sign(body.array());
        return ByteBuffer.allocate(QUOTE_BODY_SIZE + 4 + signature.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(body.array()).putInt(signature.length).put(signature).array();
    }

    /**
     * The AES key of an entry, decrypted with the private key of its encryption style.
     */
    public byte[] decryptAesKey(Common.EnclaveRsaEncryptedData data) throws GeneralSecurityException {
        KeyPair key = data.getDataEncryptionStyle() == Common.DataEncryptionStyle.ENCLAVE_AUTHORITY_STYLE
                ? authorityEncryptionKey : identityEncryptionKey;
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
        return cipher.doFinal(data.getEncryptedData().getRsaEncryptedAesKey().toByteArray());
    }

    public static byte[] aesDecrypt(byte[] key, Common.AesEncryptedDataEntry entry) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, GCM_IV));
        return cipher.doFinal(entry.getEncryptedData().concat(entry.getEncryptedDataCmac()).toByteArray());
    }

    public static Common.AesEncryptedDataEntry aesEncrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, GCM_IV));
        byte[] sealed = cipher.doFinal(plain);
        return Common.AesEncryptedDataEntry.newBuilder()
                .setEncryptedData(ByteString.copyFrom(sealed, 0, plain.length))
                .setEncryptedDataCmac(ByteString.copyFrom(sealed, plain.length, sealed.length - plain.length))
                .build();
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the cluster id itself, then 16 bytes derived from it */
    private byte[] mrEnclave() {
        byte[] head = new byte[16];
        for (int i = 0; i < head.length; i++) {
            head[i] = (byte) Integer.parseInt(clusterId.substring(2 * i, 2 * i + 2), 16);
        }
        return ByteBuffer.allocate(32).put(head).put(sha256(head), 0, 16).array();
    }

    private byte[] sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(identityVerifyKey.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] publicPem(KeyPair keyPair) {
        return pem("PUBLIC KEY", keyPair.getPublic().getEncoded()).getBytes(StandardCharsets.US_ASCII);
    }

    /** DER bytes as a PEM block of the given label */
    public static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }
}
