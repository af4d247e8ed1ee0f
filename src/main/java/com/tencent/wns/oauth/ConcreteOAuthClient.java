package com.tencent.wns.oauth;

import com.tencent.wns.data.UserId;

import java.util.HashMap;
import java.util.Map;

/**
 * The OAuth client the helpers build. Extras ("b2ticket", "extraBusiBuff", "extraBusiCode") ride
 * along with a reply and are never persisted.
 */
public class ConcreteOAuthClient extends OAuthClient {

	/**
	 * Transient and not part of toString, so extras never reach the persisted line.
	 */
	private final transient Map<String, Object> extras = new HashMap<String, Object>();

	public ConcreteOAuthClient() {
	}

	/**
	 * loginType and userInfo are not set here and stay 0 and null.
	 */
	public ConcreteOAuthClient(String openId, UserId userId, OAuthToken accToken, OAuthToken refToken,
			boolean isRegister) {
		this.openId = openId;
		this.userId = userId;
		this.accToken = accToken;
		this.refToken = refToken;
		this.isRegister = isRegister;
	}

	/**
	 * Synchronized because HashMap is not thread-safe and a reply may add extras from another
	 * thread.
	 */
	public synchronized void addExtra(String key, Object value) {
		extras.put(key, value);
	}

	public synchronized Object getExtra(String key) {
		return extras.get(key);
	}
}
