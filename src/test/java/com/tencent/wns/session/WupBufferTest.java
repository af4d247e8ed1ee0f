/*
 * Feeds byte runs to a WupBuffer and records what its sink gets: whole packets in packets, TLV
 * segments and timeout registrations as strings in events. Packets are built with Stream.encode
 * and segments by hand, so the sink's output can be compared with known bytes. The tests cover
 * packets split and joined across appends, an HTTP response header in front of a packet, TLV
 * segments after a head packet, and foreign bytes failing with code 517.
 */
package com.tencent.wns.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tencent.wns.data.protocol.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WupBufferTest {

	private final List<byte[]> packets = new ArrayList<byte[]>();
	private final List<String> events = new ArrayList<String>();

	private final WupBuffer buffer = new WupBuffer(new WupBufferSink() {
		public boolean OnRecvDownStream(byte[] packet) {
			packets.add(packet);
			return true;
		}

		public boolean OnRecvTlv(boolean isCompressed, boolean isLast, int uncompressLen, byte[] buf) {
			events.add("tlv " + isCompressed + " " + isLast + " " + uncompressLen + " " + Arrays.toString(buf));
			return true;
		}

		public boolean OnAddTimeOut(int seqNo) {
			events.add("timeout " + seqNo);
			return true;
		}
	}, 16);

	private static byte[] packet(int flags, int seq, int bodyLen) {
		// Only the flags, sequence number and body length change between packets; the rest stays
		// fixed.
		return Stream.encode((byte) 2, flags, 7L, new byte[3], 0, seq, new byte[bodyLen]);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** New-style TLV segment: lead byte, length, flag, [uncompressed length], payload, trail byte. */
	private static byte[] segment(int flag, int uncompressLen, byte... payload) {
		// Flag bit 2 marks a compressed segment, which carries the uncompressed length after the
		// flag.
		boolean zip = (flag & 2) != 0;
		// The length counts the whole segment, lead and trail bytes included: segment(3, 9, 4, 5)
		// gives 1 + 4 + 1 + 4 + 2 + 1 = 13.
		int len = 1 + 4 + 1 + (zip ? 4 : 0) + payload.length + 1;
		ByteBuffer b = ByteBuffer.allocate(len).put((byte) 0x28).putInt(len).put((byte) flag);
		if (zip) {
			b.putInt(uncompressLen);
		}
		return b.put(payload).put((byte) 0x29).array();
	}

	@Test
	public void splitAndJoinedPacketsAreCut() throws Exception {
		byte[] p1 = packet(0, 11, 40);
		byte[] p2 = packet(0, 12, 5);
		byte[] all = concat(p1, p2);
		// The first 50 bytes hold no whole packet, yet the sink already has timeout 11, so seq 11
		// was read before p1's body was complete.
		buffer.append(Arrays.copyOfRange(all, 0, 50));
		assertEquals(0, packets.size());
		assertEquals(Arrays.asList("timeout 11"), events);
		// The rest completes p1 and holds all of p2, so one append yields both packets.
		buffer.append(Arrays.copyOfRange(all, 50, all.length));
		assertEquals(2, packets.size());
		assertArrayEquals(p1, packets.get(0));
		assertArrayEquals(p2, packets.get(1));
	}

	@Test
	public void httpHeaderIsStripped() throws Exception {
		byte[] p = packet(0, 13, 9);
		buffer.append(concat(("HTTP/1.1 200 OK\r\nContent-Length: " + p.length + "\r\n\r\n").getBytes(), p));
		assertEquals(1, packets.size());
		assertArrayEquals(p, packets.get(0));
	}

	@Test
	public void tlvSegmentsFollowTheirHeadPacket() throws Exception {
		byte[] head = packet(0x10 | 0x80000, 14, 4);
		byte[] next = packet(0, 15, 2);
		// The flags on the head make the buffer read the bytes after it as TLV segments; after the
		// segment with flag 3 it cuts whole packets again, so next comes through as a packet.
		buffer.append(concat(head, segment(0, 0, (byte) 1, (byte) 2, (byte) 3), segment(3, 9, (byte) 4, (byte) 5), next));
		assertEquals(2, packets.size());
		assertArrayEquals(head, packets.get(0));
		assertArrayEquals(next, packets.get(1));
		assertEquals(Arrays.asList("tlv false false 0 [1, 2, 3]", "tlv true true 9 [4, 5]"), events);
	}

	@Test
	public void foreignBytesFailWith517() {
		try {
			// A request line is neither a packet nor an HTTP response, so append throws instead of
			// waiting for more bytes.
			buffer.append("GET / HTTP/1.1\r\n".getBytes());
			fail();
		} catch (WnsSocketExecption e) {
			assertEquals(517, e.errCode);
		}
	}
}
