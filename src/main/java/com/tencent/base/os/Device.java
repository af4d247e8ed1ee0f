package com.tencent.base.os;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.NetworkType;

/**
 * Device facts grouped by topic.
 */
public class Device {
	public static class Network {
		public static NetworkType getType() {
			return NetworkDash.getType();
		}
	}
}
