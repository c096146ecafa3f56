/*
 * Turns certificate text and classpath resources into Java certificate objects and back. Single
 * certificates go through the JDK X.509 CertificateFactory. Chains are split either with a regular
 * expression, yielding X509Certificate objects, or with Bouncy Castle's PEMParser, yielding
 * X509CertificateHolder objects whose public key getCertPublicKey writes out as PEM. Bouncy Castle
 * IO failures are logged and rethrown as OasisCryptoException, while the JDK paths let
 * CertificateException propagate.
 */
package com.alipay.oasis.client.challenger.util;

import com.alipay.oasis.client.challenger.exception.OasisCryptoException;
import com.alipay.oasis.client.challenger.exception.UnexpectException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class CertUtil {
    private static final Log     LOGGER       = LogFactory.getLog(CertUtil.class);

    /**
     * DOTALL lets .*? span the newlines inside a PEM body, and the reluctant quantifier stops each
     * match at the nearest END line, so concatenated certificates come out as separate groups.
     */
    private static Pattern       CERT_PATTERN = Pattern.compile(
                                                  "-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----",
                                                  Pattern.DOTALL);

    /**
     * load an X.509 certificate from a classpath resource
     *
     * @param clazz    java class
     * @param certFile cert file
     * @return X509Certificate
     * @throws CertificateException  certificate exception
     * @throws UnexpectException     unexpected exception
     */
    public static X509Certificate loadX509CertFromFile(Class<?> clazz, String certFile)
                                                                                       throws CertificateException,
                                                                                       UnexpectException {

        // The name is resolved by the class's class loader, so it is relative to the classpath
        // root, not to the class's package.
        InputStream resourceAsStream = clazz.getClassLoader().getResourceAsStream(certFile);

        CertificateFactory x509CertFactory = CertificateFactory.getInstance("X.509");

        return (X509Certificate) x509CertFactory.generateCertificate(resourceAsStream);
    }

    /**
     * 读文件内容作为PEM格式证书
     *
     * @param clazz    java class
     * @param certFile cert file
     * @return PEM格式证书
     * @throws CertificateException  certificate exception
     * @throws UnexpectException     unexpected exception
     */
    public static String x509CertToString(Class<?> clazz, String certFile)
                                                                          throws CertificateException,
                                                                          UnexpectException {

        X509Certificate cert = loadX509CertFromFile(clazz, certFile);

        // Base64.getEncoder emits the DER encoding as one unbroken line, so the PEM body has no
        // 64-character wrapping.
        return "-----BEGIN CERTIFICATE-----\n" +
            Base64.getEncoder().encodeToString(cert.getEncoded()) + "\n" +
            "-----END CERTIFICATE-----" + "\n";
    }

    public static X509Certificate stringToX509Cert(String certString)
                                                                     throws UnsupportedEncodingException,
                                                                     UnexpectException,
                                                                     CertificateException {

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream inputStream = new ByteArrayInputStream(certString.getBytes("UTF-8"));
        return (X509Certificate) cf.generateCertificate(inputStream);
    }

    /**
     * Certificates are returned in the order they appear in the text; text with no BEGIN/END pair
     * yields an empty list rather than an error.
     */
    public static List<X509Certificate> stringToX509CertChain(String certString)
                                                                                throws UnsupportedEncodingException,
                                                                                UnexpectException,
                                                                                CertificateException {

        Matcher matcher = CERT_PATTERN.matcher(certString);
        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>(4);
        while (matcher.find()) {
            String s = matcher.group(1);
            // Only the body is captured, so the markers are put back to give the factory a
            // complete PEM block.
            certs.add(stringToX509Cert("-----BEGIN CERTIFICATE-----" + s
                                       + "-----END CERTIFICATE-----"));
        }
        return certs;
    }

    public static List<X509CertificateHolder> loadX509CertChainHolder(String certChainString) {
        try {
            List<X509CertificateHolder> x509CertificateHolderList = new ArrayList<X509CertificateHolder>();
            PEMParser pemParser = new PEMParser(new StringReader(certChainString));
            Object certHolderObject;
            // readObject returns null once the input is used up; every object read must be a
            // certificate, since each one is cast to X509CertificateHolder.
            while ((certHolderObject = pemParser.readObject()) != null) {
                x509CertificateHolderList.add((X509CertificateHolder) certHolderObject);
            }
            return x509CertificateHolderList;
        } catch (IOException e) {
            LOGGER.warn("Parse Pem Format CertChain String Fail: " + e.getMessage());
            // OasisCryptoException is thrown without a throws declaration, so it is unchecked, and
            // the IOException's message survives only in the log.
            throw new OasisCryptoException("Get CertChain Fail");
        }
    }

    public static String getCertPublicKey(X509CertificateHolder x509CertificateHolder) {
        try {
            // The provider must be registered before the converter looks it up by the name "BC";
            // adding an already installed provider leaves the provider list unchanged.
            Security.addProvider(new BouncyCastleProvider());
            JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter().setProvider("BC");
            SubjectPublicKeyInfo subjectPublicKeyInfo = x509CertificateHolder.getSubjectPublicKeyInfo();
            PublicKey publicKey = jcaPEMKeyConverter.getPublicKey(subjectPublicKeyInfo);

            StringWriter writer = new StringWriter();
            JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
            pemWriter.writeObject(publicKey);
            // Flushing before toString pushes the buffered PEM text into the StringWriter, which
            // then holds a PUBLIC KEY block.
            pemWriter.flush();
            pemWriter.close();
            return writer.toString();
        } catch (IOException e) {
            LOGGER.warn("Get Cert public Key Fail: " + e.getMessage());
            throw new OasisCryptoException("Get Cert Public Key Fail");
        }
    }

}
