// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had: its helpers.
package oicq.wlogin_sdk.tools;

import android.content.Context;

public class util {

	public static int LOG_LEVEL = 0;

	/**
	 * The public key of another app's sign-in; no other app is present here, so there is none.
	 */
	public static byte[] get_cp_pubkey(Context context, long appId, long subAppId) {
		return null;
	}

	/**
	 * The signature of another installed package; no other app is present here, so there is none.
	 */
	public static byte[] getPkgSigFromApkName(Context context, String packageName) {
		return null;
	}

	/**
	 * Whether an error means the stored sign-in is no longer valid; the stand-in never revokes one.
	 */
	public static boolean shouldKick(int errCode) {
		return false;
	}

	/**
	 * Big-endian 32-bit value at pos.
	 */
	public static int buf_to_int32(byte[] b, int pos) {
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	public static int buf_to_int8(byte[] b, int pos) {
		return b[pos] & 0xFF;
	}
}
