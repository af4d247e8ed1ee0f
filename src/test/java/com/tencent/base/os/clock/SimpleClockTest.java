package com.tencent.base.os.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SimpleClockTest {

	/**
	 * set(interval, delay, l): the second argument is the delay (safe mode's start window relies
	 * on it); the clock repeats every interval while the listener returns true; cancel stops it.
	 */
	@Test
	public void firesAfterDelayThenRepeatsUntilCancelled() {
		final AtomicInteger calls = new AtomicInteger();
		SimpleClock clock = SimpleClock.set(500, 1000, new OnClockListener() {
			public boolean onClockArrived(Clock sender) {
				calls.incrementAndGet();
				return true;
			}
		});
		// 999 ms is just short of the 1000 ms delay, and the next 1 ms fires it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(0, calls.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, calls.get());
		// Another 1000 ms at a 500 ms interval adds two calls: 1 + 2 = 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(3, calls.get());

		SimpleClock.cancel(clock);
		// After cancel, 5000 ms (ten intervals) adds no call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(3, calls.get());
	}
}
