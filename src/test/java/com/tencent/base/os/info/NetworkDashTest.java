/*
 * Drives NetworkDash through Robolectric's shadow ConnectivityManager. The test starts on an LTE
 * mobile network whose extra info is CMWAP, which must read as mobile, WAP, MOBILE_4G, the CMWAP
 * access point and China Mobile. The active network is then switched to Wi-Fi and a connectivity
 * broadcast is sent. A listener must hear exactly one change, MOBILE_4G to WIFI, and the values
 * derived from the network must follow.
 */
package com.tencent.base.os.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkDashTest {

	@Test
	public void readsMobileWapThenReportsSwitchToWifi() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The LTE subtype is the input behind the MOBILE_4G expectation.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		// The extra info is the only APN input here, so it alone drives the WAP, access point and
		// provider checks.
		shadowOf(mobile).setExtraInfo("CMWAP");
		shadowOf(cm).setActiveNetworkInfo(mobile);

		assertTrue(NetworkDash.isMobile());
		assertTrue(NetworkDash.isWap());
		assertEquals(NetworkType.MOBILE_4G, NetworkDash.getType());
		assertEquals(AccessPoint.CMWAP, NetworkDash.getAccessPoint());
		assertEquals(ServiceProvider.CHINA_MOBILE, NetworkDash.getProvider());

		final List<String> changes = new ArrayList<String>();
		// The listener is added after the first reads, so only the switch below can be recorded.
		NetworkDash.addListener(new NetworkStateListener() {
			public void onNetworkStateChanged(NetworkState last, NetworkState now) {
				changes.add(last.getType() + "->" + now.getType());
			}
		});
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast is queued on the main looper; idling the looper delivers it before the
		// checks.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[MOBILE_4G->WIFI]", changes.toString());
		assertFalse(NetworkDash.isWap());
		assertEquals("wifi", NetworkDash.getApnNameOrWifiOrEthernet());
		// Wi-Fi has no carrier here, so the provider falls back to NONE.
		assertEquals(ServiceProvider.NONE, NetworkDash.getProvider());
	}
}
