package com.alipay.oasis.client.challenger.parser;

import com.alipay.oasis.client.challenger.util.BytesOrderEnum;
import com.alipay.oasis.client.challenger.util.BytesReader;
import com.alipay.oasis.proto.serviceprovider.ServiceProvider.IsvEnclaveQuoteBody;

/**
 * Parses an SGX quote that has no signature part: the fixed header plus the 384-byte report body,
 * 432 bytes in all, read in one pass from the start of the array.
 */
public class IsvEnclaveQuoteBodyParser {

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
     * |  Reserved                |   48    |  432    | Reserved Filed                                 |
     * +--------------------------+---------+---------+------------------------------------------------+
     *
     * All Integer fields in the REPORT_BODY follow Little Endian as in x86 architecture
     *
     * @param quoteBody
     * @return IsvEnclaveQuoteBody
     */
    public static IsvEnclaveQuoteBody parse(byte[] quoteBody) {
        // Every multi-byte integer is read little-endian, matching the x86 layout in the table
        // above; byte-array fields are taken as they sit in the buffer.
        BytesReader reader = new BytesReader(quoteBody, BytesOrderEnum.LITTLE_ENDIAN);

        IsvEnclaveQuoteBody.Builder builder = IsvEnclaveQuoteBody.newBuilder();

        // The calls below must keep this exact order, because each read advances the same reader;
        // moving or dropping one shifts every later field.
        builder.setVersion(reader.getUint16());
        builder.setSignType(reader.getUint16());
        // The group id is kept as 4 raw bytes rather than as an integer, so its byte order is left
        // untouched.
        builder.setEpidGroupId(SgxQuoteSubParser.buildSgxEpidGroupId(reader));
        builder.setQeSvn(reader.getUint16());
        builder.setPceSvn(reader.getUint16());
        // Offset 12, a 4-byte extended group id, read as an unsigned 32-bit value.
        builder.setXeid(reader.getUint32());
        builder.setBasename(SgxQuoteSubParser.buildSgxBasename(reader));
        // Consumes 384 bytes from offset 48, ending at offset 432; the trailing reserved bytes in
        // the table are not read, and nothing checks that the input stops here.
        builder.setReportBody(SgxQuoteSubParser.buildReportBody(reader));

        return builder.build();
    }

}
