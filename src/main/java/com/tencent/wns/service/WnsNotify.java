/*
 * Sends notifications from this service to the app in two ways: as Messenger messages to a client,
 * and as Intents restricted to the app's own package. The client Messenger sits in a static field
 * set by setMessenger, and it stays null until that call. The sendEvent overloads all funnel into
 * the four-argument form, which packs the payload by its runtime type. sendPush both broadcasts
 * and starts a service, while sendTimer only starts one. Any failure is logged, never thrown.
 */
package com.tencent.wns.service;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tencent.base.Global;
import com.tencent.wns.data.PushData;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.ipc.IPushClient;

import java.io.Serializable;

public class WnsNotify {
	static final String TAG = "WnsNotify";
	private static Messenger CLIENT_MESSENGER = null;

	public static final boolean sendEvent(int event) {
		return sendEvent(event, 0, null);
	}

	public static final boolean sendEvent(int event, int arg1) {
		return sendEvent(event, arg1, null);
	}

	public static final boolean sendEvent(int event, int arg1, Object object) {
		return sendEvent(event, arg1, object, null);
	}

	/**
	 * Returns true only when a messenger exists and send() did not throw. A null messenger is
	 * logged and gives false.
	 */
	public static boolean sendEvent(int event, int arg1, Object object,
			String ext) {
		boolean sent = false;

		Messenger messenger = WnsNotify.getMessenger();
		if (messenger != null) {
			Message msg = Message.obtain();
			msg.what = event;
			msg.arg1 = arg1;
			if (object != null) {
				// Order matters: String, Integer and Long are all Serializable, so they must be
				// tested first. Otherwise an Integer would land in the bundle instead of arg2.
				// Objects that are none of these are silently dropped.
				if (object instanceof String) {
					msg.getData().putString("event.extra", object.toString());
				} else if (object instanceof Integer) {
					msg.arg2 = ((Integer) object).intValue();
				} else if (object instanceof Long) {
					msg.getData().putLong("event.extra", ((Long) object));
				} else if (object instanceof Serializable) {
					msg.getData().putSerializable("event.extra",
							(Serializable) object);
				}
			}
			if (ext != null) {
				msg.getData().putString("event.extra2", ext);
			}
			try {
				messenger.send(msg);
				sent = true;
			} catch (RemoteException e) {
				WnsLog.e(TAG, "sendEvent failed", e);
			}
		} else {
			WnsLog.i(TAG, "sendEvent messenger is null , event=" + event
					+ ",arg1=" + arg1 + "obj=" + object + ",ext=" + ext);
		}

		return sent;
	}

	/**
	 * One try block covers both deliveries, so if the broadcast throws, startService is skipped.
	 */
	public static void sendPush(PushData[] pushData, long uin) {
		Intent intent = new Intent(IPushClient.PUSH_ACTION);
		intent.setPackage(Global.getPackageName());

		PushData.toIntent(intent, pushData);
		intent.putExtra("uin", uin);

		try {
			Global.sendBroadcast(intent);
			// From API 26 a service cannot be started from the background (IllegalStateException).
			Global.startService(intent);
		} catch (RuntimeException e) {
			WnsLog.e(TAG, "", e);
		}
	}

	public static void sendTimer(String id, boolean expired) {
		Intent intent = new Intent(IPushClient.PUSH_ACTION);
		intent.setPackage(Global.getPackageName());

		// The timer id and the expiry flag travel as extras next to the fixed push.type value.
		intent.putExtra("push.type", 3);
		intent.putExtra("push.data", id);
		intent.putExtra("push.expired", expired);
		try {
			Global.startService(intent);
		} catch (RuntimeException e) {
			WnsLog.e(TAG, "", e);
		}
	}

	/**
	 * Package-private so that only this package can install the client. Passing null turns
	 * sendEvent back into a logged no-op.
	 */
	static void setMessenger(Messenger messenger) {
		CLIENT_MESSENGER = messenger;
	}

	public static Messenger getMessenger() {
		return CLIENT_MESSENGER;
	}

}
