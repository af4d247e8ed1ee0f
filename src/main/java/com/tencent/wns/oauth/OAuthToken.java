package com.tencent.wns.oauth;

/**
 * An access or refresh token. Lifetimes are in milliseconds; expireTime is absolute (epoch ms).
 */
public class OAuthToken {

	private String token;

	long createTime;

	public long expireTime;

	public OAuthToken(String token, long ttlMs) {
		this.token = token;
		this.createTime = System.currentTimeMillis();
		// expireTime is absolute. For example, created at 1000 with ttlMs 500, it expires at 1500.
		this.expireTime = createTime + ttlMs;
	}

	/**
	 * Restores stored times unchanged, so a token read back keeps its original lifetime.
	 */
	OAuthToken(String token, long createTime, long expireTime) {
		this.token = token;
		this.createTime = createTime;
		this.expireTime = expireTime;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		// The token already counts as expired at exactly expireTime.
		return System.currentTimeMillis() >= expireTime;
	}

	/**
	 * A lifetime set by the server counts from the time the token was issued.
	 */
	public boolean isExpired(long ttlMs) {
		// Ignores expireTime. For example, created at 1000 with ttlMs 200, it counts as expired
		// from 1200 on.
		return System.currentTimeMillis() >= createTime + ttlMs;
	}

	@Override
	public String toString() {
		return "OAuthToken [createTime=" + createTime + ", expireTime=" + expireTime + "]";
	}
}
