// Part of the stand-in for the JCE (TAF) serialization library (com.qq.taf.jce).
package com.qq.taf.jce;

/**
 * Bytes that do not hold what the reader asked for: a missing required tag, a wrong wire type, a
 * length beyond the buffer. Unchecked, so WupTool.decodeWup turns it into null.
 */
public class JceDecodeException extends RuntimeException {

	public JceDecodeException(String msg) {
		super(msg);
	}
}
