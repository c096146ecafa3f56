/*
 * Asks the gateway service for enclave attestation reports and checks each one that comes back.
 * getEnclaveQuoteAndReports builds the request with buildRequest, makes the call and checks the
 * response header before returning the list. Callers then pass each entry, with the same nonce and
 * debug choice, to verifyEnclaveQuoteAndReport. That method runs fixed steps in order: certificate
 * chain, report signature, JSON parsing, nonce match, debug flag and, when a topic and loader are
 * given, a trusted-measurement lookup. All members are static and share only the constants, so
 * calls need no setup.
 */
package com.alipay.oasis.client.challenger.step;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.client.challenger.crypto.CryptoUtil;
import com.alipay.oasis.client.challenger.crypto.key.CryptoData;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048PublicKey;
import com.alipay.oasis.client.challenger.crypto.key.Rsa2048Signature;
import com.alipay.oasis.client.challenger.exception.AssertException;
import com.alipay.oasis.client.challenger.exception.CertificateVerificationException;
import com.alipay.oasis.client.challenger.exception.OasisServiceException;
import com.alipay.oasis.client.challenger.exception.UnexpectException;
import com.alipay.oasis.client.challenger.loader.TrustedEnclaveLoaderInterface;
import com.alipay.oasis.client.challenger.parser.IsvEnclaveQuoteBodyParser;
import com.alipay.oasis.client.challenger.step.header.ReqHeader;
import com.alipay.oasis.client.challenger.step.header.ResponseHeader;
import com.alipay.oasis.client.challenger.util.Assert;
import com.alipay.oasis.client.challenger.util.CertUtil;
import com.alipay.oasis.client.challenger.util.CertVerifier;
import com.alipay.oasis.client.challenger.util.PbJson;
import com.alipay.oasis.common.service.facade.gateway.GatewayTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway;
import com.alipay.oasis.proto.serviceprovider.ServiceProvider;
import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cert.X509CertificateHolder;

public class RaGetAndVerifyIasEnclaveReport {

    private static final Log LOGGER = LogFactory.getLog(RaGetAndVerifyIasEnclaveReport.class);

    /**
     * Mask for the debug bit in the quote's attribute flags: bit 1, value 2. verifyEnclaveRelease
     * ANDs the flags with it.
     */
    private static final long SGX_FLAGS_DEBUG = 0x0000000000000002L;

    /**
     * PEM text used as the default trust anchor by the two shorter verifyEnclaveQuoteAndReport
     * overloads; it is appended as the last link before the chain is verified.
     */
    private static final String ROOT_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFSzCCA7OgAwIBAgIJANEHdl0yo7CUMA0GCSqGSIb3DQEBCwUAMH4xCzAJBgNV\n" +
            "BAYTAlVTMQswCQYDVQQIDAJDQTEUMBIGA1UEBwwLU2FudGEgQ2xhcmExGjAYBgNV\n" +
            "BAoMEUludGVsIENvcnBvcmF0aW9uMTAwLgYDVQQDDCdJbnRlbCBTR1ggQXR0ZXN0\n" +
            "YXRpb24gUmVwb3J0IFNpZ25pbmcgQ0EwIBcNMTYxMTE0MTUzNzMxWhgPMjA0OTEy\n" +
            "MzEyMzU5NTlaMH4xCzAJBgNVBAYTAlVTMQswCQYDVQQIDAJDQTEUMBIGA1UEBwwL\n" +
            "U2FudGEgQ2xhcmExGjAYBgNVBAoMEUludGVsIENvcnBvcmF0aW9uMTAwLgYDVQQD\n" +
            "DCdJbnRlbCBTR1ggQXR0ZXN0YXRpb24gUmVwb3J0IFNpZ25pbmcgQ0EwggGiMA0G\n" +
            "CSqGSIb3DQEBAQUAA4IBjwAwggGKAoIBgQCfPGR+tXc8u1EtJzLA10Feu1Wg+p7e\n" +
            "LmSRmeaCHbkQ1TF3Nwl3RmpqXkeGzNLd69QUnWovYyVSndEMyYc3sHecGgfinEeh\n" +
            "rgBJSEdsSJ9FpaFdesjsxqzGRa20PYdnnfWcCTvFoulpbFR4VBuXnnVLVzkUvlXT\n" +
            "L/TAnd8nIZk0zZkFJ7P5LtePvykkar7LcSQO85wtcQe0R1Raf/sQ6wYKaKmFgCGe\n" +
            "NpEJUmg4ktal4qgIAxk+QHUxQE42sxViN5mqglB0QJdUot/o9a/V/mMeH8KvOAiQ\n" +
            "byinkNndn+Bgk5sSV5DFgF0DffVqmVMblt5p3jPtImzBIH0QQrXJq39AT8cRwP5H\n" +
            "afuVeLHcDsRp6hol4P+ZFIhu8mmbI1u0hH3W/0C2BuYXB5PC+5izFFh/nP0lc2Lf\n" +
            "6rELO9LZdnOhpL1ExFOq9H/B8tPQ84T3Sgb4nAifDabNt/zu6MmCGo5U8lwEFtGM\n" +
            "RoOaX4AS+909x00lYnmtwsDVWv9vBiJCXRsCAwEAAaOByTCBxjBgBgNVHR8EWTBX\n" +
            "MFWgU6BRhk9odHRwOi8vdHJ1c3RlZHNlcnZpY2VzLmludGVsLmNvbS9jb250ZW50\n" +
            "L0NSTC9TR1gvQXR0ZXN0YXRpb25SZXBvcnRTaWduaW5nQ0EuY3JsMB0GA1UdDgQW\n" +
            "BBR4Q3t2pn680K9+QjfrNXw7hwFRPDAfBgNVHSMEGDAWgBR4Q3t2pn680K9+Qjfr\n" +
            "NXw7hwFRPDAOBgNVHQ8BAf8EBAMCAQYwEgYDVR0TAQH/BAgwBgEB/wIBADANBgkq\n" +
            "hkiG9w0BAQsFAAOCAYEAeF8tYMXICvQqeXYQITkV2oLJsp6J4JAqJabHWxYJHGir\n" +
            "IEqucRiJSSx+HjIJEUVaj8E0QjEud6Y5lNmXlcjqRXaCPOqK0eGRz6hi+ripMtPZ\n" +
            "sFNaBwLQVV905SDjAzDzNIDnrcnXyB4gcDFCvwDFKKgLRjOB/WAqgscDUoGq5ZVi\n" +
            "zLUzTqiQPmULAQaB9c6Oti6snEFJiCQ67JLyW/E83/frzCmO5Ru6WjU4tmsmy8Ra\n" +
            "Ud4APK0wZTGtfPXU7w+IBdG5Ez0kE1qzxGQaL4gINJ1zMyleDnbuS8UicjJijvqA\n" +
            "152Sq049ESDz+1rRGc2NVEqh1KaGXmtXvqxXcTB+Ljy5Bw2ke0v8iGngFBPqCTVB\n" +
            "3op5KBG3RjbF6RRSzwzuWfL7QErNC8WEy5yDVARzTA5+xmBc388v9Dm21HGfcC8O\n" +
            "DD+gT9sSpssq0ascmvH49MOgjt1yoysLtdCtJW/9FZpoOypaHx0R+mJTLwPXVMrv\n" +
            "DaVzWh5aiEx+idkSGMnX\n" +
            "-----END CERTIFICATE-----";

    /**
     * Pass the same nonce and debugEnclave here as to verifyEnclaveQuoteAndReport later, since the
     * nonce check and the debug-flag check compare the returned reports against these values.
     */
    public static List<Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport> getEnclaveQuoteAndReports(GatewayTrService serviceStub,
                                                                                                                  Common.RequestHeader header,
                                                                                                                  String topicId,
                                                                                                                  List<String> clusterIds,
                                                                                                                  String nonce,
                                                                                                                  boolean debugEnclave)
            throws OasisServiceException {
        Gateway.GatewayGetIasEnclaveReportRequest request = buildRequest(header, topicId, clusterIds, nonce, debugEnclave);
        // A null response is turned into UnexpectException, so callers never get a null list from
        // this path.
        Gateway.GatewayGetIasEnclaveReportResponse response = serviceStub.getIasEnclaveReport(request);
        if (response == null) {
            throw new UnexpectException("getIasEnclaveReport return null response");
        }
        // The header is checked before the list is read, so a failed gateway call ends here
        // instead of producing an empty or partial result.
        ResponseHeader.validate(response.getHeader(), "getEnclaveReport failed.");
        return response.getEnclaveQuoteAndReportsList();
    }

    private static Gateway.GatewayGetIasEnclaveReportRequest buildRequest(Common.RequestHeader header,
                                                                          String topicId,
                                                                          List<String> clusterIds,
                                                                          String nonce,
                                                                          boolean debugEnclave) {
        Gateway.GatewayGetIasEnclaveReportRequest.Builder builder = Gateway.GatewayGetIasEnclaveReportRequest.newBuilder();
        // A null header is replaced by one from ReqHeader.buildRequestHeader, so callers may omit
        // it.
        if (header == null) {
            header = ReqHeader.buildRequestHeader();
        }
        builder.setHeader(header);
        // topicId and nonce both go through Assert.notEmpty before they are set; clusterIds may be
        // null, in which case no cluster ids are added.
        Assert.notEmpty(topicId);
        builder.setTopicId(topicId);
        if (clusterIds != null) {
            builder.addAllClusterIds(clusterIds);
        }
        Assert.notEmpty(nonce);
        builder.setNonce(nonce);
        // The debug flag also tells the gateway to use the develop certificate, which keeps the
        // request consistent with the debug expectation checked later.
        builder.setUseDevelopCertificate(debugEnclave);
        return builder.build();
    }

    /**
     * Uses the built-in root certificate and skips the trusted-measurement step, because topicId
     * and the loader are passed as null.
     */
    public static boolean verifyEnclaveQuoteAndReport(Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport enclaveQuoteAndReport,
                                                      String nonce,
                                                      boolean debugEnclave) {
        return verifyEnclaveQuoteAndReport(enclaveQuoteAndReport, nonce, debugEnclave,
                null, null, ROOT_CERTIFICATE);
    }

    /**
     * Uses the built-in root certificate; the measurement step runs only if both topicId and the
     * loader are non-null.
     */
    public static boolean verifyEnclaveQuoteAndReport(Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport enclaveQuoteAndReport,
                                                      String nonce,
                                                      boolean debugEnclave,
                                                      String topicId,
                                                      TrustedEnclaveLoaderInterface trustedEnclaveLoaderInterface) {
        return verifyEnclaveQuoteAndReport(enclaveQuoteAndReport, nonce, debugEnclave,
                topicId, trustedEnclaveLoaderInterface, ROOT_CERTIFICATE);
    }

    /**
     * Returns false instead of throwing. Any exception from any step is caught, logged as a
     * warning, and ends verification, so later steps run only if every earlier step passed.
     */
    public static boolean verifyEnclaveQuoteAndReport(Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport enclaveQuoteAndReport,
                                                      String nonce,
                                                      boolean debugEnclave,
                                                      String topicId,
                                                      TrustedEnclaveLoaderInterface trustedEnclaveLoaderInterface,
                                                      String rootCertificate) {
        try {
            // The same signing-certificate header bytes feed both step 1 (chain trust) and step 2
            // (which key signed the report body).
            Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport.AttestationVerificationReport enclaveQuoteReport = enclaveQuoteAndReport.getReport();

            // 1. 验证证书链
            verifyCertChain(new String(enclaveQuoteReport.getXIasreportSigningCertificate().toByteArray()), rootCertificate);

            // 2. 验证RA报告签名
            verifyCertSignature(enclaveQuoteReport.getXIasreportSigningCertificate().toStringUtf8(),
                    enclaveQuoteReport.getXIasreportSignature(),
                    enclaveQuoteReport.getReport());

            // 3. 解析RA报告内容
            ServiceProvider.IasReport iasReport = (ServiceProvider.IasReport) PbJson.json2pb((JSONObject) JSONObject.parse(enclaveQuoteReport.getReport()), ServiceProvider.IasReport.class);

            // 4. 验证Nonce是否匹配
            verifyReportNonce(iasReport.getNonce(), nonce);

            // 5. 验证RA报告body
            ServiceProvider.IsvEnclaveQuoteBody isvEnclaveQuoteBody = IsvEnclaveQuoteBodyParser.parse(Base64.getDecoder().decode(iasReport.getIsvEnclaveQuoteBody()));
            // Runs on the decoded quote body taken from the report's base64 isvEnclaveQuoteBody
            // field.
            verifyEnclaveRelease(isvEnclaveQuoteBody, debugEnclave);

            // Both values must be present for the allow-list step; if either is null, a report
            // with a correct signature, nonce and debug flag is accepted.
            if (topicId != null && trustedEnclaveLoaderInterface != null) {
                // 6. 验证enclave版本
                verifyEnclaveVersion(isvEnclaveQuoteBody, topicId, trustedEnclaveLoaderInterface);
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("verify enclaveQuoteAndReport Fail", e);
            return false;
        }
    }

    /**
     * Rebuilds the chain so that it ends in the caller's root rather than any root sent with the
     * report. For example, [leaf, selfSignedRoot] becomes [leaf] and then [leaf, configuredRoot];
     * a chain [leaf] whose last cert is not self-signed becomes [leaf, configuredRoot].
     */
    private static void verifyCertChain(String signingCertificate, String rootCertificate)
            throws UnexpectException, UnsupportedEncodingException, AssertException, CertificateVerificationException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {

        try {
            List<X509Certificate> certs = CertUtil.stringToX509CertChain(signingCertificate);
            // An empty chain is rejected before the last element is read, which would otherwise
            // fail with an index error.
            if (certs.size() == 0) {
                throw new CertificateVerificationException("RaFetchVerificationReport.verifyCertChain certs is empty");
            }
            //check if the cert is self-signed or not
            int lastIndex = certs.size() - 1;
            X509Certificate lastCert = certs.get(lastIndex);
            // Only the final certificate is tested and removed, so at most one self-signed cert is
            // dropped.
            if (CertVerifier.isSelfSigned(lastCert)) {
                //remove the last self-signed cert.
                certs.remove(lastIndex);
            }
            X509Certificate rootCert = CertUtil.stringToX509Cert(rootCertificate);
            certs.add(rootCert);

            // Verification runs on the rebuilt list with the configured root last.
            CertVerifier.verifyCertChain(certs, false);

        } catch (Exception e) {
            // Logs the failure and rethrows the same exception, so the caller's catch still sees
            // it and returns false.
            LOGGER.warn("RaFetchVerificationReport.verifyCertChain failed", e);
            throw e;
        }
    }

    /**
     * Checks that the report text was signed with the key of the first certificate in the signing
     * header.
     */
    private static void verifyCertSignature(String certChain,
                                            ByteString signature,
                                            String message) {
        final int certChainSize = 2;
        final int signCertIndex = 0;

        List<X509CertificateHolder> certificateHolderList = CertUtil.loadX509CertChainHolder(certChain);
        // The header must hold exactly two certificates; index 0 is taken as the signer. A chain
        // of one or three entries fails here even if step 1 accepted it.
        Assert.isTrue(certificateHolderList.size() == certChainSize, "Cert Chain Size is Not 2");

        // The public key string is pulled from the holder and wrapped as an RSA-2048 key for
        // CryptoUtil.
        String publicKeyString = CertUtil.getCertPublicKey(certificateHolderList.get(signCertIndex));

        Rsa2048PublicKey rsa2048PublicKey = new Rsa2048PublicKey(publicKeyString);
        Rsa2048Signature rsa2048Signature = new Rsa2048Signature();
        rsa2048Signature.setSignature(signature.toByteArray());

        // The signed message is the raw report string exactly as received, before JSON parsing, so
        // the bytes checked are the bytes that were signed.
        CryptoData cryptoData = new CryptoData();
        cryptoData.setData(message);
        // Only an exception from this step reaches the caller's catch and turns the result into
        // false.
        CryptoUtil.rsaVerify(rsa2048PublicKey, cryptoData, rsa2048Signature);
    }

    private static void verifyReportNonce(String realNonce, String expectNonce) {
        // An exact string comparison: the report's nonce must equal the one sent in the request,
        // which ties this report to that request.
        Assert.isTrue(realNonce.equals(expectNonce), "RealNonce Not Equal to ExpectedNonce");
    }

    private static void verifyEnclaveRelease(ServiceProvider.IsvEnclaveQuoteBody isvEnclaveQuoteBody,
                                             boolean debugEnclave) {
        // Example: flags 0x3 AND 0x2 gives 0x2, so isDebug is true; flags 0x1 AND 0x2 gives 0, so
        // isDebug is false.
        boolean isDebug = (SGX_FLAGS_DEBUG & isvEnclaveQuoteBody.getReportBody().getAttributes().getFlags()) != 0L;
        // The enclave's mode must match the caller's expectation in both directions: a debug
        // enclave is rejected when release was expected, and a release enclave is rejected when
        // debug was expected.
        Assert.isTrue(isDebug == debugEnclave, "Expected Enclave Debug Not Equal Real Debug Enclave Flag");
    }

    private static void verifyEnclaveVersion(ServiceProvider.IsvEnclaveQuoteBody isvEnclaveQuoteBody,
                                             String topicId,
                                             TrustedEnclaveLoaderInterface trustedEnclaveLoaderInterface) {
        // The MRENCLAVE measurement bytes from the report body identify the enclave build being
        // checked.
        byte[] mrEnclave = isvEnclaveQuoteBody.getReportBody().getMrEnclave().getM().toByteArray();
        // The loader decides whether this measurement is trusted for the topic; on rejection, the
        // base64 form of the measurement goes into the assertion message for logging.
        Assert.isTrue(trustedEnclaveLoaderInterface.containTrustedEnclave(topicId, mrEnclave), "Current Enclave Does Not Trusted: " + Base64.getEncoder().encodeToString(mrEnclave));
    }
}
