package com.tencent.wns.data.protocol;

import java.nio.ByteBuffer;

/**
 * Header of an upstream WNS packet (all integers big-endian):
 * "wns\0" | total length (4) | version (1) | enc (1) | flags (4) | reserved (4) | uin (8) |
 * ticket length (2) | ticket | session id (4) | seq (4) | body.
 */
public class Stream {
	public static final byte[] WNS = { 0x77, 0x6E, 0x73, 0x00 };
	public static final byte VERSION = 4;
	public static final int RESERVED = 0x00010002;

	public static final int FLAG_COMPRESS = 0x02;
	public static final int FLAG_SNAPPY = 0x04;
	public static final int FLAG_ZIP = 0x08;
	public static final int FLAG_TLV = 0x10;
	public static final int FLAG_SESSION_ID = 0x20;
	public static final int FLAG_PING = 0x100;

	/**
	 * Builds the packet around an already compressed and encrypted body. A null ticket or body is
	 * written as empty.
	 */
	public static byte[] encode(byte encType, int flags, long uin, byte[] ticket, int sessionId, int seqNo, byte[] body) {
		int ticketLen = ticket == null ? 0 : ticket.length;
		int bodyLen = body == null ? 0 : body.length;
		// The fixed header is 36 bytes, plus the ticket and the body. For example, a 10-byte
		// ticket and a 100-byte body give a total of 146.
		int total = 4 + 4 + 1 + 1 + 4 + 4 + 8 + 2 + ticketLen + 4 + 4 + bodyLen;
		ByteBuffer buf = ByteBuffer.allocate(total);
		buf.put(WNS);
		buf.putInt(total);
		buf.put(VERSION);
		buf.put(encType);
		buf.putInt(flags);
		buf.putInt(RESERVED);
		buf.putLong(uin);
		// The length field holds 16 bits, so the ticket must fit in 65535 bytes for the field to
		// match the bytes that follow.
		buf.putShort((short) ticketLen);
		if (ticketLen > 0) {
			buf.put(ticket);
		}
		buf.putInt(sessionId);
		buf.putInt(seqNo);
		if (bodyLen > 0) {
			buf.put(body);
		}
		// The buffer was allocated at exactly total and every byte was written, so the backing
		// array is the whole packet.
		return buf.array();
	}
}
