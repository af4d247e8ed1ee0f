// Stand-in for com.qq.taf.jce.JceUtil of the JCE (TAF) serialization library; only equals, which
// the project's structs call.
package com.qq.taf.jce;

import java.util.Objects;

public final class JceUtil {

	private JceUtil() {
	}

	public static boolean equals(boolean l, boolean r) {
		return l == r;
	}

	public static boolean equals(byte l, byte r) {
		return l == r;
	}

	public static boolean equals(short l, short r) {
		return l == r;
	}

	public static boolean equals(int l, int r) {
		return l == r;
	}

	public static boolean equals(long l, long r) {
		return l == r;
	}

	/**
	 * Null-safe; arrays compare by content.
	 */
	public static boolean equals(Object l, Object r) {
		return Objects.deepEquals(l, r);
	}
}
