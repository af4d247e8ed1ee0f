package com.tencent.wns.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.tencent.wns.account.AccountDB;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsMain;
import com.tencent.wns.speedtest.SpeedTest;
import com.tencent.wns.speedtest.ThirdPartySpeedTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.access.AccessServerStub;

/**
 * The host's part for tests, in one process: BaseApplication (robolectric.properties), WnsMain built
 * by Robolectric and its binder registered for the bind, a started WnsClient pointed with setDebugIp
 * at a running access-server stand-in. Results come on background threads: wait with waitFor, which
 * idles the main looper (binds, config and run-mode posts) without moving the fake clock.
 */
public final class TestHost {
	/**
	 * Real-time cap in ms (20 s) for every wait here. It does not move Robolectric's clock.
	 */
	public static final long WAIT_MS = 20000;

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Binds and start commands are matched on this name, so it must name the WnsMain class.
	 */
	public final ComponentName mainName = new ComponentName(app, "com.tencent.wns.service.WnsMain");
	public final AccessServerStub server;
	public final WnsClient client;
	public ServiceController<WnsMain> main;
	/** Copies of every event the client's observers saw (what, arg1, arg2, data). */
	public final List<Message> events = new CopyOnWriteArrayList<Message>();
	/** Crashes that reached the platform's default handler (below). */
	public static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	static {
		// The platform's part: Android puts a default crash handler in place before any app code
		// runs, and WnsMain.onCreate puts its crash logger in front of it. This one records and
		// prints, as the JVM would without one.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crashes.add(e);
				System.err.print("Exception in thread \"" + t.getName() + "\" ");
				e.printStackTrace();
			}
		});
	}

	public TestHost() throws Exception {
		this(new AccessServerStub(-1).start());
	}

	/** Starts the service and the client against a server already started (null: none). */
	public TestHost(AccessServerStub server) throws Exception {
		this.server = server;
		// The binder must be registered before startService, or the client's bind finds no
		// service.
		createService();
		client = new WnsClient(new Client(1000123, 1, "1.0", "1", "V1_AND_TEST", 0));
		client.addObserver(new Observer() {
			public void update(Observable o, Object data) {
				events.add(Message.obtain((Message) data));
			}
		});
		// The debug address is set before startService so the service talks to the local server
		// from the start.
		if (server != null) {
			client.setDebugIp("127.0.0.1:" + server.port());
		}
		assertTrue(client.startService());
		// Robolectric only queues start commands, so they are handed to WnsMain here. Availability
		// is then polled until the bind completes.
		deliverStart();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return client.isServiceAvailable();
			}
		});
	}

	/** The system's part: creates a WnsMain and registers its binder for the next bind. */
	public void createService() {
		Intent svc = new Intent().setComponent(mainName);
		main = Robolectric.buildService(WnsMain.class, svc).create();
		// The bind to mainName answers with this WnsMain's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(mainName, main.get().onBind(svc));
		// As on a device: an unbind does not call onServiceDisconnected (else each unbind of
		// WnsServiceHost.onServiceDisconnected posts another disconnect, for ever).
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Delivers the start commands the client has sent (start_source) to the running WnsMain. */
	public void deliverStart() {
		Intent started;
		// Drains every queued start; starts for other components are dropped.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (mainName.equals(started.getComponent())) {
				main.get().onStartCommand(started, 0, 1);
			}
		}
	}

	/** Waits for a service start with this action (how pushes and timers reach the app), or null. */
	public Intent awaitStarted(final String action) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				// Consumes queued starts until one has this action. Non-matching starts are
				// dropped, so they are lost to later waits.
				while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
					found[0] = action.equals(i.getAction()) ? i : null;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Sends the heartbeat/timer alarm tick, as AlarmManager would. */
	public void tick() {
		// setPackage keeps the broadcast to this app's receivers; idle then runs them on the main
		// looper.
		app.sendBroadcast(new Intent("wns.heartbeat").setPackage(app.getPackageName()));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an event of this kind (Const.Event) and returns it, or null. */
	public Message awaitEvent(int what) throws Exception {
		return awaitEvent(what, null);
	}

	/** Waits for an event of this kind whose "event.extra" is this uin (null: any). */
	public Message awaitEvent(final int what, final Long uin) throws Exception {
		final Message[] found = new Message[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Message m : events) {
					// A missing extra reads as 0, so a uin filter never matches an event without
					// one.
					if (m.what == what && (uin == null || uin == m.getData().getLong(Const.Event.Extra))) {
						found[0] = m;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Waits (real time, at most WAIT_MS) for the latch while idling the main looper. */
	public static boolean waitFor(CountDownLatch latch) throws InterruptedException {
		// Waits in 10 ms slices so the main looper keeps being idled between them.
		long end = System.currentTimeMillis() + WAIT_MS;
		do {
			idle();
			if (latch.await(10, TimeUnit.MILLISECONDS)) {
				return true;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Waits for a callback's result to be set, and returns it (fails the test on timeout). */
	public static <T> T await(final AtomicReference<T> result) throws Exception {
		// Fails the test with "no answer" when nothing is set within WAIT_MS.
		assertTrue("no answer", waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result.get() != null;
			}
		}));
		return result.get();
	}

	/** Waits (real time, at most WAIT_MS) until the condition holds, idling the main looper. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		do {
			idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			// The 10 ms sleep gives background threads time to post their results between polls.
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/**
	 * Logs out every account, unbinds and stops the service, then the stand-in. The account DB, the
	 * B2 tickets and the network tests kept in memory are let go: the next test is a new app with
	 * its own data folder.
	 */
	public void stop() {
		try {
			client.stopService(true, false);
			// a test that stopped the service itself left its accounts logged in
			WnsBinder.Instance.logout(new RemoteData.LogoutArgs(0, null, false, true), null);
			idle();
			if (main != null) {
				main.destroy();
			}
		} catch (RemoteException e) {
			throw new AssertionError(e);
		} finally {
			// Runs even if stopping the service throws, so the server and the static data are
			// always reset.
			if (server != null) {
				server.stop();
			}
			try {
				// Nulling the static storage makes the next test open its own, under its new data
				// folder.
				Field storage = AccountDB.class.getDeclaredField("storage");
				storage.setAccessible(true);
				storage.set(null, null);
				for (Class<?> test : new Class<?>[] { SpeedTest.class, ThirdPartySpeedTest.class }) {
					Field instance = test.getDeclaredField("sTest");
					instance.setAccessible(true);
					instance.set(null, null);
				}
				// Both static ticket caches are cleared in place; the maps themselves are kept.
				for (String cache : new String[] { "current", "last" }) {
					Field tickets = TicketDB.class.getDeclaredField(cache);
					tickets.setAccessible(true);
					((Map<?, ?>) tickets.get(null)).clear();
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
