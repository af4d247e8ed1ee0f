package com.tencent.base.data;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Byte, number, hex and IPv4 conversions. Multi-byte numbers are big-endian (network order)
 * throughout, as the wire format and InetAddress.getByAddress expect.
 */
public class Convert {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static final Charset ASCII = Charset.forName("US-ASCII");

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] intToBytes(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static int bytesToInt(byte[] b) {
		return bytesToInt(b, 0);
	}

	public static int bytesToInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8)
				| (b[off + 3] & 0xff);
	}

	public static long bytesToUint(byte[] b, int off) {
		return bytesToInt(b, off) & 0xffffffffL;
	}

	public static long bytesToLong(byte[] b) {
		return ((long) bytesToInt(b, 0) << 32) | bytesToUint(b, 4);
	}

	public static short bytesToShort(byte[] b) {
		return bytesToShort(b, 0);
	}

	public static short bytesToShort(byte[] b, int off) {
		return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
	}

	public static int bytesToUshort(byte[] b) {
		return bytesToShort(b, 0) & 0xffff;
	}

	public static String IPv4ToStr(byte[] ip) {
		return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
	}

	/**
	 * Returns null unless the text is exactly four dot-separated decimal numbers of 0 to 255.
	 */
	public static byte[] strToIPv4(String s) {
		if (s == null) {
			return null;
		}
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] ip = new byte[4];
		for (int i = 0; i < 4; i++) {
			String p = parts[i];
			if (p.length() == 0 || p.length() > 3) {
				return null;
			}
			int v = 0;
			for (int j = 0; j < p.length(); j++) {
				char c = p.charAt(j);
				if (c < '0' || c > '9') {
					return null;
				}
				v = v * 10 + (c - '0');
			}
			if (v > 255) {
				return null;
			}
			ip[i] = (byte) v;
		}
		return ip;
	}

	/**
	 * The int holds the address in network order, as bytesToInt(strToIPv4(s)) gives it.
	 */
	public static String intToIPv4_Reverse(int ip) {
		return IPv4ToStr(intToBytes(ip));
	}

	public static String bytesToHexStr(byte[] b) {
		return b == null ? null : bytesToHexStr(b, b.length);
	}

	public static String bytesToHexStr(byte[] b, int maxLen) {
		if (b == null) {
			return null;
		}
		int len = Math.max(0, Math.min(maxLen, b.length));
		char[] out = new char[len * 2];
		for (int i = 0; i < len; i++) {
			out[i * 2] = HEX[(b[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[b[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * Case-insensitive; null for null, an odd length or a non-hex character.
	 */
	public static byte[] hexStrToBytes(String s) {
		if (s == null || (s.length() & 1) != 0) {
			return null;
		}
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(i * 2), 16);
			int lo = Character.digit(s.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static String bytesToASCIIString(byte[] b) {
		return b == null ? null : new String(b, ASCII);
	}

	public static String bytesToASCIIString(byte[] b, int maxLen) {
		return b == null ? null : new String(b, 0, Math.max(0, Math.min(maxLen, b.length)), ASCII);
	}

	public static String bytesToStr(byte[] b) {
		return b == null ? null : new String(b, UTF8);
	}

	public static int strToInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean compare(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static byte[] readByte(InputStream in, int len) throws IOException {
		byte[] buf = new byte[len];
		readBytes(in, buf, 0, len);
		return buf;
	}

	/**
	 * Reads exactly len bytes; an early end of the stream throws EOFException.
	 */
	public static void readBytes(InputStream in, byte[] buf, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			int n = in.read(buf, off + done, len - done);
			if (n < 0) {
				throw new EOFException("need " + len + " bytes, got " + done);
			}
			done += n;
		}
	}
}
