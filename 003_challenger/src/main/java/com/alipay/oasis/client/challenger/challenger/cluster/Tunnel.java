/*
 * Bundles the four RSA-2048 public keys from one cluster's attested enclave quote, labelled with
 * that cluster id. There is an identity pair and an authority pair, and each pair holds a verify
 * key and an encryption key. createTunnel is the factory ClusterQueryModeChallenger calls after
 * verification. getRsaEncryptionKey chooses which encryption key a caller gets from the data
 * encryption style. The key setters return this so calls can be chained.
 */
package com.alipay.oasis.client.challenger.challenger.cluster;

import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PublicKey;
import com.alipay.oasis.proto.Common;

public class Tunnel {
    private String clusterId;
    private Rsa2048PublicKey identityPublicVerifyKey;
    private Rsa2048PublicKey identityPublicEncryptionKey;
    private Rsa2048PublicKey authorityPublicVerifyKey;
    private Rsa2048PublicKey authorityPublicEncryptionKey;

    /**
     * Each key is the quote's byte field decoded as UTF-8 text and handed to the Rsa2048PublicKey
     * constructor. The four keys are independent, so the order of the setters does not matter.
     */
    public static Tunnel createTunnel(String clusterId, Common.EnclaveQuote enclaveQuote) {
        Tunnel tunnel = new Tunnel();
        tunnel.setClusterId(clusterId);
        tunnel.setAuthorityPublicEncryptionKey(new Rsa2048PublicKey(
            enclaveQuote.getEnclaveAuthorityPublicEncryptionKey().toStringUtf8()));
        tunnel.setAuthorityPublicVerifyKey(new Rsa2048PublicKey(enclaveQuote.getEnclaveAuthorityPublicVerifyKey()
            .toStringUtf8()));
        tunnel.setIdentityPublicEncryptionKey(new Rsa2048PublicKey(enclaveQuote
            .getEnclaveIdentityPublicEncryptionKey().toStringUtf8()));
        tunnel.setIdentityPublicVerifyKey(new Rsa2048PublicKey(enclaveQuote.getEnclaveIdentityPublicVerifyKey()
            .toStringUtf8()));
        return tunnel;
    }

    /**
     * Authority style returns the authority encryption key. Every other style, including null,
     * gets the identity encryption key.
     */
    public Rsa2048PublicKey getRsaEncryptionKey(Common.DataEncryptionStyle dataEncryptionStyle) {
        // An identity comparison is enough here, since enum constants are singletons.
        if (dataEncryptionStyle == Common.DataEncryptionStyle.ENCLAVE_AUTHORITY_STYLE) {
            return authorityPublicEncryptionKey;
        }

        return identityPublicEncryptionKey;
    }

    /**
     * Unlike the key setters, this one returns void and cannot be chained.
     */
    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public Rsa2048PublicKey getIdentityPublicVerifyKey() {
        return identityPublicVerifyKey;
    }

    /**
     * Returns this so setters can be chained; createTunnel ignores the returned value.
     */
    public Tunnel setIdentityPublicVerifyKey(Rsa2048PublicKey identityPublicVerifyKey) {
        this.identityPublicVerifyKey = identityPublicVerifyKey;
        return this;
    }

    public Rsa2048PublicKey getIdentityPublicEncryptionKey() {
        return identityPublicEncryptionKey;
    }

    public Tunnel setIdentityPublicEncryptionKey(Rsa2048PublicKey identityPublicEncryptionKey) {
        this.identityPublicEncryptionKey = identityPublicEncryptionKey;
        return this;
    }

    public Rsa2048PublicKey getAuthorityPublicVerifyKey() {
        return authorityPublicVerifyKey;
    }

    public Tunnel setAuthorityPublicVerifyKey(Rsa2048PublicKey authorityPublicVerifyKey) {
        this.authorityPublicVerifyKey = authorityPublicVerifyKey;
        return this;
    }

    public Rsa2048PublicKey getAuthorityPublicEncryptionKey() {
        return authorityPublicEncryptionKey;
    }

    public Tunnel setAuthorityPublicEncryptionKey(Rsa2048PublicKey authorityPublicEncryptionKey) {
        this.authorityPublicEncryptionKey = authorityPublicEncryptionKey;
        return this;
    }

    public String getClusterId() {
        return clusterId;
    }
}
