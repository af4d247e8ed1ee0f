/*
 * Keeps named time windows (id, start, end, wifi-only flag) in a concurrent map, stored through
 * Option as a hex string of the serialized map. The singleton loads that string when it is built.
 * Each change made by setTimer, removeTimer, removeTimerByPrefix or the expiry branch of
 * triggerTimer calls save(), which writes the map, or removes the key once the map is empty.
 * triggerTimer tells a listener about every window that contains the current time, and reports and
 * drops the windows that have already ended. An id ending in '*' acts as a prefix for removal and
 * lookup.
 */
package com.tencent.wns.timer;

import android.text.TextUtils;

import com.tencent.base.data.Convert;
import com.tencent.base.util.DataUtils;
import com.tencent.wns.data.Option;
import com.tencent.wns.debug.WnsLog;

import java.io.IOException;
import java.io.OptionalDataException;
import java.util.concurrent.ConcurrentHashMap;

public class WnsTimerCenter {

	public static final String WNS_TIMER_CENTER = "WnsTimerCenter";

	public static final String TAG = "WnsTimerCenter";

	/**
	 * Created eagerly when the class loads, so the stored timers are read from Option at that
	 * moment.
	 */
	private static WnsTimerCenter instance = new WnsTimerCenter();

	public static WnsTimerCenter getInstance() {

		return instance;
	}

	/**
	 * Being a ConcurrentHashMap, it lets triggerTimer and removeTimerByPrefix remove entries while
	 * iterating without a ConcurrentModificationException.
	 */
	private ConcurrentHashMap<String, WnsTimer> timers;

	private WnsTimerCenter() {

		timers = new ConcurrentHashMap<String, WnsTimer>();

		init();
	}

	private void init() {

		String str = Option.getString(WNS_TIMER_CENTER, "");

		if (!TextUtils.isEmpty(str)) {

			fromStr(str);
		}

	}

	private void save() {

		String str = formatStr();

		if (!TextUtils.isEmpty(str)) {

			Option.putString(WNS_TIMER_CENTER, str).commit();
		}

		else {

			// Reached when formatStr returns null, either because the map is empty or because
			// serialization threw; the stored key is then removed.
			Option.remove(WNS_TIMER_CENTER).commit();
		}
	}

	/**
	 * 将定时序列化为十六进制字符串
	 * */
	private String formatStr() {

		String string = null;

		if (!timers.isEmpty()) {

			try {

				byte[] bytes = DataUtils.toBytes(timers);

				if (bytes != null) {

					string = Convert.bytesToHexStr(bytes);
				}

			} catch (IOException e) {

				WnsLog.e(TAG, "", e);
			}

		}

		return string;
	}

	/**
	 * 从十六进制字符串恢复定时
	 * */
	private void fromStr(String str) {

		try {

			byte[] bytes = Convert.hexStrToBytes(str);

			if (bytes != null) {

				@SuppressWarnings("unchecked")
				ConcurrentHashMap<String, WnsTimer> object = (ConcurrentHashMap<String, WnsTimer>) DataUtils
						.fromBytes(bytes);

				// A null or empty decoded map keeps the fresh empty map; any exception below is
				// logged and also keeps it.
				if (object != null && object.size() > 0) {

					timers = object;
				}

			}

		} catch (OptionalDataException e) {

			WnsLog.e(TAG, "", e);

		} catch (ClassNotFoundException e) {

			WnsLog.e(TAG, "", e);

		} catch (IOException e) {

			WnsLog.e(TAG, "", e);
		}

	}

	/**
	 * 设置一个定时，返回0表示没有问题
	 */
	public synchronized int setTimer(String id, long start, long end,
			boolean wifiOnly) {

		// 参数非法
		if (TextUtils.isEmpty(id) || start >= end
				|| end <= System.currentTimeMillis()) {

			return -1;
		}

		// 构造一个Timer
		WnsTimer timer = new WnsTimer(id, start, end, wifiOnly);
		// Rejects, for example, start 100 with end 100. A new timer replaces any existing one with
		// the same id.
		timers.put(id, timer);

		save();

		return 0;
	}

	/**
	 * 删除一个定时， 0--删除成功或id为空 -1--删除失败（不存在对应的定时）；以*结尾时返回按前缀删除的个数
	 */
	public synchronized int removeTimer(String id) {

		// id为空
		if (TextUtils.isEmpty(id)) {

			return 0;
		}

		// 以*结尾-==>前缀
		if (id.endsWith("*")) {

			// "abc*" becomes the prefix "abc"; a bare "*" gives an empty prefix, which
			// removeTimerByPrefix rejects with 0.
			return removeTimerByPrefix(id.substring(0, id.length() - 1));
		}

		// 删除全匹配
		WnsTimer remove = timers.remove(id);

		if (remove != null) {

			save();
		}

		return remove == null ? -1 : 0;
	}

	/** 时间监听者 */
	public interface TimerListener {

		public void onTime(String timerId, boolean outOfDate, boolean wifiOnly);
	}

	/**
	 * 触发定时的check
	 * 
	 * @param lis 时间监听者
	 * @return 返回命中了几个定时
	 * */
	public synchronized int triggerTimer(TimerListener lis) {

		if (lis == null) {

			return -1;
		}

		int count = 0;
		long current = System.currentTimeMillis();
		boolean save = false;

		// The window is inclusive at both ends; timers whose start lies ahead are neither fired
		// nor counted.
		for (WnsTimer timer : timers.values()) {

			// 触发
			if (current >= timer.start && current <= timer.end) {

				lis.onTime(timer.id, false, timer.wifiOnly);
				count++;
			}

			/**
			 * 已过期->删除，并以过期状态回调
			 * */
			else if (current > timer.end) {
				// The timer is removed before the listener hears it has expired, and it still adds
				// to the returned count.
				timers.remove(timer.id);
				save = true;

				lis.onTime(timer.id, true, timer.wifiOnly);
				count++;
			}
		}

		// All expiries in one pass are saved with a single write.
		if (save) {
			save();
		}
		return count;
	}

	/**
	 * 检查当前是否存在timer
	 * */
	public synchronized boolean checkTimer(String id) {

		// A bare "*" becomes the prefix "", which every key starts with, so it returns true
		// whenever any timer exists.
		return TextUtils.isEmpty(id) ? false
				: (id.endsWith("*") ? checkTimerByPrefix(id.substring(0,
						id.length() - 1)) : checkTimerById(id));
	}

	/**
	 * 通过前缀确定是否存在timer
	 * */
	private boolean checkTimerByPrefix(String prefix) {

		boolean result = false;

		for (String str : timers.keySet()) {

			if (str.startsWith(prefix)) {

				result = true;
				break;
			}

		}

		return result;
	}

	/**
	 * 通过id确定是否存在timer
	 * */
	private boolean checkTimerById(String id) {

		return timers.containsKey(id);

	}

	/** 根据前缀删除定时 */
	public synchronized int removeTimerByPrefix(String prefix) {

		// 参数非法
		if (TextUtils.isEmpty(prefix)) {

			return 0;
		}

		int count = 0;

		for (String key : timers.keySet()) {

			// Counts only keys that this call actually removed, and saves once afterwards if any
			// were removed.
			if (key.startsWith(prefix) && timers.remove(key) != null) {

				count++;
			}
		}

		if (count > 0) {

			save();
		}

		return count;
	}

}
