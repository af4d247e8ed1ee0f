package com.tencent.wns.session;

import com.tencent.wns.data.protocol.Request;

/**
 * One decrypted TLV chunk of a streamed reply, handed from RequestManager to SessionManager so it
 * is delivered after the head packet of the same request.
 */
public class TlvResponse {
	private final Request request;
	private final boolean isLast;
	/**
	 * Held as given, not copied; later writes to the array change what is delivered.
	 */
	private final byte[] buffer;

	public TlvResponse(Request request, boolean isLast, byte[] buffer) {
		this.request = request;
		this.isLast = isLast;
		this.buffer = buffer;
	}

	public Request getRequest() {
		return request;
	}

	public boolean isLast() {
		return isLast;
	}

	public byte[] getBuffer() {
		return buffer;
	}
}
