package com.tencent.wns.util;

/**
 * Text checks.
 */
public class TextUtil {
	private static final String IPV4_REGEX = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";

	/**
	 * True for a dotted IPv4 address with every part 0-255; false for null or anything else.
	 */
	public static boolean isIpFormat(String s) {
		if (s == null) {
			return false;
		}
		return s.matches(IPV4_REGEX);
	}
}
