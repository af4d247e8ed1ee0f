package com.tencent.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.tencent.wns.service.WnsProtect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SafeModeManagerClientTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private final SafeModeListener listener = new SafeModeListener() {
		public void notifyRestrict(int bit) {
			heard.add("restrict " + bit);
		}

		public void reportToMM(String key, String value) {
			heard.add(key + "#" + value);
		}

		public void exit() {
			heard.add("exit");
		}
	};
	private Context before;

	@Before
	public void setUp() throws Exception {
		// What a device has: an Android id and a version name.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
		before = SafeModeManagerClient.getContext();
		SafeModeManagerClient.setContext(app);
		// The first instance enables safe mode. The second call starts over from storage, as a
		// restart would, and must keep the flag.
		newProcess().setEnable(true);
		newProcess();
	}

	@After
	public void tearDown() throws Exception {
		// Drops the singleton so the next test starts from stored state, and restores the context
		// that setUp replaced.
		instance().set(null, null);
		SafeModeManagerClient.setContext(before);
	}

	/**
	 * The third start of the service within the window enters safe mode (tag written, processes
	 * killed) and resets the count. The next start shows safe mode and what to clear; once the host
	 * has cleared it, a clean start keeps only the restriction, reports the repair to the listener
	 * after the configured start window, and clearForbidden lifts the restriction.
	 */
	@Test
	public void restartStormEntersSafeModeUntilCleared() throws Exception {
		Map<String, Object> cfg = new HashMap<String, Object>();
		// A 60 s window with at most 3 starts: the checks at t0, t0 + 1 s and t0 + 2 s all fall
		// inside it.
		cfg.put("RestartDurationThreShold", "60000");
		cfg.put("RestartMaxTimes", "3");
		// These items come back verbatim in the repair record, with a trailing bar: 1|103|.
		cfg.put("CrashClearItems", "1|103");
		cfg.put("StartDuration", "5");
		SafeModeManagerClient.getInstance().updateCfg(Collections.singletonMap("SafeModeSetting", cfg));
		long t0 = System.currentTimeMillis();
		WnsProtect.check(t0);
		WnsProtect.check(t0 + 1000);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		WnsProtect.check(t0 + 2000);
		// Only the third check inside the window kills the process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
		// The count was reset on entry, so a fourth check begins a new count and kills nothing.
		WnsProtect.check(t0 + 3000);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		SafeModeManagerClient next = newProcess();
		assertEquals(7, next.getDisplayBit());
		int bit = next.autoClearCache();
		// The expected bits are 1 | 16 | 4 = 21.
		assertEquals(1 | 16 | 4, bit);
		next.autoClearNotify(bit);

		SafeModeManagerClient clean = newProcess();
		assertEquals(-1, clean.getDisplayBit());
		// Once the host has cleared, only bit 4 (the restriction) remains.
		assertEquals(4, clean.autoClearCache());
		// The repair report is held back until the 5 s StartDuration has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Arrays.asList("wns.internal.safemode.repair#1|103|"), heard);
		assertTrue(clean.clearForbidden());
		assertFalse(clean.hasForbidden());
		// Lifting the restriction notifies bit 65536, which is 1 << 16.
		assertEquals("restrict 65536", heard.get(1));
	}

	/** A record with an empty value (the update report) still reaches the listener. */
	@Test
	public void updateReportReachesListener() throws Exception {
		SafeModeManagerClient.getInstance().updateNotify();
		SafeModeManagerClient.getInstance().beginStartCheck();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// The value is empty, so the record is the key followed by a bare '#'.
		assertEquals(Arrays.asList("wns.internal.safemode.reinstall#"), heard);
	}

	/** A new process: the instance is built again from what the last one stored. */
	private SafeModeManagerClient newProcess() throws Exception {
		// Dropping the static instance makes getInstance rebuild from the stored files, as a new
		// process would.
		instance().set(null, null);
		SafeModeManagerClient client = SafeModeManagerClient.getInstance();
		// Every new instance gets the same listener, so heard collects across all of them.
		client.addListener(listener);
		return client;
	}

	private static Field instance() throws Exception {
		// The singleton field is private, so it is reset by reflection.
		Field f = SafeModeManagerClient.class.getDeclaredField("instance");
		f.setAccessible(true);
		return f;
	}
}
