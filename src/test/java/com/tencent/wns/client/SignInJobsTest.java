/*
 * Tests account sign-in, the phone registration steps, quick login and the state-pass calls
 * through WnsClient, each on a fresh TestHost. Registration and state-pass answers come back
 * through the Reg and StatePass callbacks, while sign-ins reuse WnsClientTest.Auth. The
 * registration test queues all six steps before reading any answer, so each answer is tied to its
 * step only by the action code it reports.
 */
package com.tencent.wns.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.wns.account.AccountDB;
import com.tencent.wns.data.WtFastLoginAccInfo;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import oicq.wlogin_sdk.request.WtloginHelper;

/**
 * Sign-in, registration and state-pass jobs through WnsClient against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
	/**
	 * A new host per test keeps AccountDB and the ticket caches empty at the start of each test.
	 */
	private TestHost host;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void signInsGiveAccountAndTickets() throws Exception {
		WnsClientTest.Auth refresh = new WnsClientTest.Auth();
		host.client.authRefreshTickets("10001", refresh);
		RemoteData.AuthResult r = refresh.get();
		assertEquals(0, r.getResultCode());
		assertEquals(10001L, r.getAccountInfo().getUin());
		// The A2 ticket from this sign-in is 64 bytes long, and the account is also written to
		// AccountDB.
		assertEquals(64, r.getTicket().getA2().length);
		assertNotNull(AccountDB.getAccountInfo("10001"));

		WnsClientTest.Auth open = new WnsClientTest.Auth();
		// The open-platform sign-in, called with 7L, adds a 32-byte open id to the ticket and
		// still returns an A2.
		host.client.authOpenPlatform("10001", 7L, open);
		r = open.get();
		assertEquals(0, r.getResultCode());
		assertEquals(32, r.getTicket().getOpenid().length);
		assertNotNull(r.getTicket().getA2());

		WnsClientTest.Auth fast = new WnsClientTest.Auth();
		// quickLoginResultData builds the data a quick login hands back for an account and
		// password. Account 10002 signs in with it.
		host.client.authFastLogin(WtloginHelper.quickLoginResultData("10002", "secret"), fast);
		r = fast.get();
		assertEquals(0, r.getResultCode());
		assertEquals(10002L, r.getAccountInfo().getUin());
		assertNotNull(r.getTicket().getA2());
	}

	@Test
	public void registrationStepsAnswerWithTheirOwnAction() throws Exception {
		// Step i must report action 200 + 10 * i. For example, regSubmitCheckMsg at index 4 must
		// report 240 and regSubmitPassword at index 5 must report 250.
		Reg[] steps = new Reg[6];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = new Reg();
		}
		host.client.regQueryAccount("13800000000", 1, steps[0]);
		host.client.regSubmitMobile("13800000000", "app", "1.0", 86, 2052, 100, steps[1]);
		host.client.regResendDownloadMsg(steps[2]);
		host.client.regQueryUploadMsgStatus(steps[3]);
		host.client.regSubmitCheckMsg("123456", steps[4]);
		host.client.regSubmitPassword("123456", "cgi", "pw", 0, steps[5]);
		for (int i = 0; i < steps.length; i++) {
			RemoteData.RegResult r = steps[i].get();
			assertEquals(200 + 10 * i, r.getAction());
			assertEquals(0, r.getRetCode());
		}
		// The upload-status query must carry a next-check time of 60, and the password step must
		// carry a new uin of at least 10000.
		assertEquals(60, steps[3].get().getNextChkTime());
		assertTrue(steps[5].get().getUin() >= 10000);

		// a step that answered at once does not hold back the next one with its action
		Reg again = new Reg();
		// A new mobile number is submitted while the earlier steps have already answered, and it
		// must still succeed.
		host.client.regSubmitMobile("13800000001", "app", "1.0", 86, 2052, 100, again);
		assertEquals(0, again.get().getRetCode());
	}

	@Test
	public void quickLoginOfRegisteredAccountChecksPassword() throws Exception {
		Reg reg = new Reg();
		// The password set at registration is the one that quick login checks below.
		host.client.regSubmitPassword("123456", "cgi", "right", 0, reg);
		String account = String.valueOf(reg.get().getUin());

		WnsClientTest.Auth wrong = new WnsClientTest.Auth();
		host.client.authFastLogin(WtloginHelper.quickLoginResultData(account, "wrong"), wrong);
		// A wrong password gives result code 1 with exactly this error text.
		assertEquals(1, wrong.get().getResultCode());
		assertEquals("wrong account or password", wrong.get().getErrorMessage());

		WnsClientTest.Auth right = new WnsClientTest.Auth();
		host.client.authFastLogin(WtloginHelper.quickLoginResultData(account, "right"), right);
		assertEquals(0, right.get().getResultCode());
		assertEquals(reg.get().getUin(), right.get().getAccountInfo().getUin());
	}

	@Test
	public void statePassStepsAnswerWithTheirAction() throws Exception {
		StatePass verify = new StatePass();
		StatePass close = new StatePass();
		// Both calls are sent before either is read. Verify must report action 300 and close must
		// report 301.
		host.client.statepassVerify("10001", true, "token", 1, verify);
		host.client.statepassClose("10001", "token", 1, close);
		assertEquals(300, verify.get().getAction());
		assertEquals(0, verify.get().getResultCode());
		assertEquals(301, close.get().getAction());
		assertEquals(0, close.get().getResultCode());
	}

	@Test
	public void fastLoginAccInfoMapsPackageToUrls() {
		// The package name becomes a path with its dots turned into slashes, under each of the
		// three URLs.
		WtFastLoginAccInfo info = host.client.getWtFastLoginAccInfo("com.example.app");
		assertTrue(info.iconUrl.endsWith("/wtlogin/app/com/example/app/icon.png"));
		assertTrue(info.adUrl.endsWith("/app/com/example/app/ad_img.png"));
		assertTrue(info.profileUrl.endsWith("/app/com/example/app/profile.js"));
		// An empty package name gives null rather than an info with empty paths.
		assertNull(host.client.getWtFastLoginAccInfo(""));
	}

	/**
	 * Holds the latest registration answer; every step in a test gets its own instance.
	 */
	static final class Reg extends RemoteCallback.RegCallback {
		final AtomicReference<RemoteData.RegResult> result = new AtomicReference<>();

		@Override
		public void onRegisterFinished(RemoteData.RegArgs args, RemoteData.RegResult r) {
			result.set(r);
		}

		RemoteData.RegResult get() throws Exception {
			return TestHost.await(result);
		}
	}

	/**
	 * Holds the latest state-pass answer for TestHost.await.
	 */
	static final class StatePass extends RemoteCallback.StatePassCallback {
		final AtomicReference<RemoteData.StatePassResult> result = new AtomicReference<>();

		@Override
		public void onStatePassFinished(RemoteData.StatePassArgs args, RemoteData.StatePassResult r) {
			result.set(r);
		}

		RemoteData.StatePassResult get() throws Exception {
			return TestHost.await(result);
		}
	}
}
