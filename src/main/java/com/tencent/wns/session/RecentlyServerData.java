package com.tencent.wns.session;

import java.io.Serializable;

/**
 * The tcp and http servers that last connected on one network, and when they were saved. Kept by
 * RecentlyServerDataBase in file "ipmap", so its fields are serialized.
 */
public class RecentlyServerData implements Serializable {
	/**
	 * Fixed so the profiles stored in "ipmap" still deserialize. Changing it makes old files
	 * unreadable.
	 */
	private static final long serialVersionUID = -3254738265198773417L;

	private ServerProfile mRecentlyTcpServerProfile = null;
	private ServerProfile mRecentlyHttpServerProfile = null;
	/**
	 * Stays 0 until setTimeStamp is called.
	 */
	private long mTimeStamp = 0;

	public ServerProfile getRecentlyTcpServerProfile() {
		return mRecentlyTcpServerProfile;
	}

	public void setRecentlyTcpServerProfile(ServerProfile profile) {
		mRecentlyTcpServerProfile = profile;
	}

	public ServerProfile getRecentlyHttpServerProfile() {
		return mRecentlyHttpServerProfile;
	}

	public void setRecentlyHttpServerProfile(ServerProfile profile) {
		mRecentlyHttpServerProfile = profile;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		mTimeStamp = timeStamp;
	}

	@Override
	public String toString() {
		return "tcp = " + mRecentlyTcpServerProfile + ",http = " + mRecentlyHttpServerProfile
				+ ",timeStamp = " + mTimeStamp;
	}
}
