package com.tencent.wns.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.base.Global;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Settings;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.timer.WnsTimerCenter;

/**
 * The service's periodic tick: an AlarmManager broadcast that wakes the device, sends every
 * account's heartbeat and fires the app's timers. The interval is the configured heartbeat time,
 * or the longer idle one while power saving.
 */
public class WnsAlarm {
	private static final String TAG = "WnsAlarm";

	/**
	 * Heartbeat source byte of a periodic tick.
	 */
	private static final byte HEARTBEAT_SOURCE_ALARM = 3;

	private static BroadcastReceiver receiver = null;

	private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && Const.Service.ActionName.equals(intent.getAction())) {
				onTick();
			}
		}
	};

	/**
	 * Registers the tick receiver in this (the service) process and schedules the first tick.
	 */
	static synchronized void start() {
		Context context = Global.getContext();
		if (context == null) {
			WnsLog.e(TAG, "start without context");
			return;
		}
		// The receiver field marks registration. A second start() registers nothing but still
		// reschedules.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter(Const.Service.ActionName);
			// From SDK 33 a receiver for a non-system broadcast has to state whether it is
			// exported. Not exported, so other apps cannot send this tick.
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(RECEIVER, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(RECEIVER, filter);
			}
			receiver = RECEIVER;
		}
		schedule();
	}

	/**
	 * Cancels the alarm. Works from the app process as well: both processes build the same
	 * PendingIntent.
	 */
	public static synchronized void stop() {
		Context context = Global.getContext();
		if (context == null) {
			return;
		}
		try {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				am.cancel(pi(context));
			}
		} catch (Exception e) {
			WnsLog.e(TAG, "cancel alarm failed", e);
		}
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				WnsLog.e(TAG, "unregister failed", e);
			}
			receiver = null;
		}
	}

	private static PendingIntent pi(Context context) {
		Intent intent = new Intent(Const.Service.ActionName);
		intent.setPackage(context.getPackageName());
		// Same action, package, request code 0 and flags each time, so this matches the
		// PendingIntent already scheduled. A new set() replaces the pending alarm instead of
		// adding one, and cancel() finds it.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	private static void schedule() {
		Context context = Global.getContext();
		try {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am == null) {
				return;
			}
			long interval = WnsGlobal.isPowerSave()
					? ConfigManager.getInstance().getSetting().getLong(Settings.HEARTBEAT_TIME_IDLE,
							Const.Service.DefPowerSaveHeartBeatInterval)
					: ConfigManager.getInstance().getSetting().getLong(Settings.HEARTBEAT_TIME,
							Const.Service.DefHeartBeatInterval);
			// A one-shot alarm, not a repeating one: each tick schedules the next, so a changed
			// interval or power-save state applies from the next tick. Elapsed time ignores
			// wall-clock changes, and WAKEUP fires even while the device sleeps.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pi(context));
			WnsLog.i(TAG, "next tick in " + interval + "ms");
		} catch (Exception e) {
			WnsLog.e(TAG, "schedule failed", e);
		}
	}

	private static void onTick() {
		WnsLog.i(TAG, "tick");
		for (AbstractBizServant s : WnsBinder.Instance.servants()) {
			s.heartbeat(HEARTBEAT_SOURCE_ALARM);
		}
		WnsTimerCenter.getInstance().triggerTimer(new WnsTimerCenter.TimerListener() {
			@Override
			public void onTime(String timerId, boolean outOfDate, boolean wifiOnly) {
				// A wifi-only timer that comes due off Wi-Fi sends nothing on this tick.
				if (!wifiOnly || NetworkDash.isWifi()) {
					WnsNotify.sendTimer(timerId, outOfDate);
				}
			}
		});
		// Apart from start(), this is the only place the next tick is set.
		schedule();
	}
}
