package com.tencent.wns.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ServerProfileTest {

	/**
	 * The remembered copy (type 3, maybe with a proxy) must match the list entry it came from, or
	 * MutiServerManager would try the same server twice; another protocol is another server.
	 */
	@Test
	public void savedCopyMatchesListEntryOfSameProtocol() {
		ServerProfile entry = new ServerProfile("127.0.0.1", 8080, 1, 4);
		// Same ip and port, but with a proxy and type 3; equality must ignore both.
		ServerProfile saved = new ServerProfile("127.0.0.1", 8080, "127.0.0.1", 80, 1, 3);

		assertEquals(entry, saved);
		// Equal profiles must hash alike, or a set or map would keep both.
		assertEquals(entry.hashCode(), saved.hashCode());
		// Only the protocol differs, 2 against 1.
		assertNotEquals(entry, new ServerProfile("127.0.0.1", 8080, 2, 4));
	}
}
