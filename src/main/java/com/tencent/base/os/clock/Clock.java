package com.tencent.base.os.clock;

/**
 * Common type of the clocks handed to an OnClockListener.
 */
public abstract class Clock {
}
