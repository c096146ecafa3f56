package com.alipay.oasis.client.challenger.util;

import com.alipay.oasis.client.challenger.exception.UnexpectException;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;

/**
 * Byte and measurement conversion helpers
 */
public class Converter {

    /**
     * mr prefix length
     */
    public static final int MR_PREFIX_LENGTH = 32;

    /**
     * convert uint16 to bytes
     *
     * @param input           has to convert input
     * @param bytesOrderEnum  bytes order enum
     * @return uint16 bytes
     */
    public static byte[] uint16ToBytes(int input, BytesOrderEnum bytesOrderEnum) {
        // Only the low 16 bits are kept. For example, 0x12345 is written as 0x2345.
        int int0 = (input & 0x000000FF);
        int int1 = ((input & 0x0000FF00) >> 8);
        byte[] bytes = new byte[2];
        if (bytesOrderEnum == BytesOrderEnum.LITTLE_ENDIAN) {
            bytes[0] = (byte) int0;
            bytes[1] = (byte) int1;
        } else {
            bytes[0] = (byte) int1;
            bytes[1] = (byte) int0;
        }
        return bytes;
    }

    /**
     * convert uint32 to bytes
     *
     * @param input           has to convert input
     * @param bytesOrderEnum  bytes order enum
     * @return bytes
     */
    public static byte[] uint32ToBytes(int input, BytesOrderEnum bytesOrderEnum) {

        int int0 = (input & 0x000000FF);
        int int1 = ((input & 0x0000FF00) >> 8);
        int int2 = ((input & 0x00FF0000) >> 16);
        // The right shift is signed: 0xFF000000 >> 24 gives -1. The cast to byte still yields
        // 0xFF, so the output byte is correct.
        int int3 = ((input & 0xFF000000) >> 24);

        byte[] bytes = new byte[4];
        if (bytesOrderEnum == BytesOrderEnum.LITTLE_ENDIAN) {
            bytes[0] = (byte) int0;
            bytes[1] = (byte) int1;
            bytes[2] = (byte) int2;
            bytes[3] = (byte) int3;
        } else {
            bytes[0] = (byte) int3;
            bytes[1] = (byte) int2;
            bytes[2] = (byte) int1;
            bytes[3] = (byte) int0;
        }
        return bytes;
    }

    /**
     * let mr enclave convert to cluster id
     *
     * @param mrEnclave  mr enclave
     * @return cluster id
     */
    public static String mrEnclaveToClusterId(byte[] mrEnclave) {
        // Commons Codec hex is lowercase, two chars per byte. The id is the first 32 chars, which
        // are the first 16 bytes. For example, a 32-byte measurement gives 64 chars, and the first
        // half is kept.
        String measurementHex = new String(Hex.encodeHex(mrEnclave));
        if (measurementHex.length() < MR_PREFIX_LENGTH) {
            throw new UnexpectException("enclave MrMeasurement [" + measurementHex
                                        + "] is shorter than " + MR_PREFIX_LENGTH + " chars");
        }

        return measurementHex.substring(0, MR_PREFIX_LENGTH);
    }

    /**
     * mr enclave convert to cluster id set
     *
     * @param mrEnclaveSet  mr enclave set
     * @return  cluster id set
     */
    public static Set<String> mrEnclaveSetToClusterIdSet(Set<byte[]> mrEnclaveSet) {
        // A null set gives an empty set. The byte[] elements compare by identity, but equal
        // resulting ids collapse in the String set.
        if (null == mrEnclaveSet) {
            return new HashSet<String>();
        }
        Set<String> clusterIdSet = new HashSet<String>(mrEnclaveSet.size());
        for (byte[] mrEnclave : mrEnclaveSet) {
            clusterIdSet.add(mrEnclaveToClusterId(mrEnclave));
        }
        return clusterIdSet;
    }
}
