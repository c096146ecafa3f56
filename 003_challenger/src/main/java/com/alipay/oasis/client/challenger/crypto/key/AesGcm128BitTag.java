/*
 * Holds a 16-byte GCM authentication tag. setTag asserts the input length equals
 * SGX_AESGCM_MAC_SIZE, then copies the bytes into the fixed buffer and returns this for chaining.
 */
package com.alipay.oasis.client.challenger.crypto.key;

import static com.alipay.oasis.client.challenger.crypto.key.Constant.SGX_AESGCM_MAC_SIZE;

import com.alipay.oasis.client.challenger.exception.AssertException;
import com.alipay.oasis.client.challenger.util.Assert;

public class AesGcm128BitTag {
	private byte[] tag = new byte[SGX_AESGCM_MAC_SIZE];

	public byte[] getTag() {
		return tag;
	}

	public AesGcm128BitTag setTag(byte[] tag) throws AssertException {
		Assert.isTrue(tag.length == getTag().length);
		System.arraycopy(tag, 0, getTag(), 0, tag.length);
		return this;
	}
}
