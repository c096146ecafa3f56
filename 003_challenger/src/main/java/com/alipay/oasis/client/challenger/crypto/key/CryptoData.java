/*
 * Holds a copy of a non-empty payload, taken either from a String (encoded with the platform
 * default charset) or from a byte array.
 */
package com.alipay.oasis.client.challenger.crypto.key;

import com.alipay.oasis.client.challenger.util.Assert;

import java.util.Arrays;

public class CryptoData {
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	/**
	 * Explicitly set the data
	 */
	public CryptoData setData(String data) {
		Assert.notEmpty(data);
		this.data = data.getBytes();
		return this;
	}

	public CryptoData setData(byte[] data) {
		Assert.notNull(data);
		// A zero-length array decodes to an empty String and is rejected here.
		Assert.notEmpty(new String(data));
		this.data = Arrays.copyOf(data, data.length);
		return this;
	}
}
