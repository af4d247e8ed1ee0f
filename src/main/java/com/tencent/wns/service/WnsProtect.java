/*
 * Detects restart loops by keeping an ascending list of restart timestamps, serialized to a
 * private file. check loads the list, drops entries older than the configured window, and appends
 * the current time. It then either clears the file and triggers safe mode or saves the list back.
 * The window length and maximum count come from SafeModeManagerClient, and a duration of 0
 * disables the whole check. The load and save steps absorb I/O errors, so a broken file only
 * resets the count.
 */
package com.tencent.wns.service;

import android.content.Context;

import com.tencent.base.Global;
import com.tencent.safemode.SafeModeConst;
import com.tencent.safemode.SafeModeManagerClient;
import com.tencent.wns.debug.WnsLog;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.LinkedList;

public class WnsProtect {
	
	private static final String TAG = "WnsProtect";
	
	private static final String mFileName = "restartHistory";
	
	public static void check(long curTime) {
		
		long duration = SafeModeManagerClient.getInstance().getRestartDurationThreshold();
		long maxTimes = SafeModeManagerClient.getInstance().getRestartMaxTimes();
		if (duration == 0) {
			return;
		}
		
		LinkedList<Long> restartHistory = loadHistory();
		if (restartHistory == null) {
			restartHistory = new LinkedList<Long>();
		}
		if (restartHistory.size() == 0) {

			restartHistory.add(curTime);
			saveHistory(restartHistory);
		} else {

			// The ascending order that binarySearch relies on holds because a time earlier than
			// the last entry never gets appended.
			if (curTime < restartHistory.get(restartHistory.size() - 1)) {
				// 时间错乱 清空后返回
				clear();
				return;
			}
			// minDuration is the start of the window. Example: duration 60000, history
			// [100000,130000,170000], curTime 200000 gives 140000. binarySearch returns -3, so the
			// 2 oldest entries are removed, leaving [170000], and adding curTime gives size 2.
			long minDuration = curTime - duration;
			WnsLog.w(TAG, "restartTime = " + curTime
					+ ", restartDurationThreshold" + duration);
			if (minDuration > restartHistory.get(0)) {
				// Every entry is at or before the window start, so none of them counts.
				if (minDuration >= restartHistory.get(restartHistory.size() - 1)) {
					restartHistory.clear();
				} else {
					int index = Collections.binarySearch(restartHistory,
							minDuration);

					// On an exact match, the entry equal to the window start is kept; only the
					// entries before it are removed from the head.
					if (index >= 0) {
						for (int i = 0; i < index; ++i) {
							restartHistory.remove();
						}
					} else {
						for (int i = 0; i < -index - 1; ++i) {
							restartHistory.remove();
						}
					}
				}
			}

			restartHistory.add(curTime);
			// The count includes the current restart. With maxTimes 3, the third restart inside
			// the window triggers safe mode and resets the history.
			if (restartHistory.size() >= maxTimes) {
				clear();
				SafeModeManagerClient.getInstance().triggerSafeMode(
						7,
						SafeModeConst.SafeModeScene.START_CRASH_NATIVE);
			} else {
				saveHistory(restartHistory);
			}
		}
	}
	
	public static void clear() {
		saveHistory((new LinkedList<Long>()));
	}
	
	/**
	 * With no application context, nothing is written. Write errors are logged, and the stream is
	 * closed only if it was opened.
	 */
	private static void saveHistory(LinkedList<Long> history) {
		ObjectOutputStream oos = null;
		Context c = Global.getApplicationContext();
		if (c == null) {
			WnsLog.e(TAG, "saveHistory() Global.getApplicationContext() == null");
			return;
		}
		try {
			FileOutputStream fos = c.openFileOutput(mFileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(new BufferedOutputStream(fos));
			oos.writeObject(history);
		} catch (Exception e) {
			WnsLog.e(TAG, "writeObject Exception", e);
		} 
		if (oos != null) {
			try {
				oos.close();
			} catch (Exception e) {
				WnsLog.e(TAG, "closeObject Exception", e);
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private static LinkedList<Long> loadHistory() {
		LinkedList<Long> h = new LinkedList<Long>();
		Context c = Global.getApplicationContext();
		if (c == null) {
			WnsLog.e(TAG, "loadHistory() Global.getApplicationContext() == null");
			return h;
		}
		FileInputStream fis = null;
		try {
			fis = c.openFileInput(mFileName);
		} catch (FileNotFoundException e1) {
			WnsLog.e(TAG, "loadHistory() FileNotFoundException");
			return h;
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(fis);
			h = (LinkedList<Long>) ois.readObject();
			if (h == null) {
				h = new LinkedList<Long>();
			}
		} catch (Exception e) {
			WnsLog.e(TAG, "loadHistory() readObject Exception", e);
			c.deleteFile(mFileName);
		} 
		// The file stream is closed even when the object stream could not be opened on it.
		if (fis != null) {
			try {
				fis.close();
			} catch (Exception e) {
				WnsLog.e(TAG, "closeObject Exception", e);
			}
		}
		return h;
	}

}
