/*
 * Builds a query string of device facts (device id, model, OS version, network type, storage,
 * screen, manufacturer, package, Android id, ROM, CPU and memory) and caches the fixed part in
 * mSimpleDeviceInfo. Every call appends a runtime tail, rebuilt each time from extra pairs kept in
 * Option and in memory plus the foreground state. The singleton registers as a NetworkDash
 * listener in its constructor, and each network change forces a full rebuild so n= tracks the
 * current connection.
 */
package com.tencent.wns.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.base.Global;
import com.tencent.base.os.PropertyUtils;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.NetworkState;
import com.tencent.base.os.info.NetworkStateListener;
import com.tencent.base.os.info.StorageDash;
import com.tencent.base.util.StrUtils;
import com.tencent.wns.data.Option;
import com.tencent.wns.debug.WnsTracer;
import com.tencent.wns.service.WnsGlobal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 设备信息工具类<br>
 * 提供拼接设备信息（IMEI、机型、网络、屏幕等）的封装
 */

public class DeviceInfos implements NetworkStateListener {

	private static final String KEY_EXTRA_DEVICEINFOS = "extra_deviceinfos";

	private static final String TAG = "DeviceInfos";

	/**
	 * Built at class load, which is when the network listener gets registered.
	 */
	private static DeviceInfos deviceInfos = new DeviceInfos();

	/**
	 * In-memory extra pairs; they are read and written only inside synchronized methods of this
	 * instance.
	 */
	private Map<String, String> extraKV;

	private DeviceInfos() {

		mSimpleDeviceInfo = null;
		extraKV = new HashMap<String, String>();

		NetworkDash.addListener(this);
	}

	public synchronized static DeviceInfos getInstance() {

		return deviceInfos;
	}

	public synchronized String getSimpleDeviceInfos(boolean isForceRefresh) {
		Context context = Global.getContext();
		String deviceInfo = null;
		
		// Rebuilds when forced or when nothing has been cached yet; otherwise only the runtime
		// tail is rebuilt.
		if (isForceRefresh || TextUtils.isEmpty(mSimpleDeviceInfo)) {
			// With no context, returns the cached part (or "") plus the runtime tail without
			// caching anything.
			if (context == null) {
				// 还没初始化好，直接返回已有信息
				return (mSimpleDeviceInfo == null ? "" : mSimpleDeviceInfo) + getRuntimeDeviceinfos() + "&";
			}

			WindowManager wm = null;
			if (context != null)
				wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			TelephonyManager mTelephonyMgr = (TelephonyManager) Global.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			if (wm != null && wm.getDefaultDisplay() != null)
				wm.getDefaultDisplay().getMetrics(metrics);
			StringBuilder queryStr = new StringBuilder();

			// getDeviceId can throw, for example SecurityException without the phone permission;
			// the value is then recorded as N/A.
			try {
				queryStr.append("i=").append(mTelephonyMgr.getDeviceId()).append('&');
			} catch (Exception e) {
				queryStr.append("i=").append("N/A").append('&');
			}

			queryStr.append("m=").append(Build.MODEL).append('&');
			queryStr.append("o=").append(Build.VERSION.RELEASE).append('&');
			queryStr.append("a=").append(Build.VERSION.SDK_INT).append('&');

			NetworkState state = NetworkDash.getCurrState();
			String network;
			// Network types not listed here are reported as "wan".
			switch (state.getType()) {
			case MOBILE_2G:
				network = "2g";
				break;
			case MOBILE_3G:
				network = "3g";
				break;
			case MOBILE_4G:
				network = "4g";
				break;
			case WIFI:
				network = "wifi";
				break;
			case ETHERNET:
				network = "ethernet";
				break;
			default:
				network = "wan";
				break;
			}

			queryStr.append("n=").append(network).append('&');
			queryStr.append("sc=").append(StorageDash.hasExternal() ? 1 : 0).append('&');
			queryStr.append("sd=").append("0").append('&');
			// If there is no window manager or display, the metrics stay zero, giving "p=0*0" and
			// "d=0.0".
			queryStr.append("p=").append(metrics.widthPixels).append('*').append(metrics.heightPixels).append('&');
			queryStr.append("f=").append(Build.MANUFACTURER).append("&");
			queryStr.append("d=").append(metrics.density).append("&");
			queryStr.append("pid=").append(Global.getContext().getPackageName()).append("&");
			queryStr.append("aid=").append(getAndroidId()).append("&");

			queryStr.append("rom=").append(getRomInfo()).append("&");
			queryStr.append("cc=").append(PerformanceUtil.getNumCores()).append("&");
			queryStr.append("cf=").append(PerformanceUtil.getCpuFrequence()).append("&");
			queryStr.append("mm=").append(PerformanceUtil.getTotalMemory()).append("&");
			mSimpleDeviceInfo = queryStr.toString();
			// The cached part ends with '&', so the runtime tail attaches directly after it.
			deviceInfo = mSimpleDeviceInfo + getRuntimeDeviceinfos() + "&";
			WnsTracer.autoTrace(4, TAG, "device=" + deviceInfo, null);
		} else {
			deviceInfo = mSimpleDeviceInfo + getRuntimeDeviceinfos() + "&";
		}

		return deviceInfo;
	}

	private String getRuntimeDeviceinfos() {
		// appState is 0 in the foreground and 1 in the background.
		return getExtraDeviceinfos() + "&appState=" + (WnsGlobal.isForeground() ? 0 : 1);
	}

	// 获取RomInfo信息
	private String getRomInfo() {
		String romInfo = PropertyUtils.get("ro.build.description", "", 1500L);
		return getRomVersion(romInfo);
	}

	private String getRomVersion(String str) {
		String result = "";
		if (StrUtils.isTextEmpty(str)) {
			return result;
		}

		// Splits on runs of whitespace and keeps tokens 1 and 2; for example, "a b c d" gives
		// "b,c", and fewer than three tokens give "".
		String[] temp = str.split("\\s+"); // \s+ matches one or more whitespace
		if (temp.length > 2) {
			result = temp[1] + "," + temp[2];
		}
		return result;
	}

	private String getExtraDeviceinfos() {
		// A non-empty stored string gets an '&', then each pair is added as key=value&; stored
		// "x=1" plus the pair y→2 gives "x=1&y=2&".
		String infosString = Option.getString(KEY_EXTRA_DEVICEINFOS, "");
		if (!TextUtils.isEmpty(infosString))
			infosString += "&";
		Iterator<Map.Entry<String, String>> it = extraKV.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			infosString += entry.getKey() + "=" + entry.getValue() + "&";
		}
		return infosString;
	}

	public void setExtraDeviceinfos(String infos) {

		// Only stores the string; because the tail is rebuilt on every call, it appears in the
		// next result.
		Option.putString(KEY_EXTRA_DEVICEINFOS, infos).commit();
	}

	public void onNetworkStateChanged(NetworkState lastState, NetworkState newState) {

		// Forces a full rebuild; the returned string is not used here.
		getSimpleDeviceInfos(true);
	}

	/**
	 * 获取android id
	 */
	public String getAndroidId() {
		String android_id = "";
		try {
			// Any throwable leaves the empty string as the result.
			android_id = Settings.System.getString(Global.getContext().getContentResolver(),
					Settings.System.ANDROID_ID);

		} catch (Throwable tr) {

		}
		return android_id;
	}

	/**
	 * A repeated key replaces its earlier value; the change shows up in the next call's runtime
	 * tail.
	 */
	public synchronized void setExtraDeviceinfosMemKV(String key, String value) {
		extraKV.put(key, value);
	}

	/**
	 * The cached fixed part of the device string, ending with '&'; it stays null until the first
	 * build with a context.
	 */
	private String mSimpleDeviceInfo;
}
