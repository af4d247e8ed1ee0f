package com.tencent.wns.data.push;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Push time of the latest push per key (uin joined with BusinessPush.WNS_SHARE); the heartbeat
 * sends it so the server does not push the same messages again.
 */
public class PushFilter {
	private static final PushFilter INSTANCE = new PushFilter();

	/**
	 * A concurrent map, because pushes are handled on pool threads while the heartbeat reads.
	 */
	private final ConcurrentHashMap<String, Long> pushTimes = new ConcurrentHashMap<String, Long>();

	public static PushFilter getInstance() {
		return INSTANCE;
	}

	/**
	 * 0 when nothing was pushed under the key.
	 */
	public long getPushTime(String key) {
		Long time = pushTimes.get(key);
		return time == null ? 0 : time;
	}

	public void setPushTime(String key, long time) {
		// Last write wins, so a push with an older ptime replaces a newer stored one.
		pushTimes.put(key, time);
	}
}
