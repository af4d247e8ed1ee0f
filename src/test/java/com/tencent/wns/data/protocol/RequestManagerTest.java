/*
 * Checks how RequestManager routes replies. A reply whose seq matches a request in the map goes to
 * that request's listener exactly once, and the request leaves the map. A reply with command
 * GroupPush.news goes to the handler stored under GroupPush. The push part needs a servant, so the
 * test makes one through an anonymous login on the binder singleton and logs out again in finally.
 */
package com.tencent.wns.data.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.wns.data.push.IPush;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.service.WnsBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	/**
	 * Builds a reply with the given seq and command and a one-byte body.
	 */
	private static QmfDownstream downstream(int seq, String cmd) {
		QmfDownstream d = new QmfDownstream();
		d.Seq = seq;
		d.ServiceCmd = cmd;
		d.BusiBuff = new byte[] { 1 };
		return d;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void replyReachesItsRequestOnceAndPushItsHandler() throws Exception {
		// Copy-on-write, so adds from any thread are seen by the assertions without extra locking.
		final List<Object> got = new CopyOnWriteArrayList<Object>();
		TransferRequest req = new TransferRequest(30003L, new byte[1], "app.cmd", false, false, 2, 1000, null,
				(byte) 0, 0, new OnDataSendListener() {
					public void onDataSendSuccess(long uin, int errCode, Object data, boolean hasMore) {
						got.add(data);
					}

					public void onDataSendFailed(long uin, int errCode, String errMsg) {
						got.add(errCode);
					}

					public void onDataSendProgress(long uin, boolean hasNext, byte[] data) {
					}
				});
		// Constructed with null; the test drives it only through its request map and
		// handleResponse.
		RequestManager mgr = new RequestManager(null);
		// The request is stored under its own seq number, the key the reply below carries.
		mgr.getRequestMap().put(req.getSeqNo(), req);
		QmfDownstream rsp = downstream(req.getSeqNo(), "app.cmd");
		mgr.handleResponse(30003L, false, false, rsp, 0);
		// The same reply a second time finds no request, since the first one removed it, so got
		// stays at one entry.
		mgr.handleResponse(30003L, false, false, rsp, 0);
		assertEquals(1, got.size());
		// The listener receives the reply object itself.
		assertSame(rsp, got.get(0));
		assertTrue(mgr.isEmpty());

		// a push is dispatched only while a servant exists
		Field f = RequestManager.class.getDeclaredField("pushMap");
		// pushMap is reached by reflection and given a handler for GroupPush directly.
		f.setAccessible(true);
		((Map<String, IPush>) f.get(mgr)).put("GroupPush", new IPush() {
			public boolean handlePush(QmfDownstream stream) {
				// Only handlePushAsync records anything, so a second entry in got shows the push
				// took the async path.
				return false;
			}

			public void handlePushAsync(QmfDownstream stream, HandlePushCallback cb) {
				got.add(stream);
			}
		});
		WnsBinder.Instance.loginAnonymousFromService(false);
		try {
			// Reuses the seq of the request that was already removed, so only the command can
			// route this reply.
			QmfDownstream push = downstream(req.getSeqNo(), "GroupPush.news");
			mgr.handleResponse(999L, false, false, push, 0);
			assertEquals(2, got.size());
			assertSame(push, got.get(1));
		} finally {
			// Clears the binder state the anonymous login changed, so the shared singleton does
			// not carry it into later tests.
			WnsBinder.Instance.logout(new RemoteData.LogoutArgs(999L, null, false, false), null);
		}
	}
}
