package com.tencent.wns.session;

import java.io.Serializable;

/**
 * One access server to try: address, optional proxy, protocol (1 = tcp, 2 = http, 0 = invalid) and
 * server type (1 optimal, 2 redirect, 3 recently saved, 4 domain, 5 backup, 6 cdn, 7 debug/custom,
 * 8 score-test pick, 9 free flow). Stored inside RecentlyServerData, so it is serialized to file.
 */
public class ServerProfile implements Serializable {
	/**
	 * Fixed for the same reason as RecentlyServerData's: the profiles are stored in its serialized
	 * form.
	 */
	private static final long serialVersionUID = 6127546375139862215L;

	private String mServerIP = null;
	private int mServerPort = 0;
	private String mProxyIP = null;
	private int mProxyPort = 0;
	private int mProtocol = 0;
	private int mServerType = 0;

	/**
	 * No proxy: the proxy IP is null and the proxy port is 0.
	 */
	public ServerProfile(String serverIP, int serverPort, int protocol, int serverType) {
		this(serverIP, serverPort, null, 0, protocol, serverType);
	}

	public ServerProfile(String serverIP, int serverPort, String proxyIP, int proxyPort,
			int protocol, int serverType) {
		mServerIP = serverIP;
		mServerPort = serverPort;
		mProxyIP = proxyIP;
		mProxyPort = proxyPort;
		mProtocol = protocol;
		mServerType = serverType;
	}

	public String getServerIP() {
		return mServerIP;
	}

	public void setServerIP(String serverIP) {
		mServerIP = serverIP;
	}

	public int getServerPort() {
		return mServerPort;
	}

	public void setmServerPort(int serverPort) {
		mServerPort = serverPort;
	}

	public String getProxyIP() {
		return mProxyIP;
	}

	public void setProxyIP(String proxyIP) {
		mProxyIP = proxyIP;
	}

	public int getPorxyPort() {
		return mProxyPort;
	}

	public void setPorxyPort(int proxyPort) {
		mProxyPort = proxyPort;
	}

	public int getProtocol() {
		return mProtocol;
	}

	public int getServerType() {
		return mServerType;
	}

	public void setServerType(int serverType) {
		mServerType = serverType;
	}

	/**
	 * Same address, port and protocol. The server type and the proxy are ignored, so the recently
	 * saved copy (type 3) matches the list entry it was made from.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ServerProfile)) {
			return false;
		}
		ServerProfile other = (ServerProfile) o;
		// Two null IPs count as equal.
		if (mServerIP == null ? other.mServerIP != null : !mServerIP.equals(other.mServerIP)) {
			return false;
		}
		return mServerPort == other.mServerPort && mProtocol == other.mProtocol;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal profiles hash alike. The
		// proxy and the type must stay out of both.
		int result = (mServerIP == null) ? 0 : mServerIP.hashCode();
		result = 31 * result + mServerPort;
		result = 31 * result + mProtocol;
		return result;
	}

	@Override
	public String toString() {
		String protocol;
		if (mProtocol == 1) {
			protocol = "tcp";
		} else if (mProtocol == 2) {
			protocol = "http";
		} else {
			// An unknown protocol, such as 0 (invalid), prints as its number.
			protocol = String.valueOf(mProtocol);
		}
		return "[ip=" + mServerIP + ", port=" + mServerPort + ", proxy=" + mProxyIP + ":" + mProxyPort
				+ ", protocol=" + protocol + ", type=" + mServerType + "]";
	}
}
