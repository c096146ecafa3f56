/*
 * Packs the results of CryptoUtil into protobuf messages from Common and unpacks them again.
 * aesEncrypt returns an entry holding ciphertext and tag, and the aesDecrypt overloads funnel into
 * one private byte-array version that turns the plaintext into a String. rsaAesEncrypt combines
 * both schemes: it AES-encrypts the data, RSA-encrypts the raw AES key bytes and nests both in one
 * message, while rsaAesDecrypt reverses this by recovering the key with RSA before AES-decrypting.
 */
package com.alipay.oasis.client.challenger.crypto;

import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitTag;
import com.alipay.oasis.client.challenger.crypto.key.CryptoData;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PrivateKey;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PublicKey;
import com.alipay.oasis.proto.Common;
import com.google.protobuf.ByteString;

public class SgxCrypto {
    public static Common.AesEncryptedDataEntry aesEncrypt(AesGcm128BitKey aesGcm128BitKey, CryptoData plainData) {
        CryptoData encryptedData = new CryptoData();
        AesGcm128BitTag cmac = new AesGcm128BitTag();

        // 进行AES数据加密
        CryptoUtil.aesEncrypt(aesGcm128BitKey,
                plainData,
                encryptedData,
                cmac);

        // ByteString.copyFrom copies the bytes, so later changes to the holders do not alter the
        // built message.
        return Common.AesEncryptedDataEntry.newBuilder()
                .setEncryptedData(ByteString.copyFrom(encryptedData.getData()))
                .setEncryptedDataCmac(ByteString.copyFrom(cmac.getTag()))
                .build();
    }

    public static String aesDecrypt(AesGcm128BitKey aesGcm128BitKey, String encryptedData, String mac) {
        // Both strings are turned into bytes with the platform default charset before decryption.
        return aesDecrypt(aesGcm128BitKey, encryptedData.getBytes(), mac.getBytes());
    }

    public static String aesDecrypt(AesGcm128BitKey aesGcm128BitKey, Common.AesEncryptedDataEntry aesEncryptedDataEntry) {
        // A missing entry yields null instead of an exception; a present entry with a wrong key or
        // altered data still throws OasisCryptoException.
        if (aesEncryptedDataEntry == null) {
            return null;
        }
        return aesDecrypt(aesGcm128BitKey, aesEncryptedDataEntry.getEncryptedData().toByteArray(),
                aesEncryptedDataEntry.getEncryptedDataCmac().toByteArray());
    }

    private static String aesDecrypt(AesGcm128BitKey aesGcm128BitKey, byte[] encryptedData, byte[] mac) {
        // 解析密文和MAC
        CryptoData cryptoData = new CryptoData().setData(encryptedData);
        AesGcm128BitTag cmac = new AesGcm128BitTag().setTag(mac);

        CryptoData plainData = new CryptoData();

        // 进行AES解密
        CryptoUtil.aesDecrypt(aesGcm128BitKey,
                cryptoData,
                cmac,
                plainData);
        // The plaintext bytes are decoded with the platform default charset.
        return new String(plainData.getData());
    }

    public static Common.RsaAesEncryptedDataEntry rsaAesEncrypt(Rsa2048PublicKey publicKey, AesGcm128BitKey aesGcm128BitKey, CryptoData plainData) {
        // step1: AES Encrypt Data
        Common.AesEncryptedDataEntry aesEncryptedDataEntry = SgxCrypto.aesEncrypt(aesGcm128BitKey, plainData);

        // step2: RSA Encrypt Aes Key
        CryptoData plainKey = new CryptoData().setData(aesGcm128BitKey.getKey());
        // The AES key bytes themselves become the RSA plaintext, so only the holder of the
        // matching private key can recover them.
        CryptoData encryptionKey = new CryptoData();

        // 对称秘钥的RSA加密
        CryptoUtil.rsaEncrypt(publicKey,
                plainKey,
                encryptionKey);

        return Common.RsaAesEncryptedDataEntry.newBuilder()
                .setAesDataEntry(aesEncryptedDataEntry)
                .setRsaEncryptedAesKey(ByteString.copyFrom(encryptionKey.getData()))
                .build();
    }

    public static void rsaAesDecrypt(Rsa2048PrivateKey privateKey, Common.RsaAesEncryptedDataEntry rsaAesEncryptedDataEntry, AesGcm128BitKey encryptionKey, CryptoData plainData) {
        // step1: RSA Decrypt Aes Key
        CryptoData encryptedKey = new CryptoData().setData(rsaAesEncryptedDataEntry.getRsaEncryptedAesKey().toByteArray());
        CryptoData decryptedKey = new CryptoData();

        // 对称秘钥的RSA解密
        CryptoUtil.rsaDecrypt(privateKey,
                encryptedKey,
                decryptedKey);
        // The recovered key is written into the caller's encryptionKey, so the caller gets the AES
        // key as well as the plaintext; step 2 relies on it being set first.
        encryptionKey.setKey(decryptedKey.getData());

        // step2: AES Decrypt Data
        CryptoData encryptedData = new CryptoData().setData(rsaAesEncryptedDataEntry.getAesDataEntry().getEncryptedData().toByteArray());
        AesGcm128BitTag aesGcm128BitTag = new AesGcm128BitTag().setTag(rsaAesEncryptedDataEntry.getAesDataEntry().getEncryptedDataCmac().toByteArray());
        CryptoUtil.aesDecrypt(encryptionKey,
                encryptedData,
                aesGcm128BitTag,
                plainData);
    }
}
