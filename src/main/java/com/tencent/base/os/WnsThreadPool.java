package com.tencent.base.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool for WNS background jobs: cached daemon threads named Wns.ThreadPool-N.
 */
public class WnsThreadPool {

	private static volatile WnsThreadPool instance = null;

	private final ExecutorService executor;

	private WnsThreadPool() {
		final AtomicInteger count = new AtomicInteger(0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Wns.ThreadPool-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static WnsThreadPool getInstance() {
		if (instance == null) {
			synchronized (WnsThreadPool.class) {
				if (instance == null) {
					instance = new WnsThreadPool();
				}
			}
		}
		return instance;
	}

	public void execute(Runnable r) {
		executor.execute(r);
	}
}
