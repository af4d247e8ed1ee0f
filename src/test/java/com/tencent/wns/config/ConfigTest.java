/*
 * Checks how config data reaches the service's stores. A raw reply handed to ConfigManager must
 * notify its observers and leave both saved config files loadable. A parsed section map handed to
 * Settings must apply each section it contains. A server address must survive a round trip through
 * IpInfoManager's wire form.
 */
package com.tencent.wns.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.client.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

/**
 * Config replies as the service takes them: saved for the next start, applied to the settings and
 * server lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void configWithoutCookiesIsSavedWhole() throws Exception {
		// A one-entry UniAttribute body; its encoded bytes are what onConfigUpdate receives under
		// the WNS_SETTINGS key.
		UniAttribute body = new UniAttribute();
		body.setEncodeName("UTF-8");
		body.put("Unused", "1");
		final ConfigManager manager = ConfigManager.getInstance();
		// The latch makes the test wait for the observer call rather than assume the update
		// finishes before onConfigUpdate returns; waitFor gives false if the call never comes.
		final CountDownLatch updated = new CountDownLatch(1);
		Observer observer = new Observer() {
			public void update(Observable o, Object data) {
				updated.countDown();
			}
		};
		manager.addObserver(observer);
		manager.onConfigUpdate(null, 0, Collections.singletonMap(Settings.WNS_SETTINGS, body.encode()));
		assertTrue(TestHost.waitFor(updated));
		// The manager comes from getInstance and is shared, so the observer is removed to keep it
		// from counting later updates.
		manager.deleteObserver(observer);
		assertNotNull(manager.loadConfig(manager.configWnsPath, manager.context));
		assertNotNull(manager.loadConfig(manager.configBusiPath, manager.context));
	}

	@Test
	public void traceLogWithoutLevelLeavesTheLaterSections() {
		Settings settings = new Settings();
		Map<String, Map<String, Object>> config = new HashMap<String, Map<String, Object>>();
		// TRACE_LOG holds ENABLE_LOG but no level entry; the assertion below passes only if that
		// section does not stop LOGIN_STATE from being applied.
		config.put(Settings.TRACE_LOG, Collections.<String, Object>singletonMap(Settings.ENABLE_LOG, "1"));
		config.put(Settings.LOGIN_STATE, Collections.<String, Object>singletonMap(Settings.STATE_EXPIRE_TIME_QQ, "60"));
		settings.onConfigUpdate(config);
		// The configured "60" is read back as 60000, scaled by 1000 on the way in.
		assertEquals(60000, settings.getLong(Settings.STATE_EXPIRE_TIME_QQ, 0));
	}

	@Test
	public void serverAddressKeepsItsOperatorOnTheWire() {
		// Operator 2 is set so the check can see it survive the round trip.
		IpInfo info = new IpInfo(new byte[] { 10, 0, 0, 1 }, 8080, IpInfoManager.OPTIMUM_IP, 2);
		IpInfo back = IpInfoManager.toIpInfo(IpInfoManager.toWnsIpInfo(info), info.type);
		assertEquals(2, back.operator);
		assertEquals("10.0.0.1", back.ip);
	}
}
