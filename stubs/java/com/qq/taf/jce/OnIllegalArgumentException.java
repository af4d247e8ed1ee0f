// Stand-in for com.qq.taf.jce.OnIllegalArgumentException of the JCE (TAF) serialization library.
package com.qq.taf.jce;

import java.nio.ByteBuffer;

/**
 * Told when a JceOutputStream cannot grow its buffer; the exception is thrown on afterwards.
 */
public interface OnIllegalArgumentException {

	/**
	 * @param e      the failure of the allocation
	 * @param bs     the buffer written so far
	 * @param oldLen its capacity
	 * @param newLen the capacity that was asked for
	 */
	void onException(IllegalArgumentException e, ByteBuffer bs, int oldLen, int newLen);
}
