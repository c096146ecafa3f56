/*
 * Runs RaGetAndVerifyIasEnclaveReport.verifyEnclaveQuoteAndReport on a report that
 * AttestationServiceStandIn issues for a StandInEnclave quote. The check passes with the matching
 * nonce, debug false, TOPIC and that service's root, and fails when any one of these changes.
 * attest() runs once before the tests and fills the static fields that every test reads: the
 * service, its root PEM, the quote's MRENCLAVE and the quote-and-report message. A last test
 * checks CertVerifier on a three-certificate chain whose middle certificate is not a CA.
 */
package com.alipay.oasis.client.challenger.step;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alipay.oasis.client.challenger.exception.CertificateVerificationException;
import com.alipay.oasis.client.challenger.loader.TrustedEnclaveLoaderInterface;
import com.alipay.oasis.client.challenger.parser.SgxQuoteParser;
import com.alipay.oasis.client.challenger.util.CertVerifier;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.gateway.Gateway.GatewayGetIasEnclaveReportResponse.EnclaveQuoteAndReport;
import com.alipay.oasis.proto.serviceprovider.ServiceProvider;
import com.alipay.oasis.standin.attestation.AttestationServiceStandIn;
import com.alipay.oasis.standin.enclave.StandInEnclave;
import com.google.protobuf.ByteString;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaGetAndVerifyIasEnclaveReportTest {
    private static final String TOPIC = "topic";
    private static final String NONCE = "0123456789ABCDEF0123456789ABCDEF";

    private static AttestationServiceStandIn attestation;
    private static String root;
    private static byte[] mrEnclave;
    private static EnclaveQuoteAndReport quoteAndReport;

    @BeforeClass
    public static void attest() {
        StandInEnclave enclave = new StandInEnclave("0123456789abcdef0123456789abcdef");
        attestation = new AttestationServiceStandIn();
        root = attestation.getRootCertificatePem();
        Common.EnclaveQuote quote = enclave.getEnclaveQuote();
        // MRENCLAVE is taken from the parsed quote, so the loader trusts exactly the measurement
        // this enclave reports.
        mrEnclave = SgxQuoteParser.parse(quote.getQuote().toByteArray()).getReportBody().getMrEnclave().getM()
                .toByteArray();
        quoteAndReport = quoteAndReport(quote, NONCE);
    }

    /**
     * Copies the four report fields of the attestation response into the gateway's message, with
     * cluster id "c". The nonce sent here is the one AttestationServiceStandIn writes into the
     * report.
     */
    private static EnclaveQuoteAndReport quoteAndReport(Common.EnclaveQuote quote, String nonce) {
        ServiceProvider.RaFetchVerificationReportResponse report = attestation.raFetchVerificationReport(
                ServiceProvider.RaFetchVerificationReportRequest.newBuilder()
                        .setIsvEnclaveQuote(quote.getQuote()).setNonce(nonce).build());
        return EnclaveQuoteAndReport.newBuilder()
                .setEnclaveQuoteEntry(Common.EnclaveQuoteEntry.newBuilder().setClusterId("c").setEnclaveQuote(quote))
                .setReport(EnclaveQuoteAndReport.AttestationVerificationReport.newBuilder()
                        .setReport(report.getReport())
                        .setRequestId(report.getRequestId())
                        .setXIasreportSignature(report.getXIasreportSignature())
                        .setXIasreportSigningCertificate(report.getXIasreportSigningCertificate()))
                .build();
    }

    /**
     * Fixes TOPIC and a fresh loader, so each test varies only the nonce, the debug flag and the
     * root.
     */
    private static boolean verify(EnclaveQuoteAndReport candidate, String nonce, boolean debug, String rootPem) {
        return RaGetAndVerifyIasEnclaveReport.verifyEnclaveQuoteAndReport(candidate, nonce, debug, TOPIC, loader(),
                rootPem);
    }

    @Test
    public void reportChainedToTheRootPasses() {
        assertTrue(verify(quoteAndReport, NONCE, false, root));
    }

    @Test
    public void wrongNonceDebugFlagOrEnclaveFails() {
        assertFalse(verify(quoteAndReport, "another nonce", false, root));
        // The debug flag is the only difference from the passing call.
        assertFalse(verify(quoteAndReport, NONCE, true, root));
        // The loader trusts mrEnclave for TOPIC only, so this call differs from the passing one in
        // the topic alone.
        assertFalse(RaGetAndVerifyIasEnclaveReport.verifyEnclaveQuoteAndReport(quoteAndReport, NONCE, false,
                "another topic", loader(), root));
    }

    /** trusts the stand-in's enclave for TOPIC only */
    private static TrustedEnclaveLoaderInterface loader() {
        return new TrustedEnclaveLoaderInterface() {
            @Override
            public boolean containTrustedEnclave(String topicId, String clusterId) {
                // Trust by topic and cluster id is refused for every pair, so only the MRENCLAVE
                // method below can answer true.
                return false;
            }

            @Override
            public boolean containTrustedEnclave(String topicId, byte[] candidateMrEnclave) {
                return TOPIC.equals(topicId) && Arrays.equals(mrEnclave, candidateMrEnclave);
            }
        };
    }

    @Test
    public void badSignatureOrForeignChainFails() {
        byte[] signature = quoteAndReport.getReport().getXIasreportSignature().toByteArray();
        // toByteArray returns a copy, so the shared quoteAndReport stays intact for other tests.
        // Flipping one bit of byte 10 keeps the signature's length while making it wrong.
        signature[10] ^= 1;
        EnclaveQuoteAndReport badSignature = quoteAndReport.toBuilder().setReport(quoteAndReport.getReport()
                .toBuilder().setXIasreportSignature(ByteString.copyFrom(signature))).build();
        assertFalse(verify(badSignature, NONCE, false, root));

        // A fresh AttestationServiceStandIn generates a new root key pair, so its root did not
        // sign this report's chain.
        assertFalse(verify(quoteAndReport, NONCE, false, new AttestationServiceStandIn().getRootCertificatePem()));
        // the root in the client's code did not issue the stand-in's reports
        assertFalse(RaGetAndVerifyIasEnclaveReport.verifyEnclaveQuoteAndReport(quoteAndReport, NONCE, false));
    }

    @Test
    public void chainThroughACertificateThatIsNoCaFails() throws Exception {
        // The middle certificate is signed by the root but issued with ca false, and it then signs
        // the leaf.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKeys = generator.generateKeyPair();
        KeyPair middleKeys = generator.generateKeyPair();
        X500Name rootName = new X500Name("CN=root");
        X500Name middleName = new X500Name("CN=middle");
        X509Certificate root = AttestationServiceStandIn.issue(rootName, rootName, rootKeys, rootKeys.getPrivate(), true);
        X509Certificate middle = AttestationServiceStandIn.issue(rootName, middleName, middleKeys,
                rootKeys.getPrivate(), false);
        X509Certificate leaf = AttestationServiceStandIn.issue(middleName, new X500Name("CN=leaf"),
                generator.generateKeyPair(), middleKeys.getPrivate(), false);
        // Middle plus root verifies without throwing, so the exception below is tied to adding a
        // leaf under the non-CA middle.
        CertVerifier.verifyCertChain(Arrays.asList(middle, root), false);
        assertThrows(CertificateVerificationException.class,
                () -> CertVerifier.verifyCertChain(Arrays.asList(leaf, middle, root), false));
    }
}
