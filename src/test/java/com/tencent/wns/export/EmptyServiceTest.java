/*
 * Drives EmptyService and AutoStartReceiver under Robolectric as the system would: services built
 * and started with intents, broadcasts sent to registered receivers, and started services and
 * broadcasts read from the application shadow. Settings change the way a config reply changes
 * them, through setting, and tearDown resets the ones the tests touch. One test points
 * AccessCollector's reports at a local HTTP server and reads each posted body. Another runs a
 * TestHost so EmptyService sees real accounts and pushes, while ask and ack carry the scene-2
 * exchange with QQ.
 */
package com.tencent.wns.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.base.Global;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.client.TestHost;
import com.tencent.wns.client.WnsClient;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Settings;
import com.tencent.wns.data.Client;
import com.tencent.wns.ipc.IPushClient;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.service.AbstractBizServant;
import com.tencent.wns.service.WnsBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * EmptyService and AutoStartReceiver as the system runs them: started services, broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyServiceTest {
	/**
	 * The action EmptyService's answers to QQ are broadcast with; ack reads only these.
	 */
	private static final String QQ_ACK = "com.tencent.mobileqq.qzone.ACTION_CALL_QZONE_WNS";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Bodies posted to the local report server, in arrival order; report takes them from here.
	 */
	private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	private HttpServer reportServer;
	private TestHost host;
	private int startId;
	/**
	 * The broadcasts ack last saw, kept so a test can look for other actions in the same batch.
	 */
	private List<Intent> sent;

	@After
	public void tearDown() {
		// Resets the settings the tests change, even when an assertion failed before a test could
		// do it.
		setting("StartDaemon2", "0");
		setting("PushActiveShow", "0");
		setting("PushActiveUseDetect", "0");
		setting("AccReportSamples", "10");
		// Clears the report address set by collectReports before its server stops.
		AccessCollector.setBackupIP(null);
		if (reportServer != null) {
			reportServer.stop(0);
		}
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * startDaemon starts EmptyService with start_source 0, which starts WnsMain once with that scene
	 * and reports every start (shifted by 10000 once started). StartDaemon2 off drops the foreground
	 * state; on, the daemon stand-in runs the service in the foreground until it is destroyed.
	 */
	@Test
	public void daemonStartsWnsMainOnceAndReports() throws Exception {
		collectReports();
		setting("AccReportSamples", "1");
		new WnsClient(new Client(1000123, 1, "1.0", "1", "V1_AND_TEST", 0)).startDaemon();
		// startDaemon only asks the system to start EmptyService; the test takes that intent and
		// runs the service with it.
		Intent daemon = shadowOf(app).getNextStartedService();
		assertEquals(EmptyService.class.getName(), daemon.getComponent().getClassName());
		ServiceController<EmptyService> svc = Robolectric.buildService(EmptyService.class, daemon).create()
				.startCommand(0, 1);
		assertTrue(shadowOf(svc.get()).isForegroundStopped());
		Intent main = shadowOf(app).getNextStartedService();
		assertEquals("com.tencent.wns.service.WnsMain", main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("start_source", -1));
		// The first start reports resultcode 0, its scene unshifted.
		assertTrue(report("wns.start.source.all").contains("resultcode=0&"));

		// A second start with scene 4 on the running service starts no WnsMain and reports 10004:
		// 10000 plus scene 4.
		svc.withIntent(new Intent().putExtra(EmptyService.PARAM_SCENE, 4)).startCommand(0, 2);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(report("wns.start.source.all").contains("resultcode=10004&"));

		setting("StartDaemon2", "1");
		final Global.HostInterface base = Global.getHostInterface();
		// The host interface is wrapped in a proxy that answers getForegroundNotiIcon with a
		// system icon and passes every other call to the previous host, so the foreground
		// notification has an icon.
		Global.init(app, (Global.HostInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Global.HostInterface.class },
				(p, m, a) -> "getForegroundNotiIcon".equals(m.getName())
						? android.R.drawable.stat_notify_sync : m.invoke(base, a)));
		// A fresh instance, started now that StartDaemon2 is 1.
		ServiceController<EmptyService> fg = Robolectric.buildService(EmptyService.class, daemon).create()
				.startCommand(0, 1);
		assertNotNull(shadowOf(fg.get()).getLastForegroundNotification());
		assertFalse(shadowOf(fg.get()).isForegroundStopped());
		fg.destroy();
		assertTrue(shadowOf(fg.get()).isForegroundStopped());
	}

	/**
	 * QQ asks (scene 2) whether push works for a uin; the ack names the branch taken, shifted by
	 * 10000 when QQ sent push data. With net detect on, the ack waits for a push from the server,
	 * or for the timeout.
	 */
	@Test
	public void pushActivationAcksEveryBranch() throws Exception {
		host = new TestHost();
		// Built with no intent; each ask supplies its own.
		ServiceController<EmptyService> svc = Robolectric.buildService(EmptyService.class).create();
		// The codes below are checked across a fixed order of account states: none signed in,
		// another uin asked about, push off, then guest with push on.
		assertEquals(3008, ask(svc, 10001L, null).intValue());
		signIn(10001L);
		final AbstractBizServant user = WnsBinder.Instance.bizServantFor(10001L);
		assertEquals(3001, ask(svc, 10002L, null).intValue());

		// Each change goes through the client, and the test waits for the servant to show it
		// before asking, so the ack reflects the new state.
		host.client.setPushState(10001L, false, 0);
		assertTrue(TestHost.waitFor(() -> !user.isPushEnabled()));
		assertEquals(3004, ask(svc, 10001L, null).intValue());
		host.client.setPushState(10001L, true, 0);
		host.client.setGuestMode(10001L, true);
		assertTrue(TestHost.waitFor(() -> user.isGuest() && user.isPushEnabled()));
		assertEquals(3003, ask(svc, 10001L, null).intValue());
		host.client.setGuestMode(10001L, false);
		assertTrue(TestHost.waitFor(() -> !user.isGuest()));

		setting("PushActiveShow", "1");
		// With PushActiveShow on and push data sent, the answer is 10000 and a PUSH_ACTION
		// broadcast goes out in the same batch; data with only pushtype gives 13006 instead.
		assertEquals(10000, ask(svc, 10001L, "[{\"pushtype\":1,\"addTime\":5,\"text\":\"hi\"}]").intValue());
		assertTrue(sent.stream().anyMatch(i -> IPushClient.PUSH_ACTION.equals(i.getAction())));
		assertEquals(13006, ask(svc, 10001L, "[{\"pushtype\":1}]").intValue());

		setting("PushActiveShow", "0");
		setting("PushActiveUseDetect", "1");
		// The service is rebuilt after the detect setting changes; with detect on, the ask gets no
		// ack at once.
		svc.destroy();
		svc = Robolectric.buildService(EmptyService.class).create();
		assertNull(ask(svc, 10001L, null));
		// the guest mode closed the account's session: the server pushes once it is back
		assertTrue(TestHost.waitFor(() -> host.server.pushMessage(10001L, new byte[] { 1 })));
		// The array lets the lambda hand out the code; the pending ask is acked 0 once the push
		// arrives.
		final Integer[] pushed = new Integer[1];
		assertTrue(TestHost.waitFor(() -> (pushed[0] = ack()) != null));
		assertEquals(0, pushed[0].intValue());
		// A second ask with no push: after 9 seconds of main-looper time the timeout acks 3005.
		assertNull(ask(svc, 10001L, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(3005, ack().intValue());
		svc.destroy();
	}

	/** Boot, network and package broadcasts start EmptyService with their scene, which WnsMain gets. */
	@Test
	public void broadcastsStartEmptyServiceWithTheirScene() {
		// One receiver with two filters, since package broadcasts carry data and match only a
		// filter with the package scheme.
		AutoStartReceiver receiver = new AutoStartReceiver();
		IntentFilter system = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
		system.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		system.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		system.addAction(Intent.ACTION_USER_PRESENT);
		IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packages.addDataScheme("package");
		app.registerReceiver(receiver, system);
		app.registerReceiver(receiver, packages);
		String[] actions = { Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION,
				Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED,
				WifiManager.WIFI_STATE_CHANGED_ACTION, Intent.ACTION_USER_PRESENT };
		// Order matters: the i-th action must start EmptyService with scene 4 + i, so boot gives 4
		// and user present gives 10.
		for (int i = 0; i < actions.length; i++) {
			Intent b = new Intent(actions[i]);
			// Package actions carry a package: URI, without which the package filter would not
			// match them.
			if (actions[i].startsWith("android.intent.action.PACKAGE_")) {
				b.setData(Uri.parse("package:com.example.other"));
			}
			app.sendBroadcast(b);
			// Idling lets the receiver run before the started-service queue is read.
			TestHost.idle();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(EmptyService.class.getName(), started.getComponent().getClassName());
			assertEquals(4 + i, started.getIntExtra(EmptyService.PARAM_SCENE, -1));
		}
		app.unregisterReceiver(receiver);

		// Started directly with scene 4, EmptyService passes that scene to WnsMain as
		// start_source.
		Robolectric.buildService(EmptyService.class, new Intent().putExtra(EmptyService.PARAM_SCENE, 4))
				.create().startCommand(0, 1);
		assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra("start_source", -1));
	}

	/** Starts EmptyService as QQ does and returns the ack code broadcast to QQ, or null. */
	private Integer ask(ServiceController<EmptyService> svc, long uin, String data) {
		// Scene 2 and the uin are always set; push data only when given.
		Intent i = new Intent().putExtra(EmptyService.PARAM_SCENE, 2).putExtra(EmptyService.PARAM_UIN, uin);
		if (data != null) {
			i.putExtra(EmptyService.PARAM_PUSH_DATA, data);
		}
		// startId goes up before each call, so each command has a new id.
		svc.withIntent(i).startCommand(0, ++startId);
		TestHost.idle();
		return ack();
	}

	/** The code of the last ack to QQ since the previous call, or null; sent keeps the broadcasts. */
	private Integer ack() {
		Integer code = null;
		// Copies every broadcast so far; the list is cleared below, so the next call sees only
		// newer ones. If several acks are present, the last one's code is returned, each must
		// target package com.tencent.mobileqq, and a missing code reads as -1.
		sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
		for (Intent i : sent) {
			if (QQ_ACK.equals(i.getAction())) {
				assertEquals("com.tencent.mobileqq", i.getPackage());
				code = i.getIntExtra(EmptyService.PARAM_RETCODE, -1);
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return code;
	}

	/** Signs in (tickets from the sign-in stand-in), logs in with push on, waits for the push registration. */
	private void signIn(long uin) throws Exception {
		final CountDownLatch signed = new CountDownLatch(1);
		host.client.authRefreshTickets(String.valueOf(uin), new RemoteCallback.AuthCallback() {
			@Override
			public void onAuthFinished(RemoteData.AuthArgs args, RemoteData.AuthResult result) {
				signed.countDown();
			}
		});
		assertTrue(TestHost.waitFor(signed));
		// Login gets a null callback, so the waits below are on the server seeing
		// wns.push.register and on the binder having a login user.
		host.client.login(String.valueOf(uin), false, true, 0, null);
		assertNotNull(host.server.await("wns.push.register", TestHost.WAIT_MS));
		assertTrue(TestHost.waitFor(() -> WnsBinder.Instance.getLoginUser() != null));
	}

	/** A WNSSettting value, as a config reply sets it. */
	private static void setting(String key, String value) {
		Map<String, Object> body = Collections.<String, Object>singletonMap(key, value);
		ConfigManager.getInstance().getSetting().onConfigUpdate(
				Collections.<String, Map<String, Object>>singletonMap(Settings.WNS_SETTINGS, body));
	}

	/** Sends what is pending, then points the access reports at a local HTTP server keeping each body. */
	private void collectReports() throws Exception {
		// Port 0 lets the system pick a free port; the actual one is read back for the backup IP.
		reportServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		reportServer.createContext("/", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Each body is kept as UTF-8 text and answered 200 with no response body (length -1).
			ex.getRequestBody().transferTo(body);
			reports.add(body.toString("UTF-8"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		reportServer.start();
		AccessCollector.getInstance().forceDeliver();
		AccessCollector.getInstance().flush();
		AccessCollector.setBackupIP("127.0.0.1:" + reportServer.getAddress().getPort());
	}

	private String report(String cmd) throws InterruptedException {
		String body;
		// Takes bodies in order and drops those of other commands until one names cmd. A wait of
		// WAIT_MS with nothing new returns an empty string, which fails the callers' contains
		// checks.
		while ((body = reports.poll(TestHost.WAIT_MS, TimeUnit.MILLISECONDS)) != null) {
			if (body.contains("commandid=" + cmd + "&")) {
				return body;
			}
		}
		return "";
	}
}
