package com.tencent.base.os.clock;

import android.os.Handler;
import android.os.Looper;

/**
 * A timer on the main thread: the first call comes after delay ms, then every interval ms for as
 * long as the listener returns true (interval 0: once).
 */
public class SimpleClock extends Clock implements Runnable {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final long interval;

	private final OnClockListener listener;

	private volatile boolean cancelled = false;

	private SimpleClock(long interval, OnClockListener listener) {
		this.interval = interval;
		this.listener = listener;
	}

	public static SimpleClock set(long interval, long delay, OnClockListener listener) {
		SimpleClock clock = new SimpleClock(interval, listener);
		// A negative delay becomes 0. The clock is its own Runnable, so removeCallbacks in cancel
		// finds exactly this post.
		clock.handler.postDelayed(clock, Math.max(0, delay));
		return clock;
	}

	public static void cancel(SimpleClock clock) {
		if (clock != null) {
			clock.cancelled = true;
			clock.handler.removeCallbacks(clock);
		}
	}

	@Override
	public void run() {
		if (cancelled) {
			return;
		}
		boolean again = listener.onClockArrived(this);
		// cancelled is checked again because the listener may cancel this clock during its own
		// call.
		if (again && interval > 0 && !cancelled) {
			handler.postDelayed(this, interval);
		}
	}
}
