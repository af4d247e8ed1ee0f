/*
 * Checks that requests pack into packets the client's own Parser can read back, and that
 * unreadable replies fail their request. setUp gives the binder singleton a client whose QUA is
 * V1_AND_TEST, which the packed bodies must echo. readBack walks a packet in order: the length
 * field, Parser for seq, uin and cryptor, the ticket length that places the encrypted body, an
 * optional unzip, then WUP decoding into QmfUpstream. The failure cases use a Results listener
 * that turns each callback into a string.
 */
package com.tencent.wns.data.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import QMF_PROTOCAL.QmfBusiControl;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.Global;
import com.tencent.base.data.Convert;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfUpstream;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.util.Parser;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.compress.CompressionFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	private static final long UIN = 20002L;

	@Before
	public void setUp() throws Exception {
		Bundle b = new Bundle();
		b.putParcelable(Const.IPC.ClientInfo, new Client(1000, 1, "1.0", "1", "V1_AND_TEST", 0));
		WnsBinder.Instance.setClientInfo(b);
	}

	/** Reads the packet with the client's own Parser (header, key choice) and opens the body. */
	private static QmfUpstream readBack(byte[] packet, Request req) throws Exception {
		// Bytes 4 to 7 hold the total packet length, which must equal the array's length.
		assertEquals(packet.length, Convert.bytesToInt(packet, 4));
		Parser parser = new Parser(packet);
		parser.parse();
		assertEquals(req.getSeqNo(), parser.getSeqNo());
		assertEquals(req.getUIN(), parser.getUin());
		// Bytes 26 and 27 give the ticket length as an unsigned short; the encrypted body starts
		// at 36 plus that length, so a 10-byte ticket puts it at 46.
		int ticketLen = Convert.bytesToUshort(Arrays.copyOfRange(packet, 26, 28));
		// The cryptor comes from the parsed header, so the key follows the packet's own encryption
		// type.
		byte[] body = parser.createCryptor().decrypt(Arrays.copyOfRange(packet, 36 + ticketLen, packet.length));
		// The flags int at offset 10 says whether the body was zipped; it is decompressed only in
		// that case.
		if ((Convert.bytesToInt(packet, 10) & Stream.FLAG_COMPRESS) != 0) {
			body = CompressionFactory.createCompression(CompressionFactory.METHOD.ZIP).decompress(body);
		}
		return WupTool.decodeWup(QmfUpstream.class, body);
	}

	@Test
	public void packedRequestReadsBackForEveryEncType() throws Exception {
		// Sets up the account's tickets before any packing: one through the sign-in helper, and
		// one B2 ticket saved in TicketDB.
		new WtloginHelper(Global.getContext()).GetStWithoutPasswd(String.valueOf(UIN), 549000910L, 549000910L, 1L,
				37088, 0L, null, new WUserSigInfo(), null, null);
		TicketDB.saveB2Ticket(UIN, new B2Ticket(UIN, "b2-ticket".getBytes(), "0123456789abcdef".getBytes(),
				"uid".getBytes()), false);
		byte[] busi = "business bytes".getBytes();
		// enc runs from 1 to 3 and is passed as the encryption type, and also, compared with 2 and
		// 1, as the two boolean arguments, so each pass turns on a different flag.
		for (int enc = 1; enc <= 3; enc++) {
			TransferRequest req = new TransferRequest(UIN, busi, "app.cmd", enc == 2, enc == 1, enc, 1000, null,
					(byte) 0, 0, null);
			byte[] packet = req.executeRequest(0, true);
			// Byte 9 carries the encryption type as given.
			assertEquals(enc, packet[9]);
			int flags = Convert.bytesToInt(packet, 10);
			// Expected flags for each pass: 0x0A for enc 1, FLAG_TLV alone for enc 2, none for enc
			// 3.
			assertEquals(enc == 1 ? 0x0A : enc == 2 ? Stream.FLAG_TLV : 0, flags);
			QmfUpstream up = readBack(packet, req);
			assertEquals(req.getSeqNo(), up.Seq);
			assertEquals(UIN, up.Uin);
			assertEquals("app.cmd", up.ServiceCmd);
			assertArrayEquals(busi, up.BusiBuff);
			assertEquals("V1_AND_TEST", up.Qua);
		}
	}

	@Test
	public void unchangedSessionIdLeavesSessionDataOut() throws Exception {
		EchoRequest req = new EchoRequest(UIN + 1, 3);
		// With a session id and false, the header sets only FLAG_SESSION_ID and carries the id at
		// offset 28.
		byte[] packet = req.executeRequest(0x1234, false);
		assertEquals(Stream.FLAG_SESSION_ID, Convert.bytesToInt(packet, 10));
		assertEquals(0x1234, Convert.bytesToInt(packet, 28));
		QmfUpstream up = readBack(packet, req);
		// Qua, DeviceInfo and Token come back empty or null, so no client data went in; the body
		// keeps its 3 bytes.
		assertEquals("", up.Qua);
		assertEquals("", up.DeviceInfo);
		assertNull(up.Token);
		assertEquals(3, up.BusiBuff.length);

		// The same id with true puts Qua and DeviceInfo back in.
		up = readBack(req.executeRequest(0x1234, true), req);
		assertEquals("V1_AND_TEST", up.Qua);
		assertNotNull(up.DeviceInfo);
	}

	/** A truncated JCE map: neither a body nor an Extra decodes from it. */
	private static final byte[] UNREADABLE = { 8 };

	/** Replies the client can't read end their request with one failure, so the caller hears of it. */
	@Test
	public void unreadableRepliesFailTheRequestOnce() {
		// Both requests read their body from BusiBuff, so the one-byte UNREADABLE body makes each
		// fail once with code 601.
		assertEquals(Arrays.asList("failed 601"),
				answer(new GetUidByBusiIdRequest(1, "code", 0, 1, null), UNREADABLE));
		assertEquals(Arrays.asList("failed 601"), answer(new B2Request(10001), UNREADABLE));
		// no server key in Extra: the body is not read
		assertEquals(Arrays.asList("failed 526"), answer(new NoUinRequest("id", 0), new byte[] { 1 }));

		// an Extra that can't be read, or names an unknown compression
		UniAttribute unknownCompression = new UniAttribute();
		unknownCompression.put("busiCompCtl", new QmfBusiControl(3));
		// Each Extra is tried on a fresh request and listener, so each must produce its own single
		// failure.
		for (byte[] extra : new byte[][] { UNREADABLE, unknownCompression.encode() }) {
			Results results = new Results();
			B2Request request = new B2Request(10001);
			request.setCallback(results);
			QmfDownstream reply = new QmfDownstream();
			reply.Extra = extra;
			request.setStream(reply);
			// Unlike answer, this path runs ResponseManager on the request with the reply set on
			// it, so Extra is what gets read.
			new ResponseManager().handleResponse(request);
			assertEquals(Arrays.asList("failed 601"), results);
		}
	}

	/**
	 * Sets the listener, wraps body as the reply's BusiBuff and calls requestSuccess; the returned
	 * list holds every callback the request made.
	 */
	private static List<String> answer(Request request, byte[] body) {
		Results results = new Results();
		request.setCallback(results);
		QmfDownstream reply = new QmfDownstream();
		reply.BusiBuff = body;
		request.requestSuccess(reply);
		return results;
	}

	/** "ok" or "failed <code>" for each result. */
	private static final class Results extends ArrayList<String> implements OnDataSendListener {
		public void onDataSendSuccess(long uin, int errCode, Object data, boolean hasMore) {
			add("ok");
		}

		public void onDataSendFailed(long uin, int errCode, String errMsg) {
			add("failed " + errCode);
		}

		public void onDataSendProgress(long uin, boolean hasNext, byte[] data) {
		}
	}
}
