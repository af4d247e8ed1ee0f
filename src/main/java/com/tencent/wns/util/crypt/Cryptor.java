package com.tencent.wns.util.crypt;

/**
 * Symmetric cipher for packet bodies and stored tickets. Both directions return null for a null
 * input and on any failure; they never throw.
 */
public interface Cryptor {
	/**
	 * The identity ciphers hand back the same array, null included.
	 */
	byte[] encrypt(byte[] data);

	byte[] decrypt(byte[] data);
}
