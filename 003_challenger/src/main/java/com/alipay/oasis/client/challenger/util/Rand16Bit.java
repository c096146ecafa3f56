package com.alipay.oasis.client.challenger.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

/**
 * All randomness comes from the random UUID. MD5 only maps it onto 16 bytes and adds no entropy.
 */
public class Rand16Bit {

    /**
     * 16 random bytes, the MD5 digest of a random UUID
     *
     * @return 16 random bytes
     * @throws NoSuchAlgorithmException      no such algorithm exception
     * @throws UnsupportedEncodingException  unsupported encoding exception
     */
    public static byte[] generate() throws NoSuchAlgorithmException,
                                   UnsupportedEncodingException {
        String uuid = UUID.randomUUID().toString();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(uuid.getBytes("UTF-8"));
        return md5.digest();
    }

    public static String generateHexString() throws UnsupportedEncodingException,
                                             NoSuchAlgorithmException {
        // Uppercase hex, always 32 characters for the 16-byte digest.
        return DatatypeConverter.printHexBinary(generate());
    }
}
