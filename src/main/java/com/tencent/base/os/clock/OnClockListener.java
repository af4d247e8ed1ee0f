package com.tencent.base.os.clock;

/**
 * SimpleClock calls this on the main thread; returning false ends the repeats.
 */
public interface OnClockListener {
	/**
	 * @return true to keep a repeating clock going, false to stop it
	 */
	boolean onClockArrived(Clock sender);
}
