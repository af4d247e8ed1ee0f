package com.tencent.wns.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide state of the service process: the app's Client, the pskey domains and the runtime
 * state (foreground, background, power saving) that the app reports.
 */
public class WnsGlobal {
	private static final String TAG = "WnsGlobal";

	/**
	 * The order matters: the ordinal is the run mode sent to the app with event 12.
	 */
	public enum RuntimeState {
		Foreground, Background, PowerSaving
	}

	public interface RuntimeStateListener {
		void onRuntimeStateListener(RuntimeState lastState, RuntimeState nowState);
	}

	/**
	 * Taken when this class loads in the service process; the suicide check measures from here.
	 */
	private static final long START = SystemClock.elapsedRealtime();

	/**
	 * Copy-on-write, so setState can loop over the listeners while other threads add new ones.
	 */
	private static final List<RuntimeStateListener> LISTENERS = new CopyOnWriteArrayList<RuntimeStateListener>();

	/**
	 * Volatile, so the getters read the state without the class lock.
	 */
	private static volatile RuntimeState state = RuntimeState.Foreground;

	private static volatile Client client = null;

	private static volatile ArrayList<String> domain = null;

	/**
	 * Made on first use by handler(). It runs on the main looper, so the power-saving countdown
	 * fires on the main thread.
	 */
	private static Handler mainHandler = null;

	/**
	 * Moves a background service into power saving once it has stayed in the background for the
	 * whole background timespan.
	 */
	private static final Runnable POWER_SAVING_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			// Takes the class lock so the check and the change cannot interleave with
			// setBackground. A countdown that fires after a switch to foreground finds the state
			// changed and does nothing.
			synchronized (WnsGlobal.class) {
				if (state == RuntimeState.Background) {
					setState(RuntimeState.PowerSaving);
				}
			}
		}
	};

	public static void addRuntimeStateListener(RuntimeStateListener listener) {
		if (listener != null) {
			LISTENERS.add(listener);
		}
	}

	public static RuntimeState getRuntimeState() {
		return state;
	}

	public static boolean isForeground() {
		return state == RuntimeState.Foreground;
	}

	public static boolean isPowerSave() {
		return state == RuntimeState.PowerSaving;
	}

	public static long startupTimespan() {
		return SystemClock.elapsedRealtime() - START;
	}

	public static Client getClient() {
		return client;
	}

	static void setClient(Client c) {
		client = c;
	}

	public static ArrayList<String> getDomain() {
		return domain;
	}

	public static void setDomain(ArrayList<String> d) {
		domain = d;
	}

	/**
	 * Background mode starts the power-saving countdown; foreground mode cancels it.
	 */
	static synchronized void setBackground(boolean background) {
		Handler handler = handler();
		if (background) {
			// The app repeats the flag on every reconnect. A repeat neither restarts the countdown
			// nor wakes the service out of power saving.
			if (state == RuntimeState.Foreground) {
				setState(RuntimeState.Background);
				handler.postDelayed(POWER_SAVING_RUNNABLE, Const.Extra.DefBackgroundTimespan);
			}
		} else {
			// Safe when no countdown is pending.
			handler.removeCallbacks(POWER_SAVING_RUNNABLE);
			setState(RuntimeState.Foreground);
		}
	}

	private static synchronized Handler handler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	/**
	 * Only a change notifies the listeners and the app.
	 */
	private static synchronized void setState(RuntimeState now) {
		RuntimeState last = state;
		if (last == now) {
			return;
		}
		state = now;
		WnsLog.i(TAG, "RuntimeState " + last + " -> " + now);
		for (RuntimeStateListener l : LISTENERS) {
			// A listener that throws is logged and skipped, so the remaining listeners and the app
			// event still run.
			try {
				l.onRuntimeStateListener(last, now);
			} catch (Exception e) {
				WnsLog.e(TAG, "RuntimeStateListener failed", e);
			}
		}
		// The app gets the ordinal: 0 foreground, 1 background, 2 power saving.
		WnsNotify.sendEvent(Const.Event.RUNTIME_CHANGED, now.ordinal());
	}
}
