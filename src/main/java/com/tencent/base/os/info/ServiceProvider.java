package com.tencent.base.os.info;

/**
 * Mobile carrier. getName gives a constant literal, so names may be compared with ==.
 */
public enum ServiceProvider {
	/**
	 * NONE stands both for no carrier and for an unrecognised one.
	 */
	CHINA_MOBILE("CMCC"), CHINA_UNICOM("Unicom"), CHINA_TELECOM("CMCT"), NONE("N/A");

	private final String name;

	ServiceProvider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
