/*
 * An immutable reading that getCurrState compares with the previous one, so equals decides what
 * counts as a change worth notifying.
 */
package com.tencent.base.os.info;

/**
 * A reading of the active network: availability, type and APN name. Two readings are equal when
 * all three are.
 */
public class NetworkState {

	private final boolean available;

	private final NetworkType type;

	private final String apnName;

	NetworkState(boolean available, NetworkType type, String apnName) {
		this.available = available;
		this.type = type;
		this.apnName = apnName;
	}

	public boolean isAvailable() {
		return available;
	}

	public NetworkType getType() {
		return type;
	}

	public String getApnName() {
		return apnName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NetworkState)) {
			return false;
		}
		NetworkState s = (NetworkState) o;
		// apnName is compared null-safely, so two readings with null names are equal.
		return available == s.available && type == s.type
				&& (apnName == null ? s.apnName == null : apnName.equals(s.apnName));
	}

	@Override
	public int hashCode() {
		// Consistent with equals: it combines the same three fields, with multipliers 31 and 961
		// (31 squared).
		return (available ? 1 : 0) + 31 * type.hashCode() + 961 * (apnName == null ? 0 : apnName.hashCode());
	}

	@Override
	public String toString() {
		return "NetworkState[" + available + ", " + type + ", " + apnName + "]";
	}
}
