package com.tencent.wns.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.tencent.wns.data.Client;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.service.WnsMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.access.AccessServerStub;

/**
 * How an app starts the library and uses it, against the access-server stand-in on 127.0.0.1.
 * Run with {@code mvn -B test -Dtest=WnsStartExample}; it prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class WnsStartExample {
	/** Results come on the client's callback thread; the main thread prints them. */
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

	@Test
	public void run() throws Exception {
		// The stub is started first so its port is known when the client is pointed at it below.
		AccessServerStub server = new AccessServerStub(-1).start();

		// The host's part (BaseApplication runs from robolectric.properties): the system creates
		// WnsMain and hands out its binder when the client binds it by name.
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, "com.tencent.wns.service.WnsMain");
		Intent intent = new Intent().setComponent(name);
		ServiceController<WnsMain> main = Robolectric.buildService(WnsMain.class, intent).create();
		// bindService on this name now hands the client the binder of the WnsMain instance created
		// here, so client and service run in this process.
		shadowOf(app).setComponentNameAndServiceForBindService(name, main.get().onBind(intent));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device

		// The app's part.
		WnsClient client = new WnsClient(new Client(1000123, 1, "1.0", "1", "V1_AND_EXAMPLE", 0));
		client.setDebugIp("127.0.0.1:" + server.port());
		client.startService();
		// Robolectric only records the start the client asks for, so it is passed to WnsMain by
		// hand.
		main.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1); // the start it asked for
		// This loop has no time limit; it spins for good if the bind never arrives.
		while (!client.isServiceAvailable()) {
			shadowOf(Looper.getMainLooper()).idle(); // delivers the bind
		}
		print("startService: service pid " + client.getServicePid());

		// Callbacks only queue their line; printing stays on the main thread, which also has to
		// keep idling the looper.
		client.registerAnonymous(new RemoteCallback.AuthCallback() {
			public void onAuthFinished(RemoteData.AuthArgs a, RemoteData.AuthResult r) {
				results.add("registerAnonymous: code " + r.getResultCode() + ", anonymous id "
						+ r.getAccountInfo().getUid());
			}
		}, null);
		// Each call waits for its result before the next starts, so steps run and print in order.
		print(null);
		client.loginAnonymous(login("loginAnonymous"));
		print(null);
		client.transferAnonymous(echo(999L, "hello from 999"), transfer("transferAnonymous"));
		print(null);

		// Tickets for 10001 are fetched before its login, transfer and logout.
		client.authRefreshTickets("10001", new RemoteCallback.AuthCallback() {
			public void onAuthFinished(RemoteData.AuthArgs a, RemoteData.AuthResult r) {
				results.add("authRefreshTickets 10001: code " + r.getResultCode());
			}
		});
		print(null);
		client.login("10001", false, true, 0, login("login 10001"));
		print(null);
		client.transfer(echo(10001L, "hello from 10001"), transfer("transfer 10001"));
		print(null);
		client.logout(10001L, true, new RemoteCallback.LogoutCallback() {
			public void onLogoutFinished(RemoteData.LogoutArgs a, RemoteData.LogoutResult r) {
				results.add("logout 10001: code " + r.getResultCode() + ", logged in now: "
						+ client.getLoginedAccounts());
			}
		});
		print(null);

		client.stopService(true, false);
		main.destroy();
		server.stop();
	}

	private RemoteCallback.LoginCallback login(final String what) {
		return new RemoteCallback.LoginCallback() {
			public void onLoginFinished(RemoteData.LoginArgs a, RemoteData.LoginResult r) {
				results.add(what + ": code " + r.getResultCode());
			}
		};
	}

	private RemoteCallback.TransferCallback transfer(final String what) {
		return new RemoteCallback.TransferCallback() {
			public void onTransferFinished(RemoteData.TransferArgs a, RemoteData.TransferResult r) {
				// A transfer without a reply body prints "null" as the echo.
				String echoed = r.getBizBuffer() == null ? null : new String(r.getBizBuffer(), StandardCharsets.UTF_8);
				results.add(what + ": wnsCode " + r.getWnsCode() + ", echoed \"" + echoed + "\"");
			}
		};
	}

	private static RemoteData.TransferArgs echo(long uin, String text) {
		RemoteData.TransferArgs args = new RemoteData.TransferArgs();
		args.setAccountUin(uin);
		args.setCommand("example.echo"); // the stand-in echoes commands it does not know
		args.setBusiData(text.getBytes(StandardCharsets.UTF_8));
		// Ten seconds, within the 30 s that print waits.
		args.setTimeout(10000);
		return args;
	}

	/** Prints the line given, or the next result once it has come (idling the main looper meanwhile). */
	private void print(String line) throws InterruptedException {
		// Polling 10 ms at a time keeps the main looper idling while a result is awaited.
		long end = System.currentTimeMillis() + 30000;
		// A non-null line skips the wait and prints at once.
		while (line == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			line = results.poll(10, TimeUnit.MILLISECONDS);
		}
		System.out.println(line == null ? "no answer within 30 s" : line);
	}
}
