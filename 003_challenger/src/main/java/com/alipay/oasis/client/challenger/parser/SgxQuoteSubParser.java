/*
 * Decodes fixed-size pieces of an SGX quote from a BytesReader into protobuf messages, each
 * builder taking the next bytes of the reader it is given. The quote parsers call the group id,
 * basename and report body builders in that order, between their own integer reads, and
 * buildReportBody in turn calls the private helpers for CPU SVN, attributes, measurements and
 * report data. Nothing is kept between calls; the only shared state is the reader's position, so
 * changing any read length or the call order shifts every field after it.
 */
package com.alipay.oasis.client.challenger.parser;

import com.alipay.oasis.client.challenger.util.BytesReader;
import com.alipay.oasis.proto.SgxCommon.SgxAttributes;
import com.alipay.oasis.proto.SgxCommon.SgxBasename;
import com.alipay.oasis.proto.SgxCommon.SgxCpuSvn;
import com.alipay.oasis.proto.SgxCommon.SgxEpidGroupId;
import com.alipay.oasis.proto.SgxCommon.SgxMeasurement;
import com.alipay.oasis.proto.SgxCommon.SgxReportBody;
import com.alipay.oasis.proto.SgxCommon.SgxReportData;
import com.google.protobuf.ByteString;

public class SgxQuoteSubParser {

    /**
     * EPID GROUP ID
     * <p>
     * An Intel® EPID GID.
     * It can be used to match reports to signature revocation lists without needing to parse the enclosed Intel(r) EPID signature.
     * </p>
     *
     * @param reader
     * @return sgx_epid_group_id_t
     */
    public static SgxEpidGroupId buildSgxEpidGroupId(BytesReader reader) {
        SgxEpidGroupId.Builder builder = SgxEpidGroupId.newBuilder();
        // The group id is kept as its 4 raw bytes rather than read as an integer, so no byte order
        // applies to it.
        builder.setId(ByteString.copyFrom(reader.getBytes(4)));
        return builder.build();
    }

    /**
     * Quoted enclave Report
     *
     * @param reader
     * @return SgxReportBody
     */
    public static SgxReportBody buildReportBody(BytesReader reader) {
        SgxReportBody.Builder builder = SgxReportBody.newBuilder();
        // Body layout as read here, with offsets from the body start and sizes in brackets: CPU
        // SVN 0 (16), MISCSELECT 16 (4), reserved 20 (28), attributes 48 (16), MRENCLAVE 64 (32),
        // reserved 96 (32), MRSIGNER 128 (32), reserved 160 (96), ISVPRODID 256 (2), ISVSVN 258
        // (2), reserved 260 (60), report data 320 (64), ending at 384.
        builder.setCpuSvn(buildCpuSvn(reader));
        builder.setMiscSelect(reader.getUint32());
        builder.setReserved1(ByteString.copyFrom(reader.getBytes(28)));
        builder.setAttributes(buildAttributes(reader));
        builder.setMrEnclave(buildSgxMeasurement(reader));
        builder.setReserved2(ByteString.copyFrom(reader.getBytes(32)));
        builder.setMrSigner(buildSgxMeasurement(reader));
        builder.setReserved3(ByteString.copyFrom(reader.getBytes(96)));
        builder.setIsvProdId(reader.getUint16());
        builder.setIsvSvn(reader.getUint16());
        builder.setReserved4(ByteString.copyFrom(reader.getBytes(60)));
        builder.setReportData(buildSgxReportData(reader));
        return builder.build();
    }

    /**
     * Quote's Basename
     *
     * @param reader
     * @return SgxBasename
     */
    public static SgxBasename buildSgxBasename(BytesReader reader) {
        SgxBasename.Builder builder = SgxBasename.newBuilder();
        builder.setName(ByteString.copyFrom(reader.getBytes(32)));
        return builder.build();
    }

    private static SgxReportData buildSgxReportData(BytesReader reader) {
        SgxReportData.Builder builder = SgxReportData.newBuilder();
        builder.setD(ByteString.copyFrom(reader.getBytes(64)));
        return builder.build();
    }

    private static SgxMeasurement buildSgxMeasurement(BytesReader reader) {
        SgxMeasurement.Builder builder = SgxMeasurement.newBuilder();
        builder.setM(ByteString.copyFrom(reader.getBytes(32)));
        return builder.build();
    }

    private static SgxAttributes buildAttributes(BytesReader reader) {
        SgxAttributes.Builder builder = SgxAttributes.newBuilder();
        // Attributes are two 64-bit integers read in the reader's byte order, flags first and then
        // XFRM.
        builder.setFlags(reader.getUint64());
        builder.setXfrm(reader.getUint64());
        return builder.build();
    }

    private static SgxCpuSvn buildCpuSvn(BytesReader reader) {
        SgxCpuSvn.Builder builder = SgxCpuSvn.newBuilder();
        builder.setSvn(ByteString.copyFrom(reader.getBytes(16)));
        return builder.build();
    }
}
