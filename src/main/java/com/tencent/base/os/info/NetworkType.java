package com.tencent.base.os.info;

/**
 * Kind of the active network; OTHERS is any other connected kind (VPN, Bluetooth...).
 */
public enum NetworkType {
	/**
	 * MOBILE_4G also covers unknown and unlisted mobile subtypes.
	 */
	NONE, WIFI, ETHERNET, MOBILE_2G, MOBILE_3G, MOBILE_4G, OTHERS
}
