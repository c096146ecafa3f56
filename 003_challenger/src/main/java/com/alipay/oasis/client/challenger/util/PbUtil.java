package com.alipay.oasis.client.challenger.util;

import com.alipay.api.internal.util.StringUtils;
import com.alipay.oasis.client.challenger.challenger.cluster.Tunnel;
import com.alipay.oasis.client.challenger.crypto.SgxCrypto;
import com.alipay.oasis.client.challenger.crypto.key.AesGcm128BitKey;
import com.alipay.oasis.client.challenger.crypto.key.CryptoData;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PublicKey;
import com.alipay.oasis.proto.Common;

/**
 * Protocol Buffers tools class to support proto buf object
 */
public class PbUtil {

    /**
     * build party entry
     *
     * @param partyName         partyName
     * @param data              build party entry
     * @return party entry
     */
    public static Common.MultiPartyEntry.Entry buildPartyEntry(String partyName, String data) {
        // Only null data returns null; an empty string is still stored as plain data. The
        // encrypted overload below returns null for empty data as well.
        if (data == null) {
            return null;
        }
        Common.MultiPartyEntry.Entry.Builder entryBuilder = Common.MultiPartyEntry.Entry.newBuilder();
        // An empty party name leaves the field unset.
        if (!StringUtils.isEmpty(partyName)) {
            entryBuilder.setPartyName(partyName);
        }
        return entryBuilder.setPlainData(data).build();
    }

    /**
     * build party entry
     *
     * @param partyName                   party name
     * @param data                        data
     * @param dataEncryptionStyle         data encryption style
     * @param tunnel                      tunnel
     * @param encryptionKey               encryption key
     * @return party entry
     */
    public static Common.MultiPartyEntry.Entry buildPartyEntry(String partyName, String data,
                                                               Common.DataEncryptionStyle dataEncryptionStyle,
                                                               Tunnel tunnel, AesGcm128BitKey encryptionKey) {
        // Returns null rather than an entry when there is nothing to encrypt or no tunnel or key;
        // callers must handle null.
        if (StringUtils.isEmpty(data) || tunnel == null || encryptionKey == null) {
            return null;
        }
        Common.MultiPartyEntry.Entry.Builder entryBuilder = Common.MultiPartyEntry.Entry.newBuilder();
        if (!StringUtils.isEmpty(partyName)) {
            entryBuilder.setPartyName(partyName);
        }
        Common.EnclaveRsaEncryptedData enclaveRsaEncryptedData =
                buildEnclaveRsaEncryptedData(dataEncryptionStyle, tunnel, encryptionKey, data);

        entryBuilder.setEnclaveRsaEncryptedData(enclaveRsaEncryptedData);
        return entryBuilder.build();
    }

    /**
     * build encrypted data with rsa secret
     *
     * @param encryptionStyle         encryptionStyle
     * @param tunnel                  tunnel
     * @param encryptionKey           encryptionKey
     * @param data                    data
     * @return EnclaveRsaEncryptedData object
     */
    private static Common.EnclaveRsaEncryptedData
            buildEnclaveRsaEncryptedData(Common.DataEncryptionStyle encryptionStyle, Tunnel tunnel,
                                         AesGcm128BitKey encryptionKey, String data) {
        // The encryption style selects the tunnel's RSA key, and the same style is written into
        // the result below.
        Rsa2048PublicKey publicKey =
                tunnel.getRsaEncryptionKey(encryptionStyle);
        CryptoData plainData = new CryptoData().setData(data);

        Common.RsaAesEncryptedDataEntry rsaAesEncryptedDataEntry = SgxCrypto.rsaAesEncrypt(
                publicKey, encryptionKey, plainData);

        return Common.EnclaveRsaEncryptedData.newBuilder().setDataEncryptionStyle(encryptionStyle)
                .setEncryptedData(rsaAesEncryptedDataEntry)
                .build();
    }
}
