package com.tencent.wns.config;

import com.tencent.base.os.info.ServiceProvider;

/**
 * Network operator as sent to the server (handshake, heartbeat, speed test) and kept with custom
 * servers. The codes 1..3 match the operator numbering of the config lists.
 */
public enum Operator {
	/**
	 * These byte values go to the server as they are, so changing one changes what the server
	 * reads. WIFI has no provider name and getProviderCode never returns it.
	 */
	Unknown((byte) 0), CMCC((byte) 1), Unicom((byte) 2), CMCT((byte) 3), WIFI((byte) 4);

	private final byte code;

	Operator(byte code) {
		this.code = code;
	}

	public byte operatorCode() {
		return code;
	}

	/**
	 * Maps a ServiceProvider name to its operator code; any other name gives Unknown.
	 */
	public static byte getProviderCode(String providerName) {
		// A null name gives Unknown rather than failing.
		if (providerName == null) {
			return Unknown.operatorCode();
		}
		// Compared by exact name, case included.
		if (providerName.equals(ServiceProvider.CHINA_MOBILE.getName())) {
			return CMCC.operatorCode();
		} else if (providerName.equals(ServiceProvider.CHINA_UNICOM.getName())) {
			return Unicom.operatorCode();
		} else if (providerName.equals(ServiceProvider.CHINA_TELECOM.getName())) {
			return CMCT.operatorCode();
		}
		return Unknown.operatorCode();
	}
}
