package com.tencent.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.tencent.wns.data.Const;

import java.util.Map;

/**
 * Process-wide holder of the application context and the host app's callbacks. Everything is
 * static; init must run before any other member is used (BaseApplication.onCreate does it).
 */
public final class Global {

	private static volatile Context context = null;

	private static volatile HostInterface hostInterface = null;

	private static final Mta mta = new Mta();

	private Global() {
	}

	/**
	 * Keeps the application context, so an Activity or Service passed in is not leaked.
	 */
	public static void init(Context ctx, HostInterface host) {
		Context app = ctx.getApplicationContext();
		context = (app != null) ? app : ctx;
		hostInterface = host;
	}

	public static Context getContext() {
		return context;
	}

	public static Context getApplicationContext() {
		return context;
	}

	public static HostInterface getHostInterface() {
		return hostInterface;
	}

	public static String getPackageName() {
		return getContext().getPackageName();
	}

	public static ComponentName startService(Intent intent) {
		return getContext().startService(intent);
	}

	public static boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		return getContext().bindService(intent, conn, flags);
	}

	public static void unbindService(ServiceConnection conn) {
		getContext().unbindService(conn);
	}

	public static boolean stopService(Intent intent) {
		return getContext().stopService(intent);
	}

	public static void sendBroadcast(Intent intent) {
		getContext().sendBroadcast(intent);
	}

	public static Looper getMainLooper() {
		return getContext().getMainLooper();
	}

	public static Object getSystemService(String name) {
		return getContext().getSystemService(name);
	}

	/**
	 * The same switch the tracer uses for logcat output.
	 */
	public static boolean isLogcatEnable() {
		return Const.Debug.LogcatTracerEnabled;
	}

	public static Mta getMta() {
		return mta;
	}

	/**
	 * Callbacks into the host app, set once through init.
	 */
	public interface HostInterface {
		String getVersionName();

		int getVersionCode();

		void showDialog(String title, String content);

		Map<String, String> getBusiDeviceinfos();

		void mailLog(String title, String content);

		int getForegroundNotiIcon();

		AbstractZZReport getZZReport();

		void setCrashReportUserID(String uin);
	}

	/**
	 * The host's scene reporter; ZZReportProxy hands each call on to the one the host returns.
	 */
	public abstract static class AbstractZZReport {
		public AbstractZZReport() {
		}

		public abstract void startSceneRecord(int sceneID);

		public abstract void addSceneRecord(int sceneID, String message, long timecost);

		public abstract void endSceneRecord(int sceneID);

		public abstract void reportToSvr();

		public abstract void reportSimpleScene(int sceneID, String message, long timecost);
	}

	/**
	 * Holds the user id given to the analytics (MTA) reports.
	 */
	public static class Mta {
		private volatile long uin = 0;

		public void setUin(long uin) {
			this.uin = uin;
		}
	}
}
