/*
 * Builds a DES key once in the constructor, and every encrypt or decrypt call reuses it. The seed
 * is the device's ANDROID_ID followed by an optional salt. If the key cannot be derived, it stays
 * null and both directions always return null.
 */
package com.tencent.wns.util.crypt;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES (ECB, PKCS5 padding) keyed by the first 8 bytes of MD5 of the device's ANDROID_ID, for
 * stored rows of version 8.
 */
public class DesCryptor implements Cryptor {
	private final byte[] key;

	public DesCryptor(Context context) {
		// With an empty salt, the seed is the ANDROID_ID alone.
		this(context, "");
	}

	DesCryptor(Context context, String salt) {
		String seed = null;
		try {
			seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			seed = null;
		}
		// A missing ID or a null salt each count as "". For example, an unreadable ID with salt
		// "a" gives the seed "a".
		seed = (seed == null ? "" : seed) + (salt == null ? "" : salt);
		byte[] k = null;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
			k = new byte[8];
			// MD5 gives 16 bytes, and only the first 8 become the DES key.
			System.arraycopy(md5, 0, k, 0, 8);
		} catch (Exception e) {
			k = null;
		}
		key = k;
	}

	@Override
	public byte[] encrypt(byte[] data) {
		return doFinal(Cipher.ENCRYPT_MODE, data);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return doFinal(Cipher.DECRYPT_MODE, data);
	}

	private byte[] doFinal(int mode, byte[] data) {
		if (data == null || key == null) {
			return null;
		}
		try {
			// A fresh Cipher is made on each call, so no cipher state is shared between calls or
			// threads.
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "DES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
