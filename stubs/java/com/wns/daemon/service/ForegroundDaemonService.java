/*
 * Stand-in for the foreground service of the third-party daemon library (com.wns.daemon). The real
 * library also runs a native watchdog process, which cannot be had here; this stand-in keeps only
 * the foreground part: a notification built from what the subclass gives, while the service runs.
 */
package com.wns.daemon.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.wns.daemon.util.DaemonLogger;

public abstract class ForegroundDaemonService extends Service {

	private static final String TAG = "ForegroundDaemonService";

	/**
	 * Extra that marks a start made by the daemon itself. Nothing sets it in this stand-in, so
	 * every start counts as external.
	 */
	private static final String EXTRA_INTERNAL_START = "daemon_internal_start";

	private static final String CHANNEL_ID = "wns_daemon";

	private static final int NOTIFICATION_ID = 0x574E53;

	public abstract int getConnMax();

	public abstract int getConnIntervalMs();

	public abstract int getPort();

	public abstract String getDaemonName();

	protected abstract String getNotifyTitle();

	protected abstract String getNotifyContent();

	protected abstract int getNotifyIcon();

	protected boolean isInternalStart(Intent intent) {
		return intent != null && intent.getBooleanExtra(EXTRA_INTERNAL_START, false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// There is no watchdog process to start; the settings are only logged.
		DaemonLogger.i(TAG, "daemon " + getDaemonName() + " port=" + getPort() + " connMax="
				+ getConnMax() + " interval=" + getConnIntervalMs());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int icon = getNotifyIcon();
		// Without an icon the system would reject the notification, so the service then stays in
		// the background.
		if (icon != 0) {
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm != null) {
					nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getDaemonName(),
							NotificationManager.IMPORTANCE_MIN));
				}
				builder = new Notification.Builder(this, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(this);
			}
			Notification n = builder.setContentTitle(getNotifyTitle())
					.setContentText(getNotifyContent())
					.setSmallIcon(icon)
					.build();
			try {
				startForeground(NOTIFICATION_ID, n);
			} catch (RuntimeException e) {
				DaemonLogger.e(TAG, "startForeground failed", e);
			}
		} else {
			DaemonLogger.w(TAG, "no notify icon, foreground skipped");
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
