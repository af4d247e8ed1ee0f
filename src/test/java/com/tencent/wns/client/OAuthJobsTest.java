/*
 * Tests third-party sign-in, access-token renewal, gid registration and the configured login
 * lifetime through WnsClient. Each test gets a fresh TestHost from setUp, and tearDown stops it.
 * The callbacks store their result in an AtomicReference. TestHost.await then polls that reference
 * while idling the main looper, so every get() blocks for up to WAIT_MS. The weChat helper signs a
 * code in under login type 1, and later steps reuse the uin it returns.
 */
package com.tencent.wns.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.wns.auth.AuthManager;
import com.tencent.wns.data.Const;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.oauth.OAuthToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Third-party sign-ins and gid registration through WnsClient against the access-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthJobsTest {
	/**
	 * This is rebuilt for every test, so accounts, tickets and server settings never carry over
	 * from one test to the next.
	 */
	private TestHost host;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
	}

	@After
	public void tearDown() {
		// stop logs every account out and stops the service and the server. It also clears the
		// account, ticket and network-test caches held in memory.
		host.stop();
	}

	@Test
	public void oAuthSignInsGiveAccountAndB2() throws Exception {
		WnsClientTest.OAuth tiny = new WnsClientTest.OAuth();
		// A numeric account under login type 7 must come back as uin 30001, with a B2 ticket
		// stored under that uin and type.
		host.client.oAuthPassword("30001", "token", 7, tiny);
		assertEquals(0, tiny.get().getResultCode());
		assertEquals(30001L, tiny.get().getAccountInfo().getUin());
		assertNotNull(host.client.getB2Ticket(30001L, 7));

		WnsClientTest.OAuth qq = new WnsClientTest.OAuth();
		// oAuthPasswordQQ is checked by the open id echoed in the account info, not by a uin.
		host.client.oAuthPasswordQQ("qq-open-id", "token", 7200, qq);
		assertEquals(0, qq.get().getResultCode());
		assertEquals("qq-open-id", qq.get().getAccountInfo().getOpenId());

		WnsClientTest.Auth signIn = new WnsClientTest.Auth();
		// 10003 is signed in through authRefreshTickets first. The type-4 call for the same
		// account must then return its uin and an A2 ticket.
		host.client.authRefreshTickets("10003", signIn);
		assertEquals(0, signIn.get().getResultCode());
		WnsClientTest.OAuth direct = new WnsClientTest.OAuth();
		host.client.oAuthPassword("10003", direct, 4);
		assertEquals(0, direct.get().getResultCode());
		assertEquals(10003L, direct.get().getAccountInfo().getUin());
		assertNotNull(direct.get().getTicket().getA2());
	}

	@Test
	public void accessTokenIsRenewedBeforeItExpires() throws Exception {
		// A 300 s lifetime puts the token's expiry less than ten minutes (600000 ms) ahead, which
		// the check below relies on.
		host.server.accessTokenExpire = 300;
		long uin = weChat("wx-code-2").getAccountInfo().getUin();
		OAuthToken old = AuthManager.getInstance().getAccessToken("wx-code-2");
		assertTrue(old.expireTime < System.currentTimeMillis() + 600000);

		// From here the server grants 7200 s. Only a token renewed through wns.gettoken after this
		// point can expire more than an hour (3600000 ms) from now.
		host.server.accessTokenExpire = 7200;
		WnsClientTest.Login login = new WnsClientTest.Login();
		host.client.login("wx-code-2", false, false, 0, login, 1, false);
		assertEquals(0, login.get().getResultCode());
		WnsClientTest.Transfer echo = new WnsClientTest.Transfer();
		RemoteData.TransferArgs args = new RemoteData.TransferArgs();
		args.setAccountUin(uin);
		args.setCommand("app.echo");
		args.setBusiData(new byte[] { 1 });
		args.setTimeout(10000);
		host.client.transfer(args, echo);
		assertEquals(0, echo.last().getWnsCode());
		assertNotNull(host.server.await("wns.gettoken", TestHost.WAIT_MS));
		// The stored token is polled rather than read once, because it changes on a background
		// thread after the server has seen wns.gettoken.
		assertTrue(TestHost.waitFor(() -> AuthManager.getInstance().getAccessToken("wx-code-2").expireTime
				> System.currentTimeMillis() + 3600000));
	}

	@Test
	public void oAuthRegisterGivesServerGid() throws Exception {
		long uin = weChat("wx-code-3").getAccountInfo().getUin();
		RegGid reg = new RegGid();
		// Registering a signed-in code returns a gid in getBizMsg. The gid differs from the
		// sign-in uin, and AuthManager then holds it as the uin for that code.
		host.client.oAuthRegister("app", null, "wx-code-3", reg, 1);
		assertEquals(0, reg.get().getWnsCode());
		String gid = reg.get().getBizMsg();
		assertNotEquals(String.valueOf(uin), gid);
		assertEquals(Long.parseLong(gid), AuthManager.getInstance().getUin("wx-code-3"));

		RegGid again = new RegGid();
		// Registering the same code a second time must give back the same gid.
		host.client.oAuthRegister("app", null, "wx-code-3", again, 1);
		assertEquals(gid, again.get().getBizMsg());
		// an openid that never signed in has no ticket
		RegGid unknown = new RegGid();
		host.client.oAuthRegister("app", null, "wx-unknown", unknown, 1);
		assertEquals(1903, unknown.get().getWnsCode());
	}

	@Test
	public void oAuthLoginPastTheConfiguredLifetimeFails() throws Exception {
		// Both settings reach the client only with a config update, which is why the test waits
		// for CONFIG_UPDATED before relying on them.
		host.server.settings.put("LoginState:StateExpireTimeWechat", "1");
		host.server.settings.put("LoginState:ExpireTimeMsg", "please sign in again");
		weChat("wx-code-4");
		WnsClientTest.Login login = new WnsClientTest.Login();
		host.client.login("wx-code-4", false, false, 0, login, 1, false);
		assertEquals(0, login.get().getResultCode());
		assertNotNull(host.awaitEvent(Const.Event.CONFIG_UPDATED));
		// Real time has to pass the configured lifetime, so this is a wall-clock sleep rather than
		// a move of the fake clock.
		Thread.sleep(1000);
		host.client.login("wx-code-4", false, false, 0, login = new WnsClientTest.Login(), 1, false);
		// Once the lifetime is over, login answers -1234567 and carries the configured message as
		// its error text.
		assertEquals(-1234567, login.get().getResultCode());
		assertEquals("please sign in again", login.get().getErrMsg());
	}

	/**
	 * Signs a code in under login type 1 and fails unless the result is 0 with a uin of at least
	 * 20000. It returns the whole result for further checks.
	 */
	private RemoteData.OAuthResult weChat(String code) throws Exception {
		WnsClientTest.OAuth cb = new WnsClientTest.OAuth();
		host.client.oAuthPassword(code, cb, 1);
		assertEquals(0, cb.get().getResultCode());
		assertTrue(cb.get().getAccountInfo().getUin() >= 20000);
		return cb.get();
	}

	/**
	 * Holds the latest gid-registration result for TestHost.await; a later call of the callback
	 * overwrites it.
	 */
	static final class RegGid extends RemoteCallback.RegGidCallback {
		final AtomicReference<RemoteData.RegGidResult> result = new AtomicReference<>();

		@Override
		public void onRegGidFinished(RemoteData.RegGidArgs args, RemoteData.RegGidResult r) {
			result.set(r);
		}

		RemoteData.RegGidResult get() throws Exception {
			return TestHost.await(result);
		}
	}
}
