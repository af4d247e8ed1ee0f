package com.tencent.wns.session;

/**
 * Chooses the access servers SessionManager opens sessions to: a first batch on reset, then one
 * more batch each time a session fails, and remembers the server that connected.
 */
public abstract class IServerManager {

	/**
	 * @param isBackGroud true when the service runs in the background (or a reset was asked for),
	 *            so remembered servers are skipped
	 * @return the first servers to open; may be empty, and may hold null entries
	 */
	public abstract ServerProfile[] reset(boolean isBackGroud);

	/**
	 * When true, open passes true to reset, as it does in the background, so remembered servers
	 * are skipped.
	 */
	public abstract boolean isNeedReset();

	/**
	 * @return the servers to try after serverProfile failed with failReason, or null when there is
	 *         nothing left; the array may hold null entries
	 */
	public abstract ServerProfile[] getNext(ServerProfile serverProfile, int failReason);

	/**
	 * Remembers a server whose session became the master.
	 */
	public abstract boolean save(ServerProfile serverProfile);

	/**
	 * When false, SessionManager.open replaces a custom manager with MutiServerManager for that
	 * open.
	 */
	public abstract boolean isSupport();
}
