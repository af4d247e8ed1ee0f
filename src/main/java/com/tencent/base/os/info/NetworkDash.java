/*
 * Answers questions about the active network, and each one goes through getCurrState. That method
 * reads ConnectivityManager, swaps the reading into the shared lastState and notifies listeners
 * when the reading has changed. The type, Wi-Fi, mobile, WAP, APN and provider queries all re-read
 * the state instead of caching it, so each call queries a system service and may itself fire
 * listeners. The SIM operator, subscriber id and signal level queries go straight to
 * TelephonyManager and turn failures into NONE, null or -1.
 */
package com.tencent.base.os.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tencent.base.Global;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The active network, read from ConnectivityManager on every query. When a reading differs from
 * the last one, the listeners get (last, new). A CONNECTIVITY_ACTION receiver, registered on the
 * first query made with a context, re-reads the state on each change.
 */
public class NetworkDash {

	/**
	 * Copy-on-write, so a listener can be added while getCurrState iterates, and each notification
	 * pass sees a fixed snapshot. Duplicates are not filtered: a listener added twice is called
	 * twice.
	 */
	private static final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<NetworkStateListener>();

	/**
	 * Null until the first reading, so the first getCurrState never notifies because there is
	 * nothing to compare with. Guarded by the class lock.
	 */
	private static NetworkState lastState = null;

	/**
	 * The context the receiver was last registered with. The synchronized registerReceiver guards
	 * it with the class lock.
	 */
	private static Context receiverContext = null;

	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent itself is ignored; the listener calls come from re-reading through
			// getCurrState.
			getCurrState();
		}
	};

	public static void addListener(NetworkStateListener l) {
		// Null is ignored, and nothing in this class removes a listener once added.
		if (l != null) {
			listeners.add(l);
		}
	}

	public static NetworkState getCurrState() {
		Context context = Global.getContext();
		// Cheap after the first success, since registerReceiver returns at once for the same
		// context.
		registerReceiver(context);
		NetworkState now = read(context);
		NetworkState last;
		// The stored state is updated before the listeners run, since they query back.
		synchronized (NetworkDash.class) {
			last = lastState;
			lastState = now;
		}
		// Listeners run on the caller's thread, outside the lock. For example, a change from
		// (true, WIFI, "none") to (false, NONE, "none") calls each listener once with that pair.
		if (last != null && !last.equals(now)) {
			for (NetworkStateListener l : listeners) {
				l.onNetworkStateChanged(last, now);
			}
		}
		return now;
	}

	public static NetworkType getType() {
		return getCurrState().getType();
	}

	public static boolean isAvailable() {
		return getCurrState().isAvailable();
	}

	public static boolean isWifi() {
		return getType() == NetworkType.WIFI;
	}

	public static boolean isEthernet() {
		return getType() == NetworkType.ETHERNET;
	}

	public static boolean isMobile() {
		return isMobile(getType());
	}

	public static boolean isWap() {
		AccessPoint ap = getAccessPoint();
		// Only the four WAP access points count. Any other APN, including NEVER_HEARD, and any
		// non-mobile network give false.
		return ap == AccessPoint.CMWAP || ap == AccessPoint.UNIWAP || ap == AccessPoint._3GWAP
				|| ap == AccessPoint.CTWAP;
	}

	/**
	 * On mobile the lower-case APN ("N/A" when unknown), otherwise "none".
	 */
	public static String getApnName() {
		return getCurrState().getApnName();
	}

	public static String getApnNameOrWifiOrEthernet() {
		NetworkState state = getCurrState();
		// Wi-Fi gives "wifi" and a mobile network its APN, such as "cmnet". No connection or
		// OTHERS gives "none", as stored by read.
		switch (state.getType()) {
		case WIFI:
			return "wifi";
		case ETHERNET:
			return "ethernet";
		default:
			return state.getApnName();
		}
	}

	public static AccessPoint getAccessPoint() {
		NetworkState state = getCurrState();
		// An unlisted APN name maps to NEVER_HEARD through forName, whose provider is NONE.
		return isMobile(state.getType()) ? AccessPoint.forName(state.getApnName()) : AccessPoint.NONE;
	}

	public static ServiceProvider getProvider() {
		return getProvider(false);
	}

	/**
	 * fromSim false: from the APN; true: from the SIM's MCC+MNC.
	 */
	public static ServiceProvider getProvider(boolean fromSim) {
		if (!fromSim) {
			// This path goes through the APN, so it gives NONE whenever the device is not on a
			// mobile network.
			return getAccessPoint().getProvider();
		}
		String op = null;
		try {
			// Any exception from the lookup, including a null service, falls back to NONE.
			op = telephony().getSimOperator();
		} catch (Exception e) {
			op = null;
		}
		if (op == null) {
			return ServiceProvider.NONE;
		}
		// The operator string is matched exactly against fixed lists, so an empty string or any
		// other code gives NONE.
		if (op.equals("46000") || op.equals("46002") || op.equals("46004") || op.equals("46007")
				|| op.equals("46008")) {
			return ServiceProvider.CHINA_MOBILE;
		}
		if (op.equals("46001") || op.equals("46006") || op.equals("46009")) {
			return ServiceProvider.CHINA_UNICOM;
		}
		if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
			return ServiceProvider.CHINA_TELECOM;
		}
		return ServiceProvider.NONE;
	}

	public static String getIMSI() {
		try {
			// Null both when the system returns none and when the call throws.
			return telephony().getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	public static int getCellLevel() {
		try {
			SignalStrength s = telephony().getSignalStrength();
			return s == null ? -1 : s.getLevel();
		} catch (Throwable e) {
			return -1;
		}
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) Global.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static boolean isMobile(NetworkType type) {
		// Only the three mobile generations count; OTHERS, WIFI, ETHERNET and NONE do not.
		return type == NetworkType.MOBILE_2G || type == NetworkType.MOBILE_3G || type == NetworkType.MOBILE_4G;
	}

	private static synchronized void registerReceiver(Context context) {
		// Skips a null context and a context already registered. A different context is registered
		// anew and replaces the stored one.
		if (context == null || context == receiverContext) {
			return;
		}
		try {
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			// Stored only after registration succeeds, so a failed attempt is retried on the next
			// query.
			receiverContext = context;
		} catch (Exception e) {
			// queries still read the state, only change events are missed
		}
	}

	@SuppressWarnings("deprecation")
	private static NetworkState read(Context context) {
		NetworkInfo info = null;
		// With no context, no service or an exception, the reading is the same unavailable state
		// as an unconnected network.
		if (context != null) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				info = (cm == null) ? null : cm.getActiveNetworkInfo();
			} catch (Exception e) {
				info = null;
			}
		}
		// A network that exists but is not connected counts as unavailable, with type NONE.
		if (info == null || !info.isConnected()) {
			return new NetworkState(false, NetworkType.NONE, AccessPoint.NONE.getName());
		}
		NetworkType type = typeOf(info);
		String apn = AccessPoint.NONE.getName();
		if (isMobile(type)) {
			String extra = info.getExtraInfo();
			// Lower-cased with a fixed locale so forName matches whatever the device language is;
			// e.g. "CMWAP" becomes "cmwap".
			apn = (extra == null) ? AccessPoint.NEVER_HEARD.getName() : extra.toLowerCase(Locale.US);
		}
		return new NetworkState(true, type, apn);
	}

	@SuppressWarnings("deprecation")
	private static NetworkType typeOf(NetworkInfo info) {
		// Two steps: the transport type picks Wi-Fi, Ethernet or mobile, and for mobile only, the
		// subtype then picks the generation.
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return NetworkType.WIFI;
		case ConnectivityManager.TYPE_ETHERNET:
			return NetworkType.ETHERNET;
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			// break leads on to the subtype switch below.
			break;
		default:
			return NetworkType.OTHERS;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return NetworkType.MOBILE_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return NetworkType.MOBILE_3G;
		default:
			// Any subtype not listed as 2G or 3G, including LTE and UNKNOWN, is reported as 4G.
			return NetworkType.MOBILE_4G;
		}
	}
}
