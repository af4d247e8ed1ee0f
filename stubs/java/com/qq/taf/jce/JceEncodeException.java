// Part of the stand-in for the JCE (TAF) serialization library (com.qq.taf.jce).
package com.qq.taf.jce;

/**
 * A value that the tagged format cannot carry (unsupported type, tag above 255).
 */
public class JceEncodeException extends RuntimeException {

	public JceEncodeException(String msg) {
		super(msg);
	}
}
