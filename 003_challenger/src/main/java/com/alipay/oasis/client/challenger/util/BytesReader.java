/*
 * Reads unsigned integers and raw byte runs from a byte array in sequence, with one cursor that
 * every getter advances by the bytes it consumes. The multi-byte getters are built from getUint8
 * and combine bytes according to the byte order fixed at construction.
 */
package com.alipay.oasis.client.challenger.util;

/**
 * bytes reader
 */
public class BytesReader {

    /**
     * binary
     */
    private byte[]          buffer;

    /**
     * cursor
     */
    private int             position = 0;

    /**
     * bytes order
     */
    private BytesOrderEnum  bytesOrder;

    public BytesReader(byte[] buffer, BytesOrderEnum bytesOrder) {
        this.buffer = buffer;
        this.bytesOrder = bytesOrder;
    }

    public static byte intToByte(int x) {
        return (byte) x;
    }

    public static int byteToInt(byte b) {
        // Java 总是把 byte 当做有符处理；我们可以通过将其和 0xFF 进行二进制与来得到它的无符值
        return b & 0xFF;
    }
    /**
     * get a number of uint8
     *
     * @return uint8
     */
    public int getUint8() {
        // There is no bounds check: reading past the end throws ArrayIndexOutOfBoundsException
        // before position moves.
        int res = byteToInt(buffer[position]);
        position++;
        return res;
    }

    /**
     * get a number of uint16
     *
     * @return uint16
     */
    public int getUint16() {
        int int1 = getUint8();
        int int2 = getUint8();
        int res;
        // For the bytes 0x01 0x02, little-endian gives 0x0201 = 513 and big-endian gives 0x0102 =
        // 258.
        if (bytesOrder == BytesOrderEnum.LITTLE_ENDIAN) {
            res = int1;
            res += int2 << 8;
        } else {
            res = int1 << 8;
            res += int2;
        }
        return res;
    }

    /**
     * get a number of uint32
     *
     * @return uint32
     */
    public int getUint32() {
        int int1 = getUint8();
        int int2 = getUint8();
        int int3 = getUint8();
        int int4 = getUint8();
        // The result is an int, so a value whose top byte is 0x80 or above comes back negative,
        // e.g. 0xFFFFFFFF gives -1.
        int res;
        if (bytesOrder == BytesOrderEnum.LITTLE_ENDIAN) {
            res = int1;
            res += int2 << 8;
            res += int3 << 16;
            res += int4 << 24;
        } else {
            res = int1 << 24;
            res += int2 << 16;
            res += int3 << 8;
            res += int4;
        }
        return res;
    }

    /**
     * get a number of uint64
     *
     * @return uint64
     */
    public long getUint64() {
        int[] ints = new int[8];

        for (int i = 0; i < 8; i++) {
            ints[i] = getUint8();
        }

        // Each byte is widened to long before shifting so shifts of 32 bits and more are not lost;
        // values of 2^63 or more still come back negative.
        long res;
        if (bytesOrder == BytesOrderEnum.LITTLE_ENDIAN) {
            res = ints[0];
            for (int i = 1; i < 8; i++) {
                res += ((long)ints[i]) << (i * 8);
            }
        } else {
            res = (long)ints[0] << 56;
            for (int i = 1; i < 8; i++) {
                res += ((long)ints[i]) << ((7 - i) * 8);
            }
        }

        return res;
    }

    /**
     * get a number of bytes
     *
     * @param size size
     * @return bytes
     */
    public byte[] getBytes(int size) {
        byte[] bytes = new byte[size];
        // position moves only after a successful copy, so a size running past the end throws
        // without moving the cursor.
        System.arraycopy(buffer, position, bytes, 0, size);
        position += size;
        return bytes;
    }
}
