/*
 * Stand-in for the remote attestation service behind TrustedTrService (an outside server that can't
 * be had here). It gives each caller an SPID, an empty SigRL, and verification reports in the
 * attestation service's JSON form, signed SHA256withRSA by a leaf certificate it issues at start
 * from a root of its own. Clients check reports against the root certificate in their code, so they
 * reject these reports; the root here is written to a file for whoever wants to check against it.
 */
package com.alipay.oasis.standin.attestation;

import com.alibaba.fastjson.JSONObject;
import com.alipay.oasis.common.service.facade.service.provider.TrustedTrService;
import com.alipay.oasis.proto.Common;
import com.alipay.oasis.proto.SgxCommon;
import com.alipay.oasis.proto.serviceprovider.ServiceProvider;
import com.alipay.oasis.standin.enclave.StandInEnclave;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class AttestationServiceStandIn implements TrustedTrService {
    private static final int REPORT_VERSION = 4;

    private final X509Certificate rootCertificate;
    private final X509Certificate leafCertificate;
    private final PrivateKey leafKey;

    public AttestationServiceStandIn() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair rootKeyPair = generator.generateKeyPair();
            KeyPair leafKeyPair = generator.generateKeyPair();
            X500Name rootName = new X500Name("CN=Stand-in Attestation Report Signing CA");
            rootCertificate = issue(rootName, rootName, rootKeyPair, rootKeyPair.getPrivate(), true);
            leafCertificate = issue(rootName, new X500Name("CN=Stand-in Attestation Report Signing"), leafKeyPair,
                    rootKeyPair.getPrivate(), false);
            leafKey = leafKeyPair.getPrivate();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Also writes the root certificate, PEM, to the given file.
     */
    public AttestationServiceStandIn(String rootCertificateFile) throws IOException {
        this();
        Path path = Paths.get(rootCertificateFile).toAbsolutePath();
        Files.createDirectories(path.getParent());
        Files.write(path, getRootCertificatePem().getBytes(StandardCharsets.US_ASCII));
    }

    public String getRootCertificatePem() {
        return pem(rootCertificate);
    }

    @Override
    public ServiceProvider.RaFetchSpidResponse raFetchSpid(ServiceProvider.RaFetchSpidRequest request) {
        // In this stub the SPID is the first 16 bytes of the SHA-256 of the caller id, unlike IAS,
        // where the SPID is assigned when the service provider registers.
        byte[] spid = Arrays.copyOf(StandInEnclave.sha256(request.getCallerId().getBytes(StandardCharsets.UTF_8)), 16);
        return ServiceProvider.RaFetchSpidResponse.newBuilder()
                .setHeader(success())
                .setSgxSpid(SgxCommon.SgxSpid.newBuilder().setId(ByteString.copyFrom(spid)))
                .build();
    }

    @Override
    public ServiceProvider.RaFetchSigRlResponse raFetchSigRl(ServiceProvider.RaFetchSigRlRequest request) {
        // This stub always returns an empty SigRL and does not read the request, unlike IAS, which
        // returns the revocation list of the EPID group named in the request, and that list need
        // not be empty.
        return ServiceProvider.RaFetchSigRlResponse.newBuilder()
                .setHeader(success())
                .setSigRl(ByteString.EMPTY)
                .setRequestId(UUID.randomUUID().toString())
                .build();
    }

    @Override
    public ServiceProvider.RaFetchVerificationReportResponse raFetchVerificationReport(
            ServiceProvider.RaFetchVerificationReportRequest request) {
        byte[] quote = request.getIsvEnclaveQuote().toByteArray();
        if (quote.length < StandInEnclave.QUOTE_BODY_SIZE) {
            return ServiceProvider.RaFetchVerificationReportResponse.newBuilder()
                    .setHeader(Common.ResponseHeader.newBuilder().setIsSuccess(false)
                            .setErrorMsg("Quote of " + quote.length + " bytes is shorter than a quote body"))
                    .build();
        }
        String requestId = UUID.randomUUID().toString();
        JSONObject report = new JSONObject(true);
        report.put("id", requestId);
        report.put("timestamp", LocalDateTime.now(ZoneOffset.UTC).toString());
        report.put("version", REPORT_VERSION);
        // This stub always reports OK and never checks the quote's signature, unlike IAS, which
        // verifies the quote and can answer with other statuses such as SIGNATURE_INVALID or
        // GROUP_REVOKED.
        report.put("isvEnclaveQuoteStatus", "OK");
        report.put("isvEnclaveQuoteBody", Base64.getEncoder().encodeToString(Arrays.copyOf(quote, StandInEnclave.QUOTE_BODY_SIZE)));
        report.put("nonce", request.getNonce());
        String reportText = report.toJSONString();
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(leafKey);
            signature.update(reportText.getBytes(StandardCharsets.UTF_8));
            return ServiceProvider.RaFetchVerificationReportResponse.newBuilder()
                    .setHeader(success())
                    .setReport(reportText)
                    .setRequestId(requestId)
                    .setXIasreportSignature(ByteString.copyFrom(signature.sign()))
                    .setXIasreportSigningCertificate(ByteString.copyFromUtf8(pem(leafCertificate) + pem(rootCertificate)))
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static X509Certificate issue(X500Name issuer, X500Name subject, KeyPair subjectKeys, PrivateKey issuerKey,
                                        boolean ca) throws GeneralSecurityException, IOException {
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(now.toEpochMilli()).add(BigInteger.valueOf(ca ? 0 : 1)),
                Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(3650, ChronoUnit.DAYS)),
                subject, subjectKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        try {
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static String pem(X509Certificate certificate) {
        try {
            return StandInEnclave.pem("CERTIFICATE", certificate.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Common.ResponseHeader success() {
        return Common.ResponseHeader.newBuilder().setIsSuccess(true).setErrorCode(Common.ErrorCode.SUCCESS).build();
    }
}
