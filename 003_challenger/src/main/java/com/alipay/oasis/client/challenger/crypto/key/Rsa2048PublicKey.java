/*
 * Keeps an RSA public key as PEM text and parses it into a JCA PublicKey on every getPublicKey
 * call with Bouncy Castle, turning read failures into OasisCryptoException.
 */
package com.alipay.oasis.client.challenger.crypto.key;

import static com.alipay.oasis.client.challenger.crypto.key.Constant.BC_PROVIDER;

import com.alipay.oasis.client.challenger.exception.OasisCryptoException;

import java.io.IOException;
import java.io.StringReader;
import java.security.PublicKey;
import java.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class Rsa2048PublicKey {
    private static final Log LOGGER = LogFactory.getLog(Rsa2048PublicKey.class);

    private String publicKey;

    public Rsa2048PublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKeyString() {
        return publicKey;
    }

    public PublicKey getPublicKey() {
        try {
            PEMParser pemParser = new PEMParser(new StringReader(publicKey));
            // Registration comes before conversion because the converter looks the provider up by
            // name; a second registration is ignored by Security.addProvider.
            Security.addProvider(new BouncyCastleProvider());
            JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter().setProvider(BC_PROVIDER);
            // The PEM must be a SubjectPublicKeyInfo block ("PUBLIC KEY"), or the cast fails. Only
            // IOException is translated into OasisCryptoException.
            SubjectPublicKeyInfo subjectPublicKeyInfo = (SubjectPublicKeyInfo) pemParser.readObject();
            return jcaPEMKeyConverter.getPublicKey(subjectPublicKeyInfo);
        } catch (IOException e) {
            LOGGER.warn("Parse Pem Format Key String Fail: " + e.getMessage());
            throw new OasisCryptoException("Get PublicKey Fail");
        }
    }

}
