package com.tencent.wns.service;

import android.content.Context;
import android.os.PowerManager;

import com.tencent.wns.debug.WnsLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out partial wake locks by number. Each lock releases itself after its life, so a lock
 * that is never released does not keep the device awake.
 */
public class WakeLockManager {
	private static final String TAG = "WakeLockManager";
	private static WakeLockManager sInstance = null;

	private final Map<Integer, PowerManager.WakeLock> mLocks = new HashMap<Integer, PowerManager.WakeLock>();
	private int mSeq = 0;

	public static synchronized WakeLockManager getInstance() {
		if (sInstance == null) {
			sInstance = new WakeLockManager();
		}
		return sInstance;
	}

	private WakeLockManager() {
	}

	/**
	 * @return the lock number (0, 1, 2 ...) to give to release, or -1 when no lock was taken
	 */
	public synchronized int acquire(Context context, long lifeMs) {
		if (context == null) {
			return -1;
		}
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm == null) {
				return -1;
			}
			// The number is taken before the lock is built, so a failed newWakeLock or acquire
			// uses up a number that is never handed out.
			int seq = mSeq++;
			PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wns:" + seq);
			// Not reference counted, so the one release() call ends the lock at once, even though
			// the timed acquire also set its own release.
			lock.setReferenceCounted(false);
			lock.acquire(lifeMs);
			// The entry stays until release(), even after the lock's life has run out; release()
			// then finds it no longer held.
			mLocks.put(seq, lock);
			return seq;
		} catch (Exception e) {
			WnsLog.e(TAG, "acquire wake lock failed", e);
			return -1;
		}
	}

	/**
	 * -1 and unknown numbers do nothing.
	 */
	public synchronized void release(int seq) {
		if (seq < 0) {
			return;
		}
		PowerManager.WakeLock lock = mLocks.remove(seq);
		if (lock == null) {
			return;
		}
		try {
			if (lock.isHeld()) {
				lock.release();
			}
		} catch (Exception e) {
			WnsLog.e(TAG, "release wake lock failed", e);
		}
	}
}
