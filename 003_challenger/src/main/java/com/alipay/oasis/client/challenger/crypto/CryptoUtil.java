/*
 * Static wrappers over the Java cryptography API for AES-GCM encryption and decryption, RSA-OAEP
 * encryption and decryption, and SHA-256-with-RSA signing and verification. Each method reads its
 * input from holder objects and writes its result into a holder the caller passes in, instead of
 * returning a value. Checked exceptions from the JCE calls are logged and rethrown as
 * OasisCryptoException, which must be unchecked since no method declares it. Both AES methods take
 * the IV from a freshly constructed AesGcmInitVector, so a round trip succeeds only when that
 * class yields the same IV for the encrypting and the decrypting call.
 */
package com.alipay.oasis.client.challenger.crypto;

import static com.alipay.oasis.client.challenger.crypto.key.Constant.AES_GCM_NOPADDING_CIPHER;
import static com.alipay.oasis.client.challenger.crypto.key.Constant.AES_KEY_ALGO;
import static com.alipay.oasis.client.challenger.crypto.key.Constant.BC_PROVIDER;
import static com.alipay.oasis.client.challenger.crypto.key.Constant.RSA_NONE_OAEPPADDING_CIPHER;
import static com.alipay.oasis.client.challenger.crypto.key.Constant.SGX_AESGCM_MAC_SIZE;
import static com.alipay.oasis.client.challenger.crypto.key.Constant.SHA256_WITH_RSA_CIPHER;

import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitTag;
import com.alipay.oasis.client.challenger.crypto.key.AesGcmInitVector;
import com.alipay.oasis.client.challenger.crypto.key.CryptoData;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PrivateKey;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PublicKey;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048Signature;
import com.alipay.oasis.client.challenger.exception.OasisCryptoException;
import com.alipay.oasis.client.challenger.util.Assert;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtil {
    private static final Log LOGGER = LogFactory.getLog(CryptoUtil.class);

    /**
     * Offset at which the ciphertext part begins in the combined cipher output.
     */
    private static final int START_INDEX = 0;

    /**
     * Converts the tag size from bytes to the bit length that GCMParameterSpec expects.
     */
    private static final int BYTE_BIT_SIZE = 8;


    /**
     * Fills encrypted with the ciphertext and cmac with the authentication tag, splitting the
     * single output the cipher produces.
     */
    public static void aesEncrypt(AesGcm128BitKey encryptionKey, CryptoData plain, CryptoData encrypted, AesGcm128BitTag cmac) {
        try {
            // Init Variable
            AesGcmInitVector aesGcmInitVector = new AesGcmInitVector();
            // The tag length and IV given here must match the ones aesDecrypt uses, or tag
            // verification there fails.
            GCMParameterSpec aesGcmPara = new GCMParameterSpec(SGX_AESGCM_MAC_SIZE * BYTE_BIT_SIZE, aesGcmInitVector.getIv());

            SecretKeySpec keySpec = new SecretKeySpec(encryptionKey.getKey(), AES_KEY_ALGO);

            // cipher init
            Cipher cipher = Cipher.getInstance(AES_GCM_NOPADDING_CIPHER);

            // encrypt; the output is ciphertext followed by the tag
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, aesGcmPara);
            // doFinal returns the ciphertext with the tag appended; GCM keeps the ciphertext as
            // long as the plaintext, so a 20-byte plaintext with a 16-byte tag gives 36 bytes,
            // split into bytes 0 to 19 as ciphertext and 20 to 35 as tag.
            byte[] encryptResult = cipher.doFinal(plain.getData());
            encrypted.setData(Arrays.copyOfRange(encryptResult, START_INDEX, plain.getData().length));
            cmac.setTag(Arrays.copyOfRange(encryptResult, plain.getData().length, encryptResult.length));
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException e) {
            LOGGER.warn("Aes Encrypt Data Fail", e);
            // Only the message is kept in the rethrown exception; the full cause appears in the
            // warning log above.
            throw new OasisCryptoException("Aes Encrypt Data Fail: " + e.getMessage());
        }
    }

    /**
     * Inverse of aesEncrypt: takes ciphertext and tag as separate holders and writes the
     * authenticated plaintext into plain.
     */
    public static void aesDecrypt(AesGcm128BitKey encryptionKey, CryptoData encrypted, AesGcm128BitTag cmac, CryptoData plain) {
        try {
            // Init Variable
            AesGcmInitVector aesGcmInitVector = new AesGcmInitVector();
            GCMParameterSpec aesGcmPara = new GCMParameterSpec(SGX_AESGCM_MAC_SIZE * BYTE_BIT_SIZE, aesGcmInitVector.getIv());

            SecretKeySpec keySpec = new SecretKeySpec(encryptionKey.getKey(), AES_KEY_ALGO);

            // cipher init
            Cipher cipher = Cipher.getInstance(AES_GCM_NOPADDING_CIPHER);

            // decrypt
            cipher.init(Cipher.DECRYPT_MODE, keySpec, aesGcmPara);
            // The cipher expects the tag appended to the ciphertext, so the two parts are joined
            // back in the order aesEncrypt split them.
            byte[] cipherInput = ArrayUtils.addAll(encrypted.getData(), cmac.getTag());
            // A wrong key, IV or altered data makes doFinal throw AEADBadTagException, a subclass
            // of BadPaddingException, so it is wrapped below and plain is never set.
            byte[] decryptedResult = cipher.doFinal(cipherInput);
            plain.setData(decryptedResult);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            LOGGER.warn("Aes Encrypt Data Fail", e);
            throw new OasisCryptoException("Aes Encrypt Data Fail: " + e.getMessage());
        }
    }

    public static void rsaEncrypt(Rsa2048PublicKey rsaPublicKey, CryptoData plain, CryptoData encrypted) {
        try {
            PublicKey publicKey = rsaPublicKey.getPublicKey();

            // cipher init
            Cipher cipher = Cipher.getInstance(RSA_NONE_OAEPPADDING_CIPHER);

            // The whole plaintext is encrypted in one doFinal call, so it has to fit within a
            // single RSA-OAEP block for the given key.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedResult = cipher.doFinal(plain.getData());
            encrypted.setData(encryptedResult);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            LOGGER.warn("Rsa Encrypt Data Fail", e);
            throw new OasisCryptoException("Rsa Encrypt Data Fail: " + e.getMessage());
        }
    }

    public static void rsaDecrypt(Rsa2048PrivateKey rsaPrivateKey, CryptoData encrypted, CryptoData plain) {
        try {
            PrivateKey privateKey = rsaPrivateKey.getPrivateKey();

            // cipher init
            Cipher cipher = Cipher.getInstance(RSA_NONE_OAEPPADDING_CIPHER);

            // Data encrypted under a different key, or altered, fails the padding check and is
            // rethrown as OasisCryptoException with plain left unchanged.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] decryptedResult = cipher.doFinal(encrypted.getData());
            plain.setData(decryptedResult);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            LOGGER.warn("Rsa Encrypt Data Fail", e);
            throw new OasisCryptoException("Rsa Encrypt Data Fail: " + e.getMessage());
        }
    }

    public static void rsaSign(Rsa2048PrivateKey rsaPrivateKey, CryptoData plain, Rsa2048Signature signature) {
        try {
            // The BouncyCastle provider must be registered before getInstance names BC_PROVIDER,
            // otherwise NoSuchProviderException is thrown; addProvider does nothing when a
            // provider of that name is already installed, so repeated calls add no duplicate.
            Security.addProvider(new BouncyCastleProvider());
            PrivateKey privateKey = rsaPrivateKey.getPrivateKey();

            // sign
            Signature sign = Signature.getInstance(SHA256_WITH_RSA_CIPHER, BC_PROVIDER);
            sign.initSign(privateKey);
            // The signature covers exactly the bytes of plain; rsaVerify must be given the same
            // bytes for it to match.
            sign.update(plain.getData());
            byte[] signResult = sign.sign();
            signature.setSignature(signResult);
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | NoSuchProviderException e) {
            LOGGER.warn("Rsa Encrypt Data Fail", e);
            throw new OasisCryptoException("Rsa Encrypt Data Fail: " + e.getMessage());
        }
    }

    /**
     * Returns normally only when the signature matches; a mismatch is reported through
     * Assert.isTrue rather than a boolean result.
     */
    public static void rsaVerify(Rsa2048PublicKey rsaPublicKey, CryptoData plain, Rsa2048Signature signature) {
        try {
            // Registered here as well, since verification may run without any earlier rsaSign
            // call.
            Security.addProvider(new BouncyCastleProvider());
            PublicKey publicKey = rsaPublicKey.getPublicKey();

            // verify
            Signature sign = Signature.getInstance(SHA256_WITH_RSA_CIPHER, BC_PROVIDER);
            sign.initVerify(publicKey);
            sign.update(plain.getData());
            // 如果验签不匹配，则抛异常
            Assert.isTrue(sign.verify(signature.getSignature()), "Signature is Not Match For Current Data");
        } catch (NoSuchAlgorithmException | SignatureException | NoSuchProviderException | InvalidKeyException e) {
            LOGGER.warn("Rsa Verify Data Fail", e);
            throw new OasisCryptoException("Rsa Verify Data Fail: " + e.getMessage());
        }
    }
}
