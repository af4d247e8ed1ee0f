/*
 * Drives WnsClient end to end in one process: binding and stopping the service, anonymous and
 * account login, push, transfer, logout, settings, timers and a service restart. Each test builds
 * its own TestHost, and tearDown stops it only if one was built. Answers arrive on background
 * threads and are read through the nested callbacks, which store results for TestHost.await. The
 * helpers sign accounts in with authRefreshTickets before login, give every transfer a 10 s
 * timeout, and scan the wns.push.register requests the server received for one that matches a
 * predicate.
 */
package com.tencent.wns.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;

import com.tencent.wns.account.TicketDB;
import com.tencent.wns.config.Operator;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.PushData;
import com.tencent.wns.ipc.IPushClient;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.jce.LANRITIX.WnsCmdPushRegisterReq;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfUpstream;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsSuicide;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.util.WupTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import standin.access.AccessServerStub;

/**
 * The app's jobs through WnsClient, each against the access-server stand-in where it talks to one.
 */
@RunWith(RobolectricTestRunner.class)
public class WnsClientTest {
	/**
	 * This stays null until a test builds a host. loginStartsTheNetworkTests builds it around a
	 * server it has configured first.
	 */
	private TestHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void startBindsAndStopUnbinds() throws Exception {
		host = new TestHost();
		WnsClient client = host.client;
		assertTrue(client.isServiceAlive());
		// The service runs in the test's own process, so its pid is this process's pid. After
		// stopService it reads -1.
		assertEquals(android.os.Process.myPid(), client.getServicePid());
		assertNotNull(host.awaitEvent(Const.Event.SERVICE_CONNECTED));
		// Starting the service schedules an AlarmManager alarm; TestHost.tick later sends the
		// broadcast that alarm would deliver.
		assertNotNull(shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
		login("10001");
		// With true as its first argument, stopService logs out the accounts, so the service's
		// logged-in list is empty afterwards. accountsSurviveServiceRestart passes false and keeps
		// them.
		client.stopService(true, false);
		assertFalse(client.isServiceAvailable());
		assertEquals(-1, client.getServicePid());
		assertTrue(WnsBinder.Instance.getLoginedAccounts().isEmpty());

		// the client description reaches the service process parceled, every field of it
		Parcel parcel = Parcel.obtain();
		// The Client is round-tripped through a Parcel to check that its last constructor
		// argument, 7, comes back as the sync app id.
		new Client(1000123, 1, "1.0", "1", "V1_AND_TEST", 7).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(7, Client.CREATOR.createFromParcel(parcel).getSyncAppId());
		parcel.recycle();
	}

	@Test
	public void anonymousRegisterLoginAndTransfer() throws Exception {
		host = new TestHost();
		Auth auth = new Auth();
		// Anonymous registration yields a uid and a B2 ticket under uin 999 with login type
		// ANONYMOUS.
		host.client.registerAnonymous(auth, null);
		RemoteData.AuthResult a = auth.get();
		assertEquals(0, a.getResultCode());
		assertFalse(a.getAccountInfo().getUid().isEmpty());
		assertNotNull(host.client.getB2Ticket(999L, Const.LoginType.ANONYMOUS));
		Login login = new Login();
		host.client.loginAnonymous(login);
		assertEquals(0, login.get().getResultCode());
		Transfer t = new Transfer();
		// The args carry uin 0, yet the server sees the echo under 999, the anonymous account's
		// uin.
		host.client.transferAnonymous(transferArgs(0, "app.echo", new byte[] {7, 8}), t);
		assertEquals(0, t.last().getWnsCode());
		assertArrayEquals(new byte[] {7, 8}, t.last().getBizBuffer());
		assertEquals(999L, host.server.await("app.echo", TestHost.WAIT_MS).Uin);
	}

	@Test
	public void accountLoginReachesServerPushAndHeartbeat() throws Exception {
		host = new TestHost();
		signIn("10031");
		Login login = new Login();
		// After this login the server must receive a push registration, and the client must see B2
		// success, a heartbeat with arg1 0 for this uin and a server-state update.
		host.client.login("10031", false, true, 0, login, 0, true);
		RemoteData.LoginResult r = login.get();
		assertEquals(0, r.getResultCode());
		assertEquals(10031L, r.getAccountInfo().getUin());
		// Each uin-specific event carries the uin in the Const.Event.Extra long of its data
		// bundle.
		assertEquals(10031L, host.awaitEvent(Const.Event.SAFE_MODE_B2_SUCC).getData().getLong(Const.Event.Extra));
		assertNotNull(host.server.await("wns.push.register", TestHost.WAIT_MS));
		assertEquals(0, host.awaitEvent(Const.Event.WNS_HEARTBEAT, 10031L).arg1);
		assertNotNull(host.awaitEvent(Const.Event.SERVER_STATE_UPDATED));
		assertEquals("10031", host.client.getLoginedAccounts().get(10031L));

		OAuth oauth = new OAuth();
		// The third-party account logs in by its name account and uid. It is then listed under its
		// uin and gets a heartbeat of its own.
		host.client.oAuthPassword("wx-code", oauth, Const.LoginType.OAUTH_WECHAT);
		AccountInfo account = oauth.get().getAccountInfo();
		Login oLogin = new Login();
		host.client.oAuthLogin(account.getNameAccount(), account.getUid(), false, true, 0, oLogin,
				Const.LoginType.OAUTH_WECHAT);
		assertEquals(0, oLogin.get().getResultCode());
		assertEquals(account.getNameAccount(), host.client.getLoginedAccounts().get(account.getUin()));
		assertEquals(0, host.awaitEvent(Const.Event.WNS_HEARTBEAT, account.getUin()).arg1);
	}

	@Test
	public void loginStartsTheNetworkTests() throws Exception {
		// The local HTTP server counts the latch down on its first request, which proves that the
		// configured third-party URL was fetched.
		CountDownLatch fetched = new CountDownLatch(1);
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", e -> {
			fetched.countDown();
			e.sendResponseHeaders(200, -1);
			e.close();
		});
		site.start();
		try {
			AccessServerStub server = new AccessServerStub(-1);
			// The expiry is in seconds, one hour from now. A single URL points at the local HTTP
			// server.
			server.settings.put("ThirdPartySpeedTestExpire", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
			server.settings.put("ThirdPartySpeedTestUrlNum", "1");
			server.settings.put("ThirdPartySpeedTestUrlUrl0", "http://127.0.0.1:" + site.getAddress().getPort() + "/t?a=1");
			host = new TestHost(server.start());
			login("10051");
			// the tests start on the main thread, which waitFor runs
			assertTrue(TestHost.waitFor(() -> server.await("wns.gettestip", 10) != null));
			assertTrue(TestHost.waitFor(() -> server.await("wns.speed4test", 10) != null));
			// the URLs come with the config of the first heartbeat, so the next login fetches them
			assertNotNull(host.awaitEvent(Const.Event.WNS_HEARTBEAT, 10051L));
			login("10052");
			assertTrue(TestHost.waitFor(fetched));
			// The second login must not ask for test ips again within a second.
			assertNull(server.await("wns.gettestip", 1000));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void loginWithoutTicketIsRefusedUntilTheTicketIsRenewed() throws Exception {
		host = new TestHost();
		Login login = new Login();
		// 10041 was never signed in. The login call itself still answers 0, then the server
		// refuses it with 1903 and the client renews the B2 ticket for that uin.
		host.client.login("10041", false, true, 0, login);
		assertEquals(0, login.get().getResultCode());
		assertEquals(1903, host.awaitEvent(Const.Event.SERVER_LOGIN_FAIL, 10041L).arg1);
		assertNotNull(host.awaitEvent(Const.Event.SAFE_MODE_B2_SUCC, 10041L));
	}

	@Test
	public void transferEchoesChunksAndFails() throws Exception {
		host = new TestHost();
		login("10001");
		Transfer echo = new Transfer();
		host.client.transfer(transferArgs(10001L, "app.echo", new byte[] {1, 2, 3}), echo);
		assertArrayEquals(new byte[] {1, 2, 3}, echo.last().getBizBuffer());

		Transfer tlv = new Transfer();
		// CMD_TLV with the TLV flag set is answered in chunks. There must be more than one result,
		// and the first must be marked hasNext.
		RemoteData.TransferArgs args = transferArgs(10001L, AccessServerStub.CMD_TLV, new byte[] {4, 5, 6});
		args.setTlvFlag(true);
		host.client.transfer(args, tlv);
		assertEquals(0, tlv.last().getWnsCode());
		assertTrue(tlv.all.size() > 1);
		assertTrue(tlv.all.get(0).isHasNext());

		Transfer unknown = new Transfer();
		host.client.transfer(transferArgs(55555L, "app.echo", new byte[] {1}), unknown);
		// 55555 never logged in, so its transfer fails with 533.
		assertEquals(533, unknown.last().getWnsCode());

		// the stand-in answers no acknowledgement; the call times out 90 s after the request would
		Transfer late = new Transfer();
		host.client.transfer(transferArgs(10001L, "wns.pushrsp", new byte[] {1}), late);
		// SystemClock.sleep advances Robolectric's clock, not real time. The 10 s timeout plus 90
		// s plus 1 ms is just past the deadline, which gives 528.
		SystemClock.sleep(10000 + 90000 + 1);
		assertEquals(528, late.last().getWnsCode());
	}

	@Test
	public void logoutFormsRemoveExactlyTheirAccounts() throws Exception {
		host = new TestHost();
		login("10001", "10002", "10003");
		Logout out = new Logout();
		// Logging out by uin, or by name in the next call, removes only that account from the
		// logged-in set.
		host.client.logout(10001L, false, out);
		assertEquals(0, out.get().getResultCode());
		assertEquals(set(10002L, 10003L), host.client.getLoginedAccounts().keySet());
		host.client.logout("10002", false, out = new Logout());
		out.get();
		assertEquals(set(10003L), host.client.getLoginedAccounts().keySet());

		login("10001", "10002");
		// logoutExcept, by uin or by name, keeps only the given account and logs out the rest.
		host.client.logoutExcept(10003L, false, out = new Logout());
		out.get();
		assertEquals(set(10003L), host.client.getLoginedAccounts().keySet());
		login("10001");
		host.client.logoutExcept("10001", false, out = new Logout());
		out.get();
		assertEquals(set(10001L), host.client.getLoginedAccounts().keySet());

		// a call still pending when logging out fails with 583
		Transfer pending = new Transfer();
		// wns.pushrsp is never answered, so this transfer is still pending when logoutAll runs.
		host.client.transfer(transferArgs(10001L, "wns.pushrsp", new byte[] {1}), pending);
		host.client.logoutAll(true, out = new Logout());
		assertEquals(583, pending.last().getWnsCode());
		out.get();
		assertTrue(host.client.getLoginedAccounts().isEmpty());
	}

	@Test
	public void sessionsCloseOnceEveryLogoffIsAnswered() throws Exception {
		host = new TestHost();
		login("10001", "10002", "10003");
		// This waits for the three push registrations, one per login, before the extra
		// registration and the logout.
		for (int i = 0; i < 3; i++) {
			awaitRegister(r -> true);
		}
		// the push registration of an account that was logged out while it waited
		SessionManager.Instance().registerPush(10004L, true, 0, Const.PushRegScene.AFTER_AUTH, null, null);
		// each logoff is answered half a second after the one before
		host.server.delays.put("wns.logoff", 500L);
		Logout out = new Logout();
		host.client.logoutAll(true, out);
		out.get();
		// The server state reaches NotConnected only after the delayed logoff answers. The set of
		// logged-off uins must then be exactly the three logged-in accounts, without 10004.
		assertTrue(TestHost.waitFor(() -> host.client.getServerState() == Const.ServerState.NotConnected));
		Set<Long> loggedOff = new HashSet<Long>();
		for (QmfUpstream up : host.server.received()) {
			if ("wns.logoff".equals(up.ServiceCmd)) {
				loggedOff.add(up.Uin);
			}
		}
		assertEquals(set(10001L, 10002L, 10003L), loggedOff);
	}

	@Test
	public void pushReachesAppIsAckedAndReregisters() throws Exception {
		host = new TestHost();
		// IsSdkCachePush reaches the client with config, so the test waits for CONFIG_UPDATED
		// before pushing.
		host.server.settings.put("IsSdkCachePush", "1");
		login("10001");
		assertNotNull(host.awaitEvent(Const.Event.CONFIG_UPDATED));
		// The push reaches the app as a service start with PUSH_ACTION, carrying the uin and the
		// data. The client then acknowledges it to the server with wns.pushrsp.
		assertTrue(host.server.pushMessage(10001L, new byte[] {9, 9}));
		Intent push = host.awaitStarted(IPushClient.PUSH_ACTION);
		assertEquals(10001L, push.getLongExtra("uin", 0));
		assertArrayEquals(new byte[] {9, 9}, PushData.fromIntent(push)[0].getData());
		assertNotNull(host.server.await("wns.pushrsp", TestHost.WAIT_MS));
		// One push stays stored for 10001 until ackPush, called with the current time, clears it.
		assertEquals(1, TicketDB.getStorage().getPushDataByTime(10001L, 0).length);
		host.client.ackPush(System.currentTimeMillis(), 0);
		assertEquals(0, TicketDB.getStorage().getPushDataByTime(10001L, 0).length);

		// Every push setting sends a new wns.push.register. awaitRegister passes over earlier
		// registrations until one carries the new flag, id or token.
		host.client.setPushState(10001L, false, 3);
		assertFalse(awaitRegister(r -> r.onoff_flag == 3).onoff);
		assertTrue(host.client.setXiaoMiId(10001L, "mi-1"));
		awaitRegister(r -> "mi-1".equals(r.mi_regid));
		assertTrue(host.client.setHuaweiId(10001L, "hw-1"));
		awaitRegister(r -> "hw-1".equals(r.huawei_token));
		// A vendor id for an account that is not logged in is refused with false.
		assertFalse(host.client.setHuaweiId(55555L, "hw-1"));
	}

	@Test
	public void ticketsAndQueries() throws Exception {
		host = new TestHost();
		host.server.settings.put("TestSetting", "42");
		login("10001");
		assertNotNull(host.awaitEvent(Const.Event.CONFIG_UPDATED));
		// The server's TestSetting comes back in the config map under the WNSSettting group.
		assertEquals("42", String.valueOf(host.client.getConfigMap().get("WNSSettting").get("TestSetting")));
		assertNotNull(host.client.getA2Ticket("10001"));
		assertNotNull(host.client.getA2TicketList().values().iterator().next());
		assertNotNull(host.client.getB2Ticket(10001L, Const.LoginType.WNS));
		assertEquals(Const.ServerState.Connected, host.client.getServerState());
		assertEquals(Const.ServiceNetInfo.NetType.NETTYPE_DEBUG, host.client.getNetType());

		// With false as its first argument, stopService leaves the tickets readable from the
		// client, while server state, config map and net type reset.
		host.client.stopService(false, false);
		assertNotNull(host.client.getA2Ticket("10001"));
		assertNotNull(host.client.getA2TicketList().values().iterator().next());
		assertNotNull(host.client.getB2Ticket(10001L, Const.LoginType.WNS));
		assertEquals(Const.ServerState.NotConnected, host.client.getServerState());
		assertNull(host.client.getConfigMap());
		assertEquals(0, host.client.getNetType());
	}

	@Test
	public void settingsReachTheService() throws Exception {
		host = new TestHost();
		login("10001");
		host.client.setFeedPicDeviceinfos("w", "720");
		host.client.setExtraDeviceinfosMem("k", "v");
		Transfer t = new Transfer();
		host.client.transfer(transferArgs(10001L, "app.info", new byte[] {1}), t);
		t.last();
		String device = host.server.await("app.info", TestHost.WAIT_MS).DeviceInfo;
		// Both device-info settings must appear in the DeviceInfo of the next request as key=value
		// pairs.
		assertTrue(device, device.contains("w=720") && device.contains("k=v"));

		host.client.setGuestMode("10001", true);
		host.client.setGuestMode(10001L, false);
		// The two guest-mode calls must lead to a push registration with scene 2.
		awaitRegister(r -> r.scene == 2);
		host.client.setGuestPostfix(new String[] {"a", "b"});

		ArrayList<String> domains = new ArrayList<String>(Arrays.asList("a.com", "b.com"));
		host.client.setDomain(domains);
		host.client.setDomain(new ArrayList<String>(Arrays.asList("1", "2", "3", "4", "5", "6")));
		signIn("10002");
		// The domain list read back must be the two-entry one. A later signIn separates the
		// setDomain calls from that read.
		assertEquals(domains, WnsGlobal.getDomain());

		// With a timespan of 0 and background mode on, the loop below moves the fake clock one
		// minute per round until power saving starts, and suicide is then due.
		host.client.setSuicideTimespan(0);
		host.client.setBackgroundMode(true);
		// background turns into power saving after 15 min
		assertTrue(TestHost.waitFor(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
			return WnsGlobal.isPowerSave();
		}));
		assertTrue(WnsSuicide.isSuicideTime());
		// Disabling suicide clears the due state. The next calls restore a 12-hour span and
		// foreground mode.
		host.client.setSuicideEnabled(false);
		assertTrue(TestHost.waitFor(() -> !WnsSuicide.isSuicideTime()));
		host.client.setSuicideEnabled(true);
		host.client.setSuicideTimespan(12 * 3600000L);
		host.client.setBackgroundMode(false);
		assertTrue(TestHost.waitFor(() -> WnsGlobal.isForeground()));

		// Clearing login data removes the A2 ticket of 10002 from the client's view.
		host.client.clearLoginData("10002");
		assertTrue(TestHost.waitFor(() -> host.client.getA2Ticket("10002") == null));

		// A malformed JSON debug ip is given first. The byte-array form and then the JSON form
		// point back at the server, and an echo must still succeed.
		host.client.setDebugIp("{bad json", true);
		host.client.setDebugIp(new byte[] {127, 0, 0, 1}, host.server.port());
		host.client.setDebugIp("{\"ip\":\"127.0.0.1\",\"port\":" + host.server.port() + "}", false);
		Transfer again = new Transfer();
		host.client.transfer(transferArgs(10001L, "app.echo", new byte[] {5}), again);
		assertArrayEquals(new byte[] {5}, again.last().getBizBuffer());
		String entry = "{\"ip\":\"127.0.0.1\",\"port\":" + host.server.port() + ",\"apn\":";
		// Both free-flow entries, one per operator code, point at the same server, and the net
		// type must turn to NETTYPE_FREEFLOW.
		host.client.setFreeFlowIp("{\"ips\":[" + entry + Operator.WIFI.operatorCode() + "}," + entry
				+ Operator.CMCC.operatorCode() + "}]}");
		assertTrue(TestHost.waitFor(() -> host.client.getNetType() == Const.ServiceNetInfo.NetType.NETTYPE_FREEFLOW));
		Transfer freeFlow = new Transfer();
		host.client.transfer(transferArgs(10001L, "app.echo", new byte[] {6}), freeFlow);
		assertArrayEquals(new byte[] {6}, freeFlow.last().getBizBuffer());
		// A plain host:port debug ip switches the net type back to NETTYPE_DEBUG.
		host.client.setDebugIp("127.0.0.1:" + host.server.port());
		assertTrue(TestHost.waitFor(() -> host.client.getNetType() == Const.ServiceNetInfo.NetType.NETTYPE_DEBUG));
	}

	@Test
	public void timersFireOnTheAlarmTick() throws Exception {
		host = new TestHost();
		long now = System.currentTimeMillis();
		// sync.a started a second ago, so it is due, while sync.b starts in half an hour. Both end
		// an hour from now.
		host.client.setTimer("sync.a", now - 1000, now + 3600000, false);
		host.client.setTimer("sync.b", now + 1800000, now + 3600000, false);
		assertTrue(TestHost.waitFor(() -> host.client.checkTimer("sync.b")));
		assertTrue(host.client.checkTimerByPrefix("sync."));
		// The alarm tick sends the due timer to the app as a push start with type 3, its name as
		// data and not expired.
		host.tick();
		Intent timer = host.awaitStarted(IPushClient.PUSH_ACTION);
		assertEquals(3, timer.getIntExtra("push.type", 0));
		assertEquals("sync.a", timer.getStringExtra("push.data"));
		assertFalse(timer.getBooleanExtra("push.expired", true));
		host.client.removeTimer("sync.a");
		assertTrue(TestHost.waitFor(() -> !host.client.checkTimer("sync.a")));
		// Removing by the prefix "sync" clears every remaining timer whose name starts with it.
		host.client.removeTimerByPrefix("sync");
		assertTrue(TestHost.waitFor(() -> !host.client.checkTimerByPrefix("sync")));
	}

	@Test
	public void accountsSurviveServiceRestart() throws Exception {
		host = new TestHost();
		login("10001");
		Auth anonymous = new Auth();
		host.client.registerAnonymous(anonymous, null);
		anonymous.get();
		Login login = new Login();
		host.client.loginAnonymous(login);
		login.get();

		// the service process ends (no logout) and a new one starts with nothing in memory
		host.client.stopService(false, false);
		// The service is destroyed without a logout and WnsBinder's servants are cleared, so the
		// new service starts with nothing in memory. The accounts, 10001 and anonymous 999, must
		// come back from storage.
		host.main.destroy();
		Field f = WnsBinder.class.getDeclaredField("servants");
		f.setAccessible(true);
		((Map<?, ?>) f.get(WnsBinder.Instance)).clear();
		host.createService();
		assertTrue(host.client.startService());
		host.deliverStart();
		assertTrue(TestHost.waitFor(() -> host.client.isServiceAvailable()));
		assertEquals(set(10001L, 999L), host.client.getLoginedAccounts().keySet());
		Transfer t = new Transfer();
		host.client.transfer(transferArgs(10001L, "app.echo", new byte[] {3}), t);
		assertArrayEquals(new byte[] {3}, t.last().getBizBuffer());
		Transfer anonymousEcho = new Transfer();
		host.client.transferAnonymous(transferArgs(0, "app.echo", new byte[] {4}), anonymousEcho);
		assertArrayEquals(new byte[] {4}, anonymousEcho.last().getBizBuffer());
	}

	/**
	 * Polls the server for wns.push.register requests, decodes each body and returns the first
	 * that matches. A single WAIT_MS deadline bounds the whole search, and the test fails if no
	 * request matches.
	 */
	private WnsCmdPushRegisterReq awaitRegister(Predicate<WnsCmdPushRegisterReq> wanted) throws Exception {
		long end = System.currentTimeMillis() + TestHost.WAIT_MS;
		QmfUpstream up;
		while ((up = host.server.await("wns.push.register", end - System.currentTimeMillis())) != null) {
			WnsCmdPushRegisterReq r = WupTool.decodeWup(WnsCmdPushRegisterReq.class, up.BusiBuff);
			if (wanted.test(r)) {
				return r;
			}
		}
		throw new AssertionError("no such push registration");
	}

	/**
	 * Signs each account in, then logs it in, and fails on any non-zero result.
	 */
	private void login(String... accounts) throws Exception {
		for (String account : accounts) {
			signIn(account);
			Login login = new Login();
			host.client.login(account, false, true, 0, login);
			assertEquals(0, login.get().getResultCode());
		}
	}

	private static Set<Long> set(Long... uins) {
		return new HashSet<Long>(Arrays.asList(uins));
	}

	private void signIn(String account) throws Exception {
		Auth auth = new Auth();
		host.client.authRefreshTickets(account, auth);
		assertEquals(0, auth.get().getResultCode());
	}

	/**
	 * Every transfer here gets a 10 s timeout; the pending-call test moves the clock past it.
	 */
	private static RemoteData.TransferArgs transferArgs(long uin, String cmd, byte[] data) {
		RemoteData.TransferArgs args = new RemoteData.TransferArgs();
		args.setAccountUin(uin);
		args.setCommand(cmd);
		args.setBusiData(data);
		args.setTimeout(10000);
		return args;
	}

	/**
	 * Holds the sign-in result. SignInJobsTest and OAuthJobsTest reuse it, along with OAuth, Login
	 * and Transfer.
	 */
	static final class Auth extends RemoteCallback.AuthCallback {
		final AtomicReference<RemoteData.AuthResult> result = new AtomicReference<RemoteData.AuthResult>();

		public void onAuthFinished(RemoteData.AuthArgs args, RemoteData.AuthResult r) {
			result.set(r);
		}

		RemoteData.AuthResult get() throws Exception {
			return TestHost.await(result);
		}
	}

	static final class OAuth extends RemoteCallback.OAuthLocalCallback {
		final AtomicReference<RemoteData.OAuthResult> result = new AtomicReference<RemoteData.OAuthResult>();

		public void onOAuthFinished(RemoteData.AuthArgs args, RemoteData.OAuthResult r) {
			result.set(r);
		}

		RemoteData.OAuthResult get() throws Exception {
			return TestHost.await(result);
		}
	}

	static final class Login extends RemoteCallback.LoginCallback {
		final AtomicReference<RemoteData.LoginResult> result = new AtomicReference<RemoteData.LoginResult>();

		public void onLoginFinished(RemoteData.LoginArgs args, RemoteData.LoginResult r) {
			result.set(r);
		}

		RemoteData.LoginResult get() throws Exception {
			return TestHost.await(result);
		}
	}

	static final class Logout extends RemoteCallback.LogoutCallback {
		final AtomicReference<RemoteData.LogoutResult> result = new AtomicReference<RemoteData.LogoutResult>();

		public void onLogoutFinished(RemoteData.LogoutArgs args, RemoteData.LogoutResult r) {
			result.set(r);
		}

		RemoteData.LogoutResult get() throws Exception {
			return TestHost.await(result);
		}
	}

	/** Keeps every result; last() waits for the one without hasNext. */
	static final class Transfer extends RemoteCallback.TransferCallback {
		/**
		 * Every chunk in the order it arrived, for tests that count chunks or check hasNext.
		 */
		final List<RemoteData.TransferResult> all = new CopyOnWriteArrayList<RemoteData.TransferResult>();
		final AtomicReference<RemoteData.TransferResult> result = new AtomicReference<RemoteData.TransferResult>();

		public void onTransferFinished(RemoteData.TransferArgs args, RemoteData.TransferResult r) {
			all.add(r);
			// Only the final chunk sets result, so last() waits for the whole answer.
			if (!r.isHasNext()) {
				result.set(r);
			}
		}

		RemoteData.TransferResult last() throws Exception {
			return TestHost.await(result);
		}
	}
}
