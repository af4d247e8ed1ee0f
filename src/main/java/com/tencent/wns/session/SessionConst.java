package com.tencent.wns.session;

import com.tencent.base.os.info.NetworkDash;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide helpers shared by the sessions.
 */
public class SessionConst {
	/**
	 * Process-wide and never reset, so no two sessions share a number.
	 */
	private static final AtomicInteger sSessionNO = new AtomicInteger(0);

	private static String sLastApn = null;

	/**
	 * Numbers sessions 1, 2, 3 ... for the logs.
	 */
	public static int generateSessionNO() {
		return sSessionNO.incrementAndGet();
	}

	/**
	 * True on the first call after the network (APN, wifi or ethernet) changed, including the very
	 * first call; false after that until the network changes again.
	 */
	public static synchronized boolean isNewApn() {
		String apn = NetworkDash.getApnNameOrWifiOrEthernet();
		// If the first call finds no network name (null), it returns false, because sLastApn also
		// starts out null.
		if (apn == null ? sLastApn == null : apn.equals(sLastApn)) {
			return false;
		}
		sLastApn = apn;
		return true;
	}
}
