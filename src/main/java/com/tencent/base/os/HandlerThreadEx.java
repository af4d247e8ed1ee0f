package com.tencent.base.os;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

/**
 * A HandlerThread that is started at once, with its Handler (and a Messenger on it) ready, so
 * callers can post right after construction.
 */
public class HandlerThreadEx {

	private final HandlerThread thread;

	private final Handler handler;

	private volatile Messenger messenger = null;

	public HandlerThreadEx(String name, boolean daemon, int priority, Handler.Callback callback) {
		thread = new HandlerThread(name, priority);
		thread.setDaemon(daemon);
		thread.start();
		handler = new Handler(thread.getLooper(), callback);
	}

	public Handler getHandler() {
		return handler;
	}

	public synchronized Messenger getMessenger() {
		if (messenger == null) {
			messenger = new Messenger(handler);
		}
		return messenger;
	}

	public Thread getThread() {
		return thread;
	}

	public void stop() {
		thread.quit();
	}
}
