package com.tencent.wns.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.tencent.wns.client.TestHost;
import com.tencent.wns.data.Const;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WnsSuicideTest {
	private TestHost host;

	@After
	public void tearDown() {
		// These settings are static, so they go back to the defaults for the next test.
		WnsSuicide.setEnabled(Const.Extra.DefSuicideEnabled);
		WnsSuicide.setTimespan(Const.Extra.DefSuicideTimespan);
		WnsGlobal.setBackground(false);
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * The clock WnsMain starts checks every 30 s. In power saving past the time span it tells the app
	 * (event 4 with the service pid), which then ends the service (stopService with kill, as
	 * WnsObserver.onSuicideTime asks of it); with suicide disabled the checks pass silently.
	 */
	@Test
	public void idleServiceTellsAppToEndItUnlessDisabled() throws Exception {
		host = new TestHost(null);
		// Suicide starts disabled so that the power-save wait below cannot trigger it early.
		host.client.setSuicideEnabled(false);
		host.client.setSuicideTimespan(1000);
		host.client.setBackgroundMode(true);
		assertTrue(TestHost.waitFor(() -> WnsGlobal.getRuntimeState() == WnsGlobal.RuntimeState.Background));
		// One background time span plus 60000 ms of slack is enough to reach power saving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Const.Extra.DefBackgroundTimespan + 60000));
		assertTrue(WnsGlobal.isPowerSave());
		assertFalse(WnsSuicide.isSuicideTime());

		host.client.setSuicideEnabled(true);
		assertTrue(TestHost.waitFor(WnsSuicide::isSuicideTime));
		// One 30 s tick of the clock; the check on that tick sends the event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Message told = host.awaitEvent(Const.Event.SUICIDE_TIME);
		assertEquals(host.client.getServicePid(), told.arg1);
		// Exactly one event, not one per check.
		assertEquals(1, host.events.stream().filter(m -> m.what == Const.Event.SUICIDE_TIME).count());
		// The second argument asks for the kill; the pid the event carried is the one that must
		// die.
		host.client.stopService(false, true);
		assertTrue(ShadowProcess.wasKilled(told.arg1));
	}
}
