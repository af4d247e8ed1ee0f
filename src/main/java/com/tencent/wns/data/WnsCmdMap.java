/*
 * Translates between full command names and short codes using a fixed table that the private
 * constructor fills once, inside a singleton created on first use. getShortCommand looks a full
 * name up directly, while getLongCommand scans the table's values, ignoring case, to map a code
 * back. Both return their input unchanged when nothing matches.
 */
package com.tencent.wns.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WnsCmdMap {
	/**
	 * Created on the first call to instance(), which is synchronized so that concurrent first
	 * calls build only one table.
	 */
	private static WnsCmdMap mWnsCmdMap = null;
	Map<String, String> WnsCmd = new HashMap<String, String>();
	private boolean mEnable = false;

	private WnsCmdMap() {
		if (WnsCmd != null) {
			WnsCmd.put("wns.login", "$A1");
			WnsCmd.put("wns.deviceReport", "$A2");
			WnsCmd.put("wns.logoff", "$A3");
			WnsCmd.put("wns.deviceCut", "$A4");
			WnsCmd.put("wns.heartbeat", "$A5");
			WnsCmd.put("wns.serverlist", "$A7");
			WnsCmd.put("wns.speed4test", "$A8");
			WnsCmd.put("wns.push.register", "$A9");
			WnsCmd.put("wns.pushrsp", "$AA");
			WnsCmd.put("wns.logupload", "$AB");
			WnsCmd.put("wns.logcontrol", "$AC");
			WnsCmd.put("wns.forceReportLog", "$AD");
			WnsCmd.put("wns.getconfig", "$AE");
		}
	}

	public synchronized static WnsCmdMap instance() {
		if (mWnsCmdMap == null) {
			mWnsCmdMap = new WnsCmdMap();
		}
		return mWnsCmdMap;
	}

	public void setEnableShortCommand(boolean enable) {
	}

	public boolean enableShortCommand() {
		return false;
	}

	/**
	 * A null input returns null. An unknown name such as "wns.echo" comes back unchanged, while
	 * "wns.login" gives "$A1".
	 */
	public String getShortCommand(String cmd) {
		if (WnsCmd != null) {
			if (cmd != null) {
				String newcmd = WnsCmd.get(cmd);
				if (newcmd == null) {
					newcmd = cmd;
				}
				return newcmd;
			}
		}
		return cmd;
	}

	public String getLongCommand(String cmd) {
		if (WnsCmd != null) {
			// A key that is already a full name is returned untouched. Otherwise a linear search
			// returns the first key whose value matches ignoring case, so "$aa" maps to
			// "wns.pushrsp".
			if (!WnsCmd.containsKey(cmd)) {
				Set<Entry<String, String>> entrys = WnsCmd.entrySet();
				for (Entry<String, String> entry : entrys) {
					String key = entry.getKey();
					String value = entry.getValue();
					if (value != null) {
						if (value.equalsIgnoreCase(cmd)) {
							if (key != null) {
								cmd = key;
							}
							break;
						}
					}
				}
			}
		}
		return cmd;
	}
}
