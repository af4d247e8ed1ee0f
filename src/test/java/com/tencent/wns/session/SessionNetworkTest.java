/*
 * Drives SessionManager end to end against an AccessServerStub on a local port. setUp gives
 * WnsBinder a client description and an event messenger, closes leftover sessions, starts the stub
 * and makes it the debug server. Tests send through sendData or executeRequest and watch two
 * queues: listener callbacks gathered by Heard, and client events copied in by a handler on its
 * own HandlerThread. The stub keeps every upstream it gets, so tests can assert the order of
 * commands, handshakes included. SessionManager is a singleton, so sessions are closed both before
 * and after each test.
 */
package com.tencent.wns.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.CustomizeServer;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.data.protocol.TransferRequest;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.jce.LANRITIX.WnsCmdPushRegisterReq;
import com.tencent.wns.jce.PUSHAPI.PushAckReq;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfUpstream;
import com.tencent.wns.service.AnonymousBizServant;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.util.WupTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.access.AccessServerStub;

/**
 * Sessions of SessionManager over the native connection (stand-in library in target/native) to the
 * access-server stand-in, which the debug server points at as WnsClient.setDebugIp does.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionNetworkTest {
	/**
	 * Every business request and every push in these tests uses this uin.
	 */
	private static final long UIN = 20010L;
	/**
	 * In milliseconds: the bound for each queue poll and stub await, and also the timeout given to
	 * each request.
	 */
	private static final long WAIT = 20000;

	/**
	 * Shared across tests, which is why setUp and tearDown both close its sessions.
	 */
	private final SessionManager sm = SessionManager.Instance();
	/**
	 * Filled by the handler on eventThread and drained by awaitEvent.
	 */
	private final BlockingQueue<Message> events = new LinkedBlockingQueue<Message>();
	private HandlerThread eventThread;
	private AccessServerStub server;

	@Before
	public void setUp() throws Exception {
		// the client part WnsBinder gets from the app: its description and its event messenger
		eventThread = new HandlerThread("client-events");
		eventThread.start();
		Bundle b = new Bundle();
		b.putParcelable(Const.IPC.ClientInfo, new Client(1000, 1, "1.0", "1", "V1_AND_TEST", 0));
		b.putParcelable(Const.IPC.ClientNotifier, new Messenger(new Handler(eventThread.getLooper()) {
			@Override
			public void handleMessage(Message m) {
				// Copied with obtain because the looper recycles m once handleMessage returns.
				events.add(Message.obtain(m));
			}
		}));
		// Set before any session opens, so state events have a messenger to go to.
		WnsBinder.Instance.setClientInfo(b);
		// Clears sessions a previous test left open on an older port before the new stub starts.
		closeSessions();
		server = new AccessServerStub(-1).start();
		pointAt(server.port());
	}

	@After
	public void tearDown() throws Exception {
		closeSessions();
		server.stop();
		eventThread.quit();
	}

	/** Logs the anonymous account out; with no account left, every session closes. */
	private void closeSessions() throws Exception {
		WnsBinder.Instance.logout(new RemoteData.LogoutArgs(999L, null, false, false), null);
		// 999 is the uin the anonymous servant is kept under, as bizServantFor(999L) shows.
		sm.simpleLogOff(999L, false, true);
	}

	private void pointAt(int port) {
		CustomizeServer cs = new CustomizeServer();
		// This type makes the address the debug server, written as host:port.
		cs.setType(Const.Extra.WnsDebugIP);
		cs.setAccAddress("127.0.0.1:" + port);
		sm.setCustomizeServer(cs);
	}

	private Heard send(String cmd, byte[] body, boolean tlv, Heard h) {
		// The timeout WAIT fits in an int; h is returned so callers can chain success() or next().
		sm.sendData(UIN, body, cmd, tlv, false, 1, (int) WAIT, null, (byte) 0, h);
		return h;
	}

	private void awaitEvent(int what, int arg1, int arg2) throws InterruptedException {
		// One deadline for the whole wait: each poll waits only the time left, and a poll past the
		// deadline returns null at once and ends the loop.
		long end = System.currentTimeMillis() + WAIT;
		Message m;
		while ((m = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			// Events that don't match are dropped, so successive awaits also check the order in
			// which events arrive.
			if (m.what == what && m.arg1 == arg1 && m.arg2 == arg2) {
				return;
			}
		}
		fail("no event " + what + " (" + arg1 + ", " + arg2 + ")");
	}

	private static List<String> commands(List<QmfUpstream> ups) {
		List<String> cmds = new ArrayList<String>();
		for (QmfUpstream up : ups) {
			cmds.add(up.ServiceCmd);
		}
		return cmds;
	}

	@Test
	public void sessionOpensAndStateReachesServantsAndClient() throws Exception {
		// The anonymous login opens the session, and the registerPush below adds scene 77 for uin
		// 999.
		WnsBinder.Instance.loginAnonymousFromService(true);
		((AnonymousBizServant) WnsBinder.Instance.bizServantFor(999L)).setAnonymousId("anony-1");
		sm.registerPush(999L, true, 0, (short) 77, "", "");

		assertNotNull(server.await("wns.handshake", WAIT));
		// Connecting then Connected, in that order, since awaitEvent discards what it skips.
		awaitEvent(Const.Event.SERVER_STATE_UPDATED, Const.ServerState.NotConnected, Const.ServerState.Connecting);
		awaitEvent(Const.Event.SERVER_STATE_UPDATED, Const.ServerState.Connecting, Const.ServerState.Connected);
		awaitEvent(Const.Event.ON_MASTER_SESSION_UPDATE, 0, 0);
		// the servant heard 1 -> 3 and registered again with its own scene (0) beside ours (77)
		HashSet<Short> scenes = new HashSet<Short>();
		// Two registers are expected, one per scene; they are gathered in a set because their
		// order isn't fixed.
		for (int i = 0; i < 2; i++) {
			QmfUpstream up = server.await("wns.anony.register", WAIT);
			assertNotNull(up);
			scenes.add(WupTool.decodeWup(WnsCmdPushRegisterReq.class, up.BusiBuff).scene);
		}
		assertEquals(new HashSet<Short>(Arrays.asList((short) 0, (short) 77)), scenes);
	}

	@Test
	public void requestBeforeOpenIsCachedAndSentOnceItOpens() throws Exception {
		// Nothing is connected yet, so the request can't go out at once.
		assertEquals(Const.ServerState.NotConnected, sm.getServerState());
		Heard h = send("app.echo", new byte[] { 1, 2, 3 }, false, new Heard());
		assertArrayEquals(new byte[] { 1, 2, 3 }, h.success().BusiBuff);
		// The echo comes after the handshake, so the request waited for the session to open.
		assertEquals(Arrays.asList("wns.handshake", "app.echo"), commands(server.received()));
	}

	@Test
	public void refusedConnectionReportsTheOpenFailure() throws Exception {
		// Port 0 lets the system pick a free port; closing it at once leaves a port where
		// connecting is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		pointAt(closed.getLocalPort());
		Heard h = send("app.echo", new byte[] { 1 }, false, new Heard());
		// tcp, then http, both refused: the cached request fails with "wns not ready"
		assertEquals(520, h.next());
		awaitEvent(Const.Event.SERVER_STATE_UPDATED, Const.ServerState.Connecting, Const.ServerState.NotConnected);
		assertEquals(Const.ServerState.NotConnected, sm.getServerState());
	}

	@Test
	public void droppedConnectionResendsUnsentRequestsOnTheNextSession() throws Exception {
		final Heard second = new Heard();
		// This listener runs on the connection's thread, so the drop and the second send happen
		// before that thread sees the peer close.
		Heard first = new Heard() {
			@Override
			public void onDataSendSuccess(long uin, int code, Object data, boolean more) {
				// on the connection's thread: the peer closes, and the next request is handed over
				// before that thread reads the close
				server.drop();
				send("app.second", new byte[] { 2 }, false, second);
				super.onDataSendSuccess(uin, code, data, more);
			}
		};
		// Waits until the first reply has arrived, and with it the drop and the second send.
		send("app.first", new byte[] { 1 }, false, first).success();
		assertArrayEquals(new byte[] { 2 }, second.success().BusiBuff);
		// The second handshake shows the second request went out on a new session rather than the
		// dropped one.
		assertEquals(Arrays.asList("wns.handshake", "app.first", "wns.handshake", "app.second"),
				commands(server.received()));
	}

	@Test
	public void businessRequestEchoesAndTlvReplyArrivesInChunks() throws Exception {
		Heard echo = send("app.echo", "hello".getBytes("UTF-8"), false, new Heard());
		assertArrayEquals("hello".getBytes("UTF-8"), echo.success().BusiBuff);

		// The i * 7 pattern, cut to a byte, makes any misplaced or missing chunk change the joined
		// bytes.
		byte[] body = new byte[3000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 7);
		}
		Heard tlv = send(AccessServerStub.CMD_TLV, body, true, new Heard());
		tlv.success();
		// The head reply says more is coming, and the chunks then arrive as progress callbacks.
		assertTrue(tlv.hasMore);
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		int n = 0;
		Object[] chunk;
		// Each chunk is {hasNext, data}; the loop stops at the first chunk whose hasNext is false,
		// after 3 chunks here.
		do {
			chunk = (Object[]) tlv.next();
			chunks.write((byte[]) chunk[1]);
			n++;
		} while ((Boolean) chunk[0]);
		assertEquals(3, n);
		// The chunks joined in order give back the 3000 bytes that were sent.
		assertArrayEquals(body, chunks.toByteArray());
	}

	@Test
	public void httpModeCarriesARequestAndItsReply() throws Exception {
		// the tcp session's handshake is refused, so the debug server's http profile opens
		server.answerNext("wns.handshake", AccessServerStub.CODE_BAD_REQUEST);
		Heard h = new Heard();
		// Built directly rather than through send, so the protocol it was carried over can be read
		// afterwards.
		TransferRequest req = new TransferRequest(UIN, new byte[] { 7, 8 }, "app.echo", false, false, 1, (int) WAIT,
				null, (byte) 0, 0, h);
		sm.executeRequest(req);
		assertArrayEquals(new byte[] { 7, 8 }, h.success().BusiBuff);
		// The protocol recorded on the request shows which transport carried it.
		assertEquals(2, req.getProtocol());
	}

	@Test
	public void serverPushReachesItsHandlerAndIsAcked() throws Exception {
		// pushes are handled for a servant of the uin or the anonymous one
		WnsBinder.Instance.loginAnonymousFromService(true);
		send("app.echo", new byte[] { 1 }, false, new Heard()).success(); // the stand-in pushes where the uin spoke last
		assertTrue(server.push(UIN, "nodot", new byte[] { 1 }, false)); // no handler: dropped, stream goes on
		assertTrue(server.push(UIN, "GroupPush.news", "news".getBytes("UTF-8"), true));
		// the ack goes out only once the handler has handed the push on
		QmfUpstream ack = server.await("GroupService.PushAck", WAIT);
		assertNotNull(ack);
		PushAckReq a = WupTool.decodeWup(PushAckReq.class, ack.BusiBuff);
		assertEquals("GroupPush.news", a.cmd);
		// The attach text is also the assertion message, so a failure shows what came back.
		assertTrue(a.attach, a.attach.startsWith("stub-"));
	}

	/** What a request's listener hears in order: the reply, a failure code, TLV chunks {hasNext, data}. */
	private static class Heard implements OnDataSendListener {
		/**
		 * Mixed types: reply data, Integer failure codes and Object[] chunks, which callers cast
		 * to what they expect.
		 */
		final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
		/**
		 * Volatile because the callback thread writes it and the test thread reads it.
		 */
		volatile boolean hasMore;

		@Override
		public void onDataSendSuccess(long uin, int code, Object data, boolean more) {
			// Set before the add, so a reader that has taken the item from the queue also sees
			// this value.
			hasMore = more;
			heard.add(data);
		}

		@Override
		public void onDataSendFailed(long uin, int code, String msg) {
			heard.add(code);
		}

		@Override
		public void onDataSendProgress(long uin, boolean next, byte[] data) {
			heard.add(new Object[] { next, data });
		}

		/**
		 * Returns null after WAIT, so a missing callback fails at the caller's cast or assertion.
		 */
		Object next() throws InterruptedException {
			return heard.poll(WAIT, TimeUnit.MILLISECONDS);
		}

		QmfDownstream success() throws InterruptedException {
			Object o = next();
			// The message is the object itself, so a failure code or chunk shows in the failure.
			assertTrue(String.valueOf(o), o instanceof QmfDownstream);
			return (QmfDownstream) o;
		}
	}
}
