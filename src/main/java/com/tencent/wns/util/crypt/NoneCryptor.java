package com.tencent.wns.util.crypt;

/**
 * Identity cipher for an unknown header enc type (0 or any other value).
 */
public class NoneCryptor implements Cryptor {
	@Override
	public byte[] encrypt(byte[] data) {
		// Returns the same array, not a copy; later changes reach the caller's data.
		return data;
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return data;
	}
}
