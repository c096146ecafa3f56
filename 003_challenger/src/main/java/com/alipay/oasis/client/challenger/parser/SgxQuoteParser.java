package com.alipay.oasis.client.challenger.parser;

import com.alipay.oasis.client.challenger.util.BytesOrderEnum;
import com.alipay.oasis.client.challenger.util.BytesReader;
import com.alipay.oasis.proto.SgxCommon.SgxQuote;
import com.google.protobuf.ByteString;

/**
 * Parses a full SGX quote: the same 432-byte fixed part as the quote body, followed by a 4-byte
 * signature length and a signature of that many bytes.
 */
public class SgxQuoteParser {

    /**
     *
     * +--------------------------+---------+---------+------------------------------------------------+
     * |          Name            |  Size   | Offset  |                   Description                  |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |        VERSION           |   2     |    0    | [15:0] Version of the quote data struction.    |
     * |                          |         |         |  - 1 : EPID_QUOTE_VERSION                      |
     * |                          |         |         |  - 2 : ECDSA_QUOTE_VERSION                     |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |        SIGN_TYPE         |   2     |    2    | [15:0] sign type                               |
     * |                          |         |         |  - 0x0000 : EPID_LINKABLE_SIGNATURE            |
     * |                          |         |         |  - 0x0001 : EPID_UNLINKABLE_SIGNATURE          |
     * |                          |         |         |  - 0x0004 : DCAP_SIGNATURE                     |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |        EPID_GROUP_ID     |   4     |    4    | [31:0] EPID_GROUP_ID                           |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |  QE_SVN                  |   2     |    8    | [15:0] Security Version of the QE              |
     * |                          |         |         | for EPID Quote or Encryption_Restore           |
     * |                          |         |         | for ECDSA Quote                                |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |  PCE_ISVSVN              |   2     |    10   | [48:32] Security Version of the PCE refer to   |
     * |                          |         |         | EPID Quote or Encryption_Restore               |
     * |                          |         |         | for ECDSA Quote                                |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |  Extend Epid group id    |   4     |  12     | Extended EPID Group ID                         |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |  Basename                |   32    | 16      | Basename                                       |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |  REPORT_BODY             |   384   |  48     | Report of Enclave Quoted                       |
     * |                          |         |         | composed of CPUSVN (16B) + MISCSELECT(4B)      |
     * |                          |         |         | attributes (16B) + MRENCLAVE(32B)              |
     * |                          |         |         |  + MRSIGNER(32B) + Reserved(96B)               |
     * |                          |         |         |  + ISVPRODID (2B) + ISVSVN(2B)                 |
     * |                          |         |         |  + Reserved(60B) + REPORTDATA(64B)             |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |  SIGNATURE_LENGTH        |   4     |  432    | dynamically size                               |
     * +--------------------------+---------+---------+------------------------------------------------+
     * |  SIGNATURE               | (SIGNATURE_LENGTH)   | Enclave Signature                              |
     * +--------------------------+---------+---------+------------------------------------------------+
     *
     * All Integer fields in the REPORT_BODY follow Little Endian as in x86 architecture
     *
     * @param quote
     * @return SgxQuote
     */
    public static SgxQuote parse(byte[] quote) {
        // All integer fields are little-endian; the reader is shared by the sub-parsers and
        // advances as each field is consumed.
        BytesReader reader = new BytesReader(quote, BytesOrderEnum.LITTLE_ENDIAN);

        SgxQuote.Builder builder = SgxQuote.newBuilder();

        // Field order follows the table offsets exactly; reordering these calls would misalign
        // every field that comes after.
        builder.setVersion(reader.getUint16());
        builder.setSignType(reader.getUint16());
        builder.setEpidGroupId(SgxQuoteSubParser.buildSgxEpidGroupId(reader));
        builder.setQeSvn(reader.getUint16());
        builder.setPceSvn(reader.getUint16());
        builder.setXeid(reader.getUint32());
        builder.setBasename(SgxQuoteSubParser.buildSgxBasename(reader));
        // After the report body the reader stands at offset 432, where the signature length
        // begins.
        builder.setReportBody(SgxQuoteSubParser.buildReportBody(reader));
        // The length is read before the signature because it decides how many bytes the next step
        // takes. For example, a length of 680 means the quote is 432 + 4 + 680 = 1116 bytes.
        builder.setSignatureLen(reader.getUint32());
        // Uses the length just stored in the builder. Any bytes after the signature are ignored,
        // and a length longer than the remaining input is handled, or not, by BytesReader.
        builder.setSignature(ByteString.copyFrom(reader.getBytes(builder.getSignatureLen())));

        return builder.build();
    }
}
