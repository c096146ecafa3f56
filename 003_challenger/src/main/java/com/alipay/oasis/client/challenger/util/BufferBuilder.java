/*
 * Collects byte arrays in append order and joins them into one new array, first summing their
 * lengths to size it and then copying each part at a running offset.
 */
package com.alipay.oasis.client.challenger.util;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder {
    List<byte[]> bytesList = new ArrayList<byte[]>(8);

    public void append(byte[] item) {
        bytesList.add(item);
    }

    public byte[] build() {
        int length = 0;
        for (byte[] bytes : bytesList) {
            length += bytes.length;
        }
        byte[] buffer = new byte[length];
        int start = 0;
        for (byte[] bytes : bytesList) {
            System.arraycopy(bytes, 0, buffer, start, bytes.length);
            start += bytes.length;
        }
        return buffer;
    }
}
