package com.tencent.base.os.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.tencent.base.Global;

import java.net.InetAddress;

public class DnsDash {

	/**
	 * The DNS servers of the active network, read afresh and comma-joined; "" if none is known.
	 */
	public static String updateLocalDns() {
		StringBuilder sb = new StringBuilder();
		try {
			ConnectivityManager cm = (ConnectivityManager) Global.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = cm.getActiveNetwork();
			// With no active network or no link properties, the result stays empty.
			LinkProperties lp = (network == null) ? null : cm.getLinkProperties(network);
			if (lp != null) {
				for (InetAddress dns : lp.getDnsServers()) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					// The order is that of getDnsServers. Two servers give "first,second", with no
					// spaces.
					sb.append(dns.getHostAddress());
				}
			}
		} catch (Throwable e) {
			// also before API 23, which has no getActiveNetwork
			return "";
		}
		return sb.toString();
	}
}
