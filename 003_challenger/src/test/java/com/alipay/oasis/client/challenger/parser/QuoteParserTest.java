/*
 * Checks that SgxQuoteParser and IsvEnclaveQuoteBodyParser read each field at its own offset. It
 * uses one hand-built little-endian quote in which every field holds a distinct value, so a field
 * read at the wrong offset or width returns the wrong value. The full quote goes to
 * SgxQuoteParser. Its first 432 bytes, which end before the signature length, go to
 * IsvEnclaveQuoteBodyParser. Both results go through the same report-body assertions.
 */
package com.alipay.oasis.client.challenger.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alipay.oasis.proto.SgxCommon;
import com.alipay.oasis.proto.serviceprovider.ServiceProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class QuoteParserTest {

    private static byte[] filled(int size, int value) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** A quote laid out as the parsers' tables say, each field with its own value. */
    private static byte[] quote() {
        // The 432 bytes hold the header and the report body, followed by a 4-byte signature length
        // and 3 signature bytes. Multi-byte asserts such as 0x0b0c for the QE SVN hold only if the
        // parsers also read little-endian.
        ByteBuffer buffer = ByteBuffer.allocate(432 + 4 + 3).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 2).putShort((short) 1).put(filled(4, 0x0a));
        // The header ends here at 48 bytes, which is 2+2+4+2+2+4+32.
        buffer.putShort((short) 0x0b0c).putShort((short) 7).putInt(0x01020304).put(filled(32, 0x0d));
        // report body
        buffer.put(filled(16, 0x11)).putInt(5).put(filled(28, 0));
        // Flags then XFRM bring the report body to 64 bytes. The zero runs that follow move each
        // field to its offset, ending the body at 384 bytes and the quote body at 48+384=432.
        buffer.putLong(0x7L).putLong(0x3L);
        buffer.put(filled(32, 0x22)).put(filled(32, 0));
        buffer.put(filled(32, 0x33)).put(filled(96, 0));
        buffer.putShort((short) 9).putShort((short) 10).put(filled(60, 0));
        buffer.put(filled(64, 0x44));
        // signature
        buffer.putInt(3).put(new byte[] {1, 2, 3});
        return buffer.array();
    }

    @Test
    public void quoteFieldsAreReadFromTheirOffsets() {
        SgxCommon.SgxQuote quote = SgxQuoteParser.parse(quote());

        assertEquals(2, quote.getVersion());
        assertEquals(1, quote.getSignType());
        assertArrayEquals(filled(4, 0x0a), quote.getEpidGroupId().getId().toByteArray());
        assertEquals(0x0b0c, quote.getQeSvn());
        assertEquals(7, quote.getPceSvn());
        assertEquals(0x01020304, quote.getXeid());
        assertArrayEquals(filled(32, 0x0d), quote.getBasename().getName().toByteArray());
        assertReportBody(quote.getReportBody());
        assertEquals(3, quote.getSignatureLen());
        assertArrayEquals(new byte[] {1, 2, 3}, quote.getSignature().toByteArray());
    }

    @Test
    public void quoteBodyIsTheQuoteWithoutItsSignature() {
        // Cutting at 432 drops the signature length and the signature, leaving exactly the header
        // and the report body.
        ServiceProvider.IsvEnclaveQuoteBody body = IsvEnclaveQuoteBodyParser.parse(Arrays.copyOf(quote(), 432));

        assertEquals(2, body.getVersion());
        assertEquals(0x01020304, body.getXeid());
        assertArrayEquals(filled(32, 0x0d), body.getBasename().getName().toByteArray());
        assertReportBody(body.getReportBody());
    }

    private static void assertReportBody(SgxCommon.SgxReportBody reportBody) {
        assertArrayEquals(filled(16, 0x11), reportBody.getCpuSvn().getSvn().toByteArray());
        assertEquals(5, reportBody.getMiscSelect());
        assertEquals(0x7L, reportBody.getAttributes().getFlags());
        assertEquals(0x3L, reportBody.getAttributes().getXfrm());
        assertArrayEquals(filled(32, 0x22), reportBody.getMrEnclave().getM().toByteArray());
        assertArrayEquals(filled(32, 0x33), reportBody.getMrSigner().getM().toByteArray());
        assertEquals(9, reportBody.getIsvProdId());
        assertEquals(10, reportBody.getIsvSvn());
        assertArrayEquals(filled(64, 0x44), reportBody.getReportData().getD().toByteArray());
    }
}
