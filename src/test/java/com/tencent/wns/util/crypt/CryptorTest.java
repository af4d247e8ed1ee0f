/*
 * Encrypts and decrypts equal-byte arrays of several lengths with each Cryptor, expecting the
 * input back. It then checks that TEA returns null for a wrong key, a flipped last bit, a 12-byte
 * cut and a null key. The DES variant must not decrypt data sealed under another account string.
 */
package com.tencent.wns.util.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.tencent.base.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptorTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes();

	@Test
	public void everyCryptorDecryptsWhatItEncrypted() {
		// Covers both TeaCryptor constructors, and DesCryptorV9 takes an account string, so a
		// Robolectric context from Global is required.
		Cryptor[] all = { new TeaCryptor(KEY), new TeaCryptor(), new WNSCryptor((byte) 1, KEY),
				new DesCryptor(Global.getContext()), new DesCryptorV9(Global.getContext(), "10001"),
				new EmptyCryptor(), new NoneCryptor() };
		// lengths around the TEA padding and block edges
		for (int len : new int[] { 0, 1, 5, 6, 7, 8, 13, 100 }) {
			byte[] plain = new byte[len];
			// Fills each array with its own length, so a length mix-up shows as wrong content;
			// length 0 gives an empty array.
			Arrays.fill(plain, (byte) len);
			for (Cryptor c : all) {
				assertArrayEquals(c.getClass().getSimpleName() + " " + len, plain, c.decrypt(c.encrypt(plain)));
			}
		}
	}

	@Test
	public void teaRejectsWrongKeyAndTamperedData() {
		byte[] plain = "some ticket bytes".getBytes();
		byte[] sealed = new TeaCryptor(KEY).encrypt(plain);
		assertNull(new TeaCryptor("fedcba9876543210".getBytes()).decrypt(sealed));
		// Flips one bit in the last byte of the ciphertext; decrypt must detect it and return
		// null.
		sealed[sealed.length - 1] ^= 1;
		assertNull(new TeaCryptor(KEY).decrypt(sealed));
		assertNull(new TeaCryptor(KEY).decrypt(Arrays.copyOf(sealed, 12)));
		// AuthManager passes a null ANDROID_ID
		assertNull(new TeaCryptor(null).encrypt(plain));
	}

	@Test
	public void desKeyDependsOnAccount() {
		byte[] sealed = new DesCryptorV9(Global.getContext(), "a").encrypt(new byte[16]);
		assertNull(new DesCryptorV9(Global.getContext(), "b").decrypt(sealed));
	}
}
