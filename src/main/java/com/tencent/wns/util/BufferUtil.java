package com.tencent.wns.util;

/**
 * Tests on the head of a receive buffer, used to frame WNS packets that may arrive behind an HTTP
 * response header.
 */
public final class BufferUtil {

	private static final byte[] HTTP_HEADER_END = { '\r', '\n', '\r', '\n' };

	private BufferUtil() {
	}

	/**
	 * True when the buffer starts with "HTTP", in any case.
	 */
	public static boolean isHttpHead(byte[] buf) {
		// Fewer than four bytes gives false, even when they begin "HTTP".
		if (buf == null || buf.length < 4) {
			return false;
		}
		return (buf[0] == 'H' || buf[0] == 'h') && (buf[1] == 'T' || buf[1] == 't')
				&& (buf[2] == 'T' || buf[2] == 't') && (buf[3] == 'P' || buf[3] == 'p');
	}

	/**
	 * True when the buffer starts with "wns" (any case) followed by a 0 byte.
	 */
	public static boolean isWNSHead(byte[] buf) {
		if (buf == null || buf.length < 4) {
			return false;
		}
		// Only the letters ignore case; the fourth byte must be exactly 0.
		return (buf[0] == 'w' || buf[0] == 'W') && (buf[1] == 'n' || buf[1] == 'N')
				&& (buf[2] == 's' || buf[2] == 'S') && buf[3] == 0;
	}

	/**
	 * Returns the index of the first byte after the first "\r\n\r\n", plus one (so that removing
	 * offset - 1 bytes drops the whole header), or -1 when the header end is not in the buffer.
	 */
	public static int findHttpHeaderEndFromByte(byte[] buf) {
		if (buf == null) {
			return -1;
		}
		for (int i = 0; i + HTTP_HEADER_END.length <= buf.length; i++) {
			boolean found = true;
			for (int j = 0; j < HTTP_HEADER_END.length; j++) {
				if (buf[i + j] != HTTP_HEADER_END[j]) {
					found = false;
					break;
				}
			}
			if (found) {
				// Example: "HTTP/1.1 200 OK\r\n\r\n" has the marker at 15, so this returns 20
				// while the body starts at 19.
				return i + HTTP_HEADER_END.length + 1;
			}
		}
		return -1;
	}
}
