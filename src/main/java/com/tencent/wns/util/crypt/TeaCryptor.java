package com.tencent.wns.util.crypt;

import oicq.wlogin_sdk.tools.cryptor;

/**
 * TEA with a 16-byte key: a shorter key is zero-padded, a longer one cut. Without a key both
 * directions return null.
 */
public class TeaCryptor implements Cryptor {
	// built-in key for locally stored B2 rows; never change it or old rows stop decrypting
	private static final byte[] DEFAULT_KEY = { 0x16, 0x1d, 0x1D, 0x31, 0x0B, 0x58, 0x47, 0x28,
			0x3E, 0x24, 0x1c, 0x3E, 0x3D, 0x13, 0x5E, 0x60 };

	private final byte[] key;

	public TeaCryptor() {
		this(DEFAULT_KEY);
	}

	public TeaCryptor(byte[] key) {
		// A null key stays null, so both directions return null.
		if (key == null) {
			this.key = null;
		} else {
			this.key = new byte[16];
			// At most 16 bytes go into a fresh zeroed array: a 10-byte key ends in six zeros, and
			// later changes to the caller's array don't affect it.
			System.arraycopy(key, 0, this.key, 0, Math.min(16, key.length));
		}
	}

	@Override
	public byte[] encrypt(byte[] data) {
		if (data == null || key == null) {
			return null;
		}
		try {
			return cryptor.encrypt(data, 0, data.length, key);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public byte[] decrypt(byte[] data) {
		if (data == null || key == null) {
			return null;
		}
		try {
			return cryptor.decrypt(data, 0, data.length, key);
		} catch (Exception e) {
			return null;
		}
	}
}
