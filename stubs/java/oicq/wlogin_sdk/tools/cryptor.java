/*
 * Stand-in for the TEA tool class of the sign-in library (oicq.wlogin_sdk), which can't be had.
 * It is a real TEA (16 rounds, 8-byte blocks chained as below); the project's TeaCryptor and
 * WNSCryptor hand on to it, and the access-server stand-in uses encrypt for its replies.
 */
package oicq.wlogin_sdk.tools;

import java.security.SecureRandom;
import java.util.Random;

public class cryptor {
	private static final int DELTA = 0x9E3779B9;
	private static final int ROUNDS = 16;
	private static final Random RANDOM = new SecureRandom();

	/**
	 * Encrypts in[offset, offset + len) with a 16-byte key. The output is
	 * [flag|pad] + pad random bytes + 2 random bytes + plain + 7 zero bytes, a multiple of 8 long.
	 * Returns null for a null input, a bad range or a key shorter than 16 bytes.
	 */
	public static byte[] encrypt(byte[] in, int offset, int len, byte[] key) {
		int[] k = toKey(key);
		if (in == null || k == null || offset < 0 || len < 0 || offset + len > in.length) {
			return null;
		}
		int pad = (len + 10) % 8;
		if (pad != 0) {
			pad = 8 - pad;
		}
		byte[] buf = new byte[1 + pad + 2 + len + 7];
		byte[] rnd = new byte[1 + pad + 2];
		RANDOM.nextBytes(rnd);
		buf[0] = (byte) ((rnd[0] & 0xF8) | pad);
		System.arraycopy(rnd, 1, buf, 1, pad + 2);
		System.arraycopy(in, offset, buf, 3 + pad, len);

		byte[] out = new byte[buf.length];
		byte[] preC = new byte[8];
		byte[] preX = new byte[8];
		byte[] x = new byte[8];
		for (int pos = 0; pos < buf.length; pos += 8) {
			for (int i = 0; i < 8; i++) {
				x[i] = (byte) (buf[pos + i] ^ preC[i]);
			}
			byte[] c = encipher(x, k);
			for (int i = 0; i < 8; i++) {
				c[i] ^= preX[i];
			}
			System.arraycopy(x, 0, preX, 0, 8);
			System.arraycopy(c, 0, preC, 0, 8);
			System.arraycopy(c, 0, out, pos, 8);
		}
		return out;
	}

	/**
	 * Decrypts in[offset, offset + len). Returns null when the length is not a multiple of 8 (at
	 * least 16), the key is shorter than 16 bytes, or the padding does not check (wrong key or
	 * tampered data).
	 */
	public static byte[] decrypt(byte[] in, int offset, int len, byte[] key) {
		int[] k = toKey(key);
		if (in == null || k == null || offset < 0 || len < 16 || len % 8 != 0 || offset + len > in.length) {
			return null;
		}
		byte[] plain = new byte[len];
		byte[] preC = new byte[8];
		byte[] preX = new byte[8];
		byte[] c = new byte[8];
		for (int pos = 0; pos < len; pos += 8) {
			for (int i = 0; i < 8; i++) {
				c[i] = (byte) (in[offset + pos + i] ^ preX[i]);
			}
			byte[] x = decipher(c, k);
			for (int i = 0; i < 8; i++) {
				plain[pos + i] = (byte) (x[i] ^ preC[i]);
			}
			System.arraycopy(x, 0, preX, 0, 8);
			System.arraycopy(in, offset + pos, preC, 0, 8);
		}
		int pad = plain[0] & 7;
		int start = 3 + pad;
		int end = len - 7;
		if (start > end) {
			return null;
		}
		for (int i = end; i < len; i++) {
			if (plain[i] != 0) {
				return null;
			}
		}
		byte[] out = new byte[end - start];
		System.arraycopy(plain, start, out, 0, out.length);
		return out;
	}

	private static int[] toKey(byte[] key) {
		if (key == null || key.length < 16) {
			return null;
		}
		int[] k = new int[4];
		for (int i = 0; i < 4; i++) {
			k[i] = readInt(key, i * 4);
		}
		return k;
	}

	private static byte[] encipher(byte[] block, int[] k) {
		int y = readInt(block, 0);
		int z = readInt(block, 4);
		int sum = 0;
		for (int i = 0; i < ROUNDS; i++) {
			sum += DELTA;
			y += ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
			z += ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
		}
		return toBytes(y, z);
	}

	private static byte[] decipher(byte[] block, int[] k) {
		int y = readInt(block, 0);
		int z = readInt(block, 4);
		int sum = DELTA * ROUNDS;
		for (int i = 0; i < ROUNDS; i++) {
			z -= ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
			y -= ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
			sum -= DELTA;
		}
		return toBytes(y, z);
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	private static byte[] toBytes(int y, int z) {
		return new byte[] { (byte) (y >>> 24), (byte) (y >>> 16), (byte) (y >>> 8), (byte) y,
				(byte) (z >>> 24), (byte) (z >>> 16), (byte) (z >>> 8), (byte) z };
	}
}
