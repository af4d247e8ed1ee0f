package com.tencent.wns.config;

import com.tencent.base.data.Convert;

/**
 * One server address from the config lists: dotted IPv4 text, port, list type and operator code.
 */
public class IpInfo {
	/**
	 * The no-argument constructor leaves ip "" and the numbers 0.
	 */
	public String ip = "";
	public int port = 0;
	public int type = 0;
	public int operator = 0;
	public String remark = null;

	public IpInfo() {
	}

	/**
	 * An address that is not exactly four bytes (for example an empty array) gives ip "".
	 */
	public IpInfo(byte[] ip, int port, int type, int operator) {
		// A null array gives "" too, so ip is never null after this constructor.
		this.ip = (ip == null || ip.length != 4) ? "" : Convert.IPv4ToStr(ip);
		this.port = port;
		this.type = type;
		this.operator = operator;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "[ip=" + ip + ", port=" + port + ", type=" + type + ", operator=" + operator
				+ ", remark=" + remark + "]";
	}
}
