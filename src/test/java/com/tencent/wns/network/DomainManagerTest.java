package com.tencent.wns.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tencent.wns.access.AccessCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DomainManagerTest {

	/**
	 * A lookup while a live thread resolves another domain waits for its own domain. Holding the
	 * collector's lock keeps the first thread alive in its report after its lookup, as a slow
	 * report would.
	 */
	@Test
	public void lookupGetsItsOwnDomain() throws Exception {
		DomainManager dm = DomainManager.Instance();
		// The lock is taken before the first lookup, so that lookup's thread is still alive,
		// blocked in its report, when the second lookup starts.
		synchronized (AccessCollector.class) {
			assertEquals("127.0.0.1", dm.getDomainIP("127.0.0.1"));
			assertNotNull(dm.getDomainIP("localhost"));
		}
		// The threads report once the lock is free; their records are dropped so that later tests
		// find the collector as it was.
		for (Thread t : (Thread[]) field(DomainManager.class, "mDomainThreads").get(dm)) {
			if (t != null) {
				// Join before clearing: a thread still reporting would add its record after the
				// clear.
				t.join();
			}
		}
		List<?> pending = (List<?>) field(AccessCollector.class, "pending").get(AccessCollector.getInstance());
		synchronized (pending) {
			pending.clear();
		}
	}

	/**
	 * Private fields are read by name, so renaming one fails this test with NoSuchFieldException.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
