/*
 * Keeps an RSA private key as PEM text and converts it to a JCA PrivateKey on each getPrivateKey
 * call, using Bouncy Castle to parse the PEM key pair; I/O failures while parsing become
 * OasisCryptoException.
 */
package com.alipay.oasis.client.challenger.crypto.key;

import static com.alipay.oasis.client.challenger.crypto.key.Constant.BC_PROVIDER;

import com.alipay.oasis.client.challenger.exception.OasisCryptoException;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class Rsa2048PrivateKey {
	private static final Log LOGGER = LogFactory.getLog(Rsa2048PrivateKey.class);

	private String privateKey;

	public Rsa2048PrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPrivateKeyString() {
		return privateKey;
	}

	public PrivateKey getPrivateKey() {
		try {
			PEMParser pemParser = new PEMParser(new StringReader(privateKey));
			// The provider must be registered before the converter resolves it by the name "BC".
			// Repeated calls are harmless because Security.addProvider returns -1 when a provider
			// of that name is already installed.
			Security.addProvider(new BouncyCastleProvider());
			JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter().setProvider(BC_PROVIDER);
			Object keyObject = pemParser.readObject();
			// The cast expects a PEM block holding a key pair, such as a PKCS#1 "RSA PRIVATE KEY".
			// Only IOException is caught, so any other failure propagates unwrapped.
			KeyPair keyPair = jcaPEMKeyConverter.getKeyPair((PEMKeyPair) keyObject);
			return keyPair.getPrivate();
		} catch (IOException e) {
			LOGGER.warn("Parse Pem Format Key String Fail: " + e.getMessage());
			throw new OasisCryptoException("Get PrivateKey Fail");
		}
	}

}
