package com.tencent.wns.speedtest;

import java.io.Serializable;

/**
 * Request counters of one server, kept in ScoreServerDataList and serialized to file "scoremap".
 */
public class ScoreServerData implements Serializable {
	private static final long serialVersionUID = -2719336517962487451L;

	String mServerIP = null;
	int mRecentlyRequestNum = 0;
	int mRecentlySlowRequestNum = 0;
	int mTotalRequestNum = 0;
	int mTotalSlowRequestNum = 0;

	@Override
	public String toString() {
		// Pairs print as all/slow, e.g. "recently = 10/2" is 10 requests, 2 of them slow.
		return "[ip = " + mServerIP + ",recently = " + mRecentlyRequestNum + "/" + mRecentlySlowRequestNum
				+ ",total = " + mTotalRequestNum + "/" + mTotalSlowRequestNum + "]";
	}
}
