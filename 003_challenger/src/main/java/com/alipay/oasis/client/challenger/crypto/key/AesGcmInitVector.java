package com.alipay.oasis.client.challenger.crypto.key;

import static com.alipay.oasis.client.challenger.crypto.key.Constant.SGX_AESGCM_IV_SIZE;

import com.alipay.oasis.client.challenger.exception.AssertException;
import com.alipay.oasis.client.challenger.util.Assert;

/**
 * Holds a fixed-size AES-GCM IV buffer of 12 bytes, overwritten in place by setIv.
 */
public class AesGcmInitVector {
	private byte[] iv = new byte[SGX_AESGCM_IV_SIZE];

	public byte[] getIv() {
		return iv;
	}

	/** explicit set the data copy from some sources to guaranteed executing length check */
	public AesGcmInitVector setIv(byte[] iv) throws AssertException {
		// Only a 12-byte IV passes; the copy then replaces all bytes of the buffer.
		Assert.isTrue(iv.length == getIv().length);
		System.arraycopy(iv, 0, getIv(), 0, iv.length);
		return this;
	}
}
