package com.tencent.wns.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Settings;
import com.tencent.wns.data.CustomizeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

	/** A reset after a reconnect hands out the same servers as the first reset, no stale copies. */
	@Test
	public void freeFlowResetStartsAFreshList() {
		CustomizeServer cs = new CustomizeServer();
		cs.setAccAddress("free.example");
		FreeFlow2ServerManager mgr = new FreeFlow2ServerManager(cs);
		List<ServerProfile> first = handedOut(mgr);
		// The first reset and every getNext batch together come to 4 servers.
		assertEquals(4, first.size());
		// A second pass must equal the first; leftovers from the first pass would make it longer
		// or reorder it.
		assertEquals(first, handedOut(mgr));
	}

	/** The first connect on a network with no record is saved as fresh: no reset is due yet. */
	@Test
	public void savedServerNeedsNoReset() {
		IServerManager mgr = MutiServerManager.Instance();
		// Starting from a reset keeps an earlier test's record from counting as this network's.
		mgr.reset(true);
		assertTrue(mgr.save(new ServerProfile("127.0.0.1", 80, 1, 4)));
		assertFalse(mgr.isNeedReset());
	}

	/**
	 * One port and the backup the same as the optimal server give a single tcp server, fewer than
	 * the two parallel connections: reset hands out what there is.
	 */
	@Test
	public void resetStopsAtTheEndOfAShortList() {
		setting("accPort", "80");
		try {
			ServerProfile[] servers = MutiServerManager.Instance().reset(true);
			assertEquals(new ServerProfile("access.example", 80, 1, 4), servers[0]);
			// The second of the two parallel slots stays null rather than repeating the first
			// server.
			assertNull(servers[1]);
		} finally {
			// Restores all four ports for later tests, even when an assertion fails.
			setting("accPort", "80,443,8080,14000");
		}
	}

	private static List<ServerProfile> handedOut(IServerManager mgr) {
		// Copied into an ArrayList: Arrays.asList is fixed-size, and addAll on it would throw.
		List<ServerProfile> all = new ArrayList<ServerProfile>(Arrays.asList(mgr.reset(false)));
		ServerProfile[] next;
		// The first server handed out is passed each time; null ends the list.
		while ((next = mgr.getNext(all.get(0), 0)) != null) {
			all.addAll(Arrays.asList(next));
		}
		return all;
	}

	/** A WNSSettting value, as a config reply sets it. */
	private static void setting(String key, String value) {
		Map<String, Object> body = Collections.<String, Object>singletonMap(key, value);
		ConfigManager.getInstance().getSetting().onConfigUpdate(
				Collections.<String, Map<String, Object>>singletonMap(Settings.WNS_SETTINGS, body));
	}
}
