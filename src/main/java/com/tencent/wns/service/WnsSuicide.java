/*
 * Periodically checks whether the process should end itself. A SimpleClock fires every 30 s, and
 * when isSuicideTime holds it sends a SUICIDE_TIME event carrying its own pid. If that event
 * cannot be delivered, it calls System.exit directly. The enabled flag and the timespan are static
 * and changed through the setters.
 */
package com.tencent.wns.service;

import com.tencent.base.os.clock.Clock;
import com.tencent.base.os.clock.OnClockListener;
import com.tencent.base.os.clock.SimpleClock;
import com.tencent.wns.data.Const;

public class WnsSuicide {
	private static final long INTERVAL_CHECK_SUICIDE = 30000;

	// 是否启用手动自杀
	private static boolean SUICIDE_ENABLED = true;

	// 自杀的时间间隔（毫秒）
	private static long SUICIDE_TIMESPAN = Const.Extra.DefSuicideTimespan;

	// 定时钟，用来实现定时自杀
	private static SimpleClock SUICIDE_CLOCK = null;
	private static OnClockListener SUICIDE_CLOCK_LISTENER = new OnClockListener() {

		@Override
		public boolean onClockArrived(Clock sender) {
			if (isSuicideTime()) {

				boolean sent = WnsNotify.sendEvent(Const.Event.SUICIDE_TIME,
						android.os.Process.myPid());

				if (!sent) {
					System.exit(0);
				}
			}
			return true;
		}

	};

	public static final void setEnabled(boolean enabled) {
		SUICIDE_ENABLED = enabled;
	}

	/**
	 * (Re)starts the check every INTERVAL_CHECK_SUICIDE ms; WnsMain calls it when it is created.
	 */
	public static synchronized void start() {
		// The previous clock is cancelled before the new one is set, so repeated calls leave a
		// single clock running.
		SimpleClock.cancel(SUICIDE_CLOCK);
		SUICIDE_CLOCK = SimpleClock.set(INTERVAL_CHECK_SUICIDE, INTERVAL_CHECK_SUICIDE, SUICIDE_CLOCK_LISTENER);
	}

	public static final void setTimespan(long timespan) {
		SUICIDE_TIMESPAN = timespan;
	}

	public static boolean isSuicideTime() {
		boolean suicide = false;

		// All three conditions must hold: enabled, up longer than SUICIDE_TIMESPAN, and
		// isPowerSave() true.
		suicide = SUICIDE_ENABLED
				&& WnsGlobal.startupTimespan() > SUICIDE_TIMESPAN
				&& WnsGlobal.isPowerSave();

		return suicide;
	}
}
