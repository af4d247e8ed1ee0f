package com.tencent.wns.util.crypt;

/**
 * Identity cipher for packets sent in the clear (header enc type 2) and for stored rows written
 * before encryption was introduced.
 */
public class EmptyCryptor implements Cryptor {
	@Override
	public byte[] encrypt(byte[] data) {
		return data;
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return data;
	}
}
