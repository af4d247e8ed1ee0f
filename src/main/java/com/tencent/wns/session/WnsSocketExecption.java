package com.tencent.wns.session;

/**
 * A received byte stream that cannot be framed; errCode is handed to the session as its error.
 */
public class WnsSocketExecption extends Exception {
	/**
	 * A fixed id keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = -6504311543578346171L;

	public int errCode;

	public WnsSocketExecption(String msg, int errCode) {
		super(msg);
		this.errCode = errCode;
	}
}
