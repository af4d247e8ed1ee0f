package com.tencent.base.os.info;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.base.Global;

public class WifiDash {

	/**
	 * The access point's BSSID, or null when not on Wi-Fi or unknown.
	 */
	public static String getBSSID() {
		WifiInfo info = connectionInfo();
		return info == null ? null : info.getBSSID();
	}

	/**
	 * Signal level 0-4, or -1 when not on Wi-Fi or unknown.
	 */
	@SuppressWarnings("deprecation")
	public static int getSignalLevel() {
		WifiInfo info = connectionInfo();
		// calculateSignalLevel with 5 levels maps the RSSI onto 0 to 4.
		return info == null ? -1 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
	}

	private static WifiInfo connectionInfo() {
		// This is checked first, so Wi-Fi info is never read while on mobile or offline.
		if (!NetworkDash.isWifi()) {
			return null;
		}
		try {
			WifiManager wm = (WifiManager) Global.getContext().getSystemService(Context.WIFI_SERVICE);
			return wm == null ? null : wm.getConnectionInfo();
		} catch (Exception e) {
			return null;
		}
	}
}
