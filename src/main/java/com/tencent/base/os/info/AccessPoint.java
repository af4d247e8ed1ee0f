package com.tencent.base.os.info;

/**
 * Known mobile APNs (by lower-case name), plus NONE (not on mobile) and NEVER_HEARD (an APN
 * not listed here).
 */
public enum AccessPoint {
	NONE("none"), NEVER_HEARD("N/A"), CMNET("cmnet"), CMWAP("cmwap"), UNINET("uninet"), UNIWAP("uniwap"),
	_3GNET("3gnet"), _3GWAP("3gwap"), CTNET("ctnet"), CTWAP("ctwap");

	private final String name;

	AccessPoint(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The WAP and NET APNs of one carrier map to the same provider. NONE and NEVER_HEARD give
	 * ServiceProvider.NONE.
	 */
	public ServiceProvider getProvider() {
		switch (this) {
		case CMNET:
		case CMWAP:
			return ServiceProvider.CHINA_MOBILE;
		case UNINET:
		case UNIWAP:
		case _3GNET:
		case _3GWAP:
			return ServiceProvider.CHINA_UNICOM;
		case CTNET:
		case CTWAP:
			return ServiceProvider.CHINA_TELECOM;
		default:
			return ServiceProvider.NONE;
		}
	}

	/**
	 * The constant of that name; NEVER_HEARD if there is none.
	 */
	public static AccessPoint forName(String name) {
		for (AccessPoint ap : values()) {
			// This is an exact, case-sensitive match, so callers pass the lower-case APN. A null
			// name gives NEVER_HEARD.
			if (ap.name.equals(name)) {
				return ap;
			}
		}
		return NEVER_HEARD;
	}
}
