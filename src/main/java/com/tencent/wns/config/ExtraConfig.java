package com.tencent.wns.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.base.Global;
import com.tencent.wns.debug.WnsLog;

/**
 * Small values kept across restarts in the private preferences file "wns_extra_config".
 */
public class ExtraConfig {
	private static final String TAG = "ExtraConfig";
	private static final String FILE_NAME = "wns_extra_config";
	private static final String KEY_WIFI_OPERATOR = "WIFI_OPERATOR";

	/**
	 * Null when Global has no context yet. Every caller then writes nothing or returns null.
	 */
	private static SharedPreferences getPreferences() {
		Context context = Global.getContext();
		if (context == null) {
			WnsLog.e(TAG, "no context");
			return null;
		}
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void writeConfig(String key, String value) {
		SharedPreferences preferences = getPreferences();
		if (preferences == null || key == null) {
			return;
		}
		// commit writes on the calling thread. A null value removes the key, as putString does
		// with null.
		preferences.edit().putString(key, value).commit();
	}

	/**
	 * The operator number last reported by the server on wifi, or null when none was stored.
	 */
	public static String readOperator() {
		SharedPreferences preferences = getPreferences();
		if (preferences == null) {
			return null;
		}
		// A missing context and a missing key both give null.
		return preferences.getString(KEY_WIFI_OPERATOR, null);
	}
}
