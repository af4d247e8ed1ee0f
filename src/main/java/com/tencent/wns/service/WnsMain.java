package com.tencent.wns.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.wns.data.Const;
import com.tencent.wns.data.WNSExceptionHandler;
import com.tencent.wns.debug.WnsLog;

/**
 * The service the app binds and starts by name ("com.tencent.wns.service.WnsMain"). It runs in the
 * ":service" process and hands every call to WnsBinder.
 */
public class WnsMain extends Service {
	private static final String TAG = "WnsMain";

	@Override
	public void onCreate() {
		super.onCreate();
		WnsLog.i(TAG, "WnsMain onCreate");
		// Installed first, so a crash during the rest of setup reaches this handler.
		Thread.setDefaultUncaughtExceptionHandler(new WNSExceptionHandler());
		// A storm of restarts within the configured window puts the app into safe mode.
		WnsProtect.check(System.currentTimeMillis());
		WnsBinder.Instance.onServiceCreate();
		WnsAlarm.start();
		WnsSuicide.start();
	}

	/**
	 * The app passes the start source and the return value it wants.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent (a sticky restart by the system) counts as an unknown start source.
		WnsBinder.Instance.onServiceStart(intent == null ? Const.Startup.UNKNOWN : intent.getIntExtra("start_source", Const.Startup.UNKNOWN));
		// Falls back to START_STICKY_COMPATIBILITY when the app passes no value.
		return intent == null ? START_STICKY_COMPATIBILITY
				: intent.getIntExtra("onStartCommandReturn", START_STICKY_COMPATIBILITY);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return WnsBinder.Instance;
	}

	@Override
	public void onDestroy() {
		WnsLog.i(TAG, "WnsMain onDestroy");
		WnsAlarm.stop();
		super.onDestroy();
	}
}
