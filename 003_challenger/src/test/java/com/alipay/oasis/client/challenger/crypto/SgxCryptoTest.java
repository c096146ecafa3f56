/*
 * Tests SgxCrypto and CryptoUtil with one RSA-2048 key pair, generated for the class and handed to
 * Rsa2048PublicKey and Rsa2048PrivateKey as PEM text. Covers an AES round trip and a rejected tag,
 * an RSA-wrapped AES key with data decrypted by the private key, and signature checks that pass
 * only for the signed data.
 */
package com.alipay.oasis.client.challenger.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.crypto.key.CryptoData;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PrivateKey;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PublicKey;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048Signature;
import com.alipay.oasis.client.challenger.exception.AssertException;
import com.alipay.oasis.client.challenger.exception.OasisCryptoException;
import com.alipay.oasis.proto.Common;
import com.google.protobuf.ByteString;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.BeforeClass;
import org.junit.Test;

public class SgxCryptoTest {
    private static Rsa2048PublicKey publicKey;
    private static Rsa2048PrivateKey privateKey;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The key size of 2048 matches the Rsa2048 key classes built from this pair.
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        publicKey = new Rsa2048PublicKey(pem(keyPair.getPublic()));
        privateKey = new Rsa2048PrivateKey(pem(keyPair.getPrivate()));
    }

    @Test
    public void aesResultDecryptsAndAWrongTagIsRefused() throws Exception {
        AesGcm128BitKey key = BizKeyGenerator.generateBizKey();
        Common.AesEncryptedDataEntry entry = SgxCrypto.aesEncrypt(key, new CryptoData().setData("result 42"));

        assertEquals("result 42", SgxCrypto.aesDecrypt(key, entry));

        byte[] tag = entry.getEncryptedDataCmac().toByteArray();
        // Flipping the lowest bit of the first tag byte is a one-bit change that must make
        // decryption fail.
        tag[0] ^= 1;
        // Protobuf messages are immutable, so the altered tag goes in through toBuilder and build.
        Common.AesEncryptedDataEntry tampered = entry.toBuilder().setEncryptedDataCmac(ByteString.copyFrom(tag)).build();
        assertThrows(OasisCryptoException.class, () -> SgxCrypto.aesDecrypt(key, tampered));
    }

    @Test
    public void rsaAesEntryDecryptsWithThePrivateKey() throws Exception {
        AesGcm128BitKey key = BizKeyGenerator.generateBizKey();
        Common.RsaAesEncryptedDataEntry entry = SgxCrypto.rsaAesEncrypt(publicKey, key,
                new CryptoData().setData("party data"));

        AesGcm128BitKey decryptedKey = new AesGcm128BitKey();
        CryptoData plain = new CryptoData();
        // decryptedKey and plain are out-parameters that rsaAesDecrypt fills.
        SgxCrypto.rsaAesDecrypt(privateKey, entry, decryptedKey, plain);

        assertArrayEquals(key.getKey(), decryptedKey.getKey());
        assertEquals("party data", new String(plain.getData()));
    }

    @Test
    public void rsaSignatureVerifiesOnlyForTheSignedData() {
        // The signature starts as an empty 256-byte buffer that rsaSign fills in place.
        Rsa2048Signature signature = new Rsa2048Signature();
        CryptoUtil.rsaSign(privateKey, new CryptoData().setData("report"), signature);

        CryptoUtil.rsaVerify(publicKey, new CryptoData().setData("report"), signature);
        // rsaVerify signals failure by throwing AssertException rather than returning a flag; here
        // the data differs by one trailing character.
        assertThrows(AssertException.class,
                () -> CryptoUtil.rsaVerify(publicKey, new CryptoData().setData("report!"), signature));
    }

    /**
     * JcaPEMWriter buffers its output, so try-with-resources closes and flushes it before toString
     * reads the text.
     */
    private static String pem(Object key) throws Exception {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(key);
        }
        return writer.toString();
    }
}
