package com.tencent.wns.session;

/**
 * Receives what WupBuffer cuts out of the byte stream.
 */
public interface WupBufferSink {
	/** A complete downstream packet. */
	boolean OnRecvDownStream(byte[] packet);

	/** One TLV segment; false rejects it and breaks the stream. */
	boolean OnRecvTlv(boolean isCompressed, boolean isLast, int uncompressLen, byte[] buf);

	/** The head of a long packet has arrived; its request's timeout may be extended. */
	boolean OnAddTimeOut(int seqNo);
}
