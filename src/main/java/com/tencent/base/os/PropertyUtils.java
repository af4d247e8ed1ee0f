package com.tencent.base.os;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Reads Android system properties (android.os.SystemProperties, through reflection).
 */
public class PropertyUtils {

	/**
	 * The read runs on a worker thread and is waited for at most timeoutMs; def is returned on a
	 * timeout, an empty value or any error.
	 */
	public static String get(final String key, String def, long timeoutMs) {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				Class<?> props = Class.forName("android.os.SystemProperties");
				Method get = props.getMethod("get", String.class);
				return (String) get.invoke(null, key);
			}
		});
		Thread worker = new Thread(task, "PropertyUtils");
		worker.setDaemon(true);
		try {
			worker.start();
			String value = task.get(timeoutMs, TimeUnit.MILLISECONDS);
			return (value == null || value.length() == 0) ? def : value;
		} catch (Throwable e) {
			task.cancel(true);
			return def;
		}
	}
}
