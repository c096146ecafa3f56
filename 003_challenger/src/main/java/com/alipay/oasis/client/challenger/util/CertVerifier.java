package com.alipay.oasis.client.challenger.util;

import com.alipay.oasis.client.challenger.exception.AssertException;
import com.alipay.oasis.client.challenger.exception.CertificateVerificationException;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sun.security.provider.certpath.OCSP;
import sun.security.x509.X509CertImpl;

/**
 * cert verifier
 */
public final class CertVerifier {

    private CertVerifier() {
        // Utility class, no instances
    }

    /**
     * verify certificate with OCSP
     *
     * @param cert              certificate
     * @param issuerCert        issuer's certificate
     * @param doOCSPValidation  if it should do OCSPValidation
     * @return PKIXCertPathBuilderResult
     * @throws CertificateVerificationException certificate verification exception
     */
    public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert,
                                                              X509Certificate issuerCert,
                                                              boolean doOCSPValidation)
                                                                                      throws CertificateVerificationException {
        try {
            // A self-signed target is rejected first. Because of this, a chain's last certificate
            // can only be a trust anchor, never a target.
            if (isSelfSigned(cert)) {
                throw new CertificateVerificationException("The certificate is self-signed.");
            }

            // OCSP comes from internal sun.* classes, not the public JDK API. The check needs
            // network access to the responder.
            if (doOCSPValidation) {
                // Check for revocation. Build certificate info holder.
                X509CertImpl certImpl = X509CertImpl.toImpl(cert);
                // Locate responder from the authority info in the certificate.
                URI uri = OCSP.getResponderURI(certImpl);
                // A missing responder URI fails verification rather than skipping the revocation
                // check.
                if (uri == null) {
                    throw new CertPathValidatorException("No OCSP Responder URI in certificate");
                }
                // Check cert
                OCSP.RevocationStatus check = OCSP.check(cert, issuerCert, uri, null, null);

                // Only GOOD passes; both REVOKED and UNKNOWN are rejected.
                if (check.getCertStatus() != OCSP.RevocationStatus.CertStatus.GOOD) {
                    throw new CertificateVerificationException(
                        "The certificate status checked by OCSP is [" + check.getCertStatus() + "]");
                }
            }

            /*
             * X509CertSelector is used to filter X509Certificate objects based
             * on use.
             */
            X509CertSelector selector = new X509CertSelector();
            // Pins the path's target to exactly this certificate.
            selector.setCertificate(cert);

            // Will contain trust anchors, which in this case is the issuer
            // certificate.
            Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
            // issuerCert is the only anchor. The path is therefore cert to issuerCert in one step;
            // no system trust store or other intermediates are used.
            trustAnchors.add(new TrustAnchor(issuerCert, null));

            /*
             * PKIXBuilderParameters extends PKIXParameters. It basically
             * contains all options necessary for a path builder to succesfully
             * build a certificate.
             */
            PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);

            /*
             * Revocation is checked above via OCSP when requested. Do not do
             * it again.
             */
            pkixParams.setRevocationEnabled(false);

            /*
             * CertPathBuilder class is used to build certification paths (also
             * known as certificate chains), from the target certificate up to a
             * trusted root CA. This builder implements the PKIX certification
             * path building algorithm for certificates.
             */
            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
            // Path building checks the signature and the validity period against the current time.
            return (PKIXCertPathBuilderResult) builder.build(pkixParams);
        } catch (CertPathBuilderException e) {
            throw new CertificateVerificationException("Error building certification path: "
                                                       + cert.getSubjectX500Principal(), e);
        } catch (CertPathValidatorException e) {
            throw new CertificateVerificationException(e);
        } catch (IOException e) {
            throw new CertificateVerificationException("OCSP error", e);
        } catch (GeneralSecurityException e) {
            throw new CertificateVerificationException(
                "Error verifying the certificate: " + cert.getSubjectX500Principal(), e);
        }
    }
    
    /**
     * Expects leaf first, with each certificate issued by the next. For [leaf, intermediate,
     * root], it checks intermediate against root, then leaf against intermediate. The last
     * certificate is only ever used as an anchor. Each issuer must be a CA whose path length
     * allows the intermediates below it.
     */
    public static void verifyCertChain(List<X509Certificate> certs, boolean doOCSPValidation) throws AssertException, CertificateVerificationException {
        Assert.isTrue(certs.size() >= 2);
        for(int i = certs.size() - 1; i > 0; i--) {
            if (certs.get(i).getBasicConstraints() < i - 1) {
                throw new CertificateVerificationException("The issuer is not a CA for this path: "
                                                           + certs.get(i).getSubjectX500Principal());
            }
            CertVerifier.verifyCertificate(certs.get(i - 1), certs.get(i), doOCSPValidation);
        }
    }

    /**
     * check if it is a self-signed certificate
     *
     * @param cert certificate
     * @return true if it is a self-signed certificate
     * @throws java.security.cert.CertificateException certificate exception
     * @throws java.security.NoSuchAlgorithmException   no such algorithm
     * @throws java.security.NoSuchProviderException   no such provider
     */
    public static boolean isSelfSigned(X509Certificate cert)
                                                            throws java.security.cert.CertificateException,
                                                            NoSuchAlgorithmException,
                                                            NoSuchProviderException {
        // Checks the signature only, not whether subject equals issuer. Algorithm and provider
        // failures propagate instead of meaning "not self-signed".
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException sigEx) {
            // Invalid signature --> not self-signed
            return false;
        } catch (InvalidKeyException keyEx) {
            // Invalid key --> not self-signed
            return false;
        }
    }
}
