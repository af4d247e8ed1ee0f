package com.tencent.wns.oauth;

import android.util.Base64;

import com.tencent.wns.data.UserId;
import com.tencent.wns.data.UserInfoObj;

import java.nio.charset.Charset;

/**
 * A signed-in OAuth account as AuthManager keeps it. toString is the line AuthManager persists and
 * clientFactory reads back.
 */
public abstract class OAuthClient {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Number of '|' separated fields of the persisted line. */
	private static final int FIELDS = 18;

	public String openId;

	public UserId userId;

	public OAuthToken accToken;

	public OAuthToken refToken;

	public int loginType;

	public boolean isRegister;

	public UserInfoObj userInfo;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public UserId getUserId() {
		return userId;
	}

	public void setUserId(UserId userId) {
		this.userId = userId;
	}

	/**
	 * Null when there is no UserId.
	 */
	public String getUid() {
		return userId == null ? null : userId.uid;
	}

	/** A new UserId, since AccountInfo objects may share the old one. */
	public void setUid(String uid) {
		userId = new UserId(uid, getUin());
	}

	public long getUin() {
		// 0 when there is no UserId. This is also what toString writes then.
		return userId == null ? 0 : userId.uin;
	}

	public void setUin(long uin) {
		// Keeps the current uid and, like setUid, replaces the UserId rather than changing it.
		userId = new UserId(getUid(), uin);
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public OAuthToken getRefToken() {
		return refToken;
	}

	public void setRefToken(OAuthToken refToken) {
		this.refToken = refToken;
	}

	public OAuthToken getAccToken() {
		return accToken;
	}

	public void setAccToken(OAuthToken accToken) {
		this.accToken = accToken;
	}

	/**
	 * For logs: no tokens.
	 */
	public String toSimpleString() {
		return "OAuthClient [openId=" + openId + ", uid=" + getUid() + ", uin=" + getUin() + ", loginType="
				+ loginType + ", isRegister=" + isRegister + "]";
	}

	/**
	 * The persisted line, fields joined by '|' in this order: openId, uid, uin, loginType,
	 * isRegister, accToken (token, createTime, expireTime), refToken (same three), userInfo
	 * (nickName, city, closed, country, gender, logo, province). Strings are Base64 of their UTF-8,
	 * so neither '|' nor ';' appears inside a field; null and absent values are empty.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(enc(openId)).append('|');
		sb.append(enc(getUid())).append('|');
		// A null UserId is written as uin 0 and an empty uid. It reads back as UserId(null, 0),
		// not null.
		sb.append(getUin()).append('|');
		sb.append(loginType).append('|');
		// Written as 1 or 0. When read back, anything other than "1" counts as false.
		sb.append(isRegister ? 1 : 0).append('|');
		appendToken(sb, accToken);
		appendToken(sb, refToken);
		UserInfoObj u = userInfo;
		if (u == null) {
			// Six separators give seven empty fields. Together with the five and 3 + 3 fields
			// before, the line always has 18 fields.
			sb.append("||||||");
		} else {
			sb.append(enc(u.getNickName())).append('|');
			sb.append(enc(u.getCity())).append('|');
			sb.append(u.isClosed() ? 1 : 0).append('|');
			sb.append(enc(u.getCountry())).append('|');
			sb.append(enc(u.getGender())).append('|');
			sb.append(enc(u.getLogo())).append('|');
			// No trailing '|' here, so the last field ends the line.
			sb.append(enc(u.getProvince()));
		}
		return sb.toString();
	}

	/**
	 * The inverse of toString; fields missing at the end count as empty. Null when a field can't be
	 * read.
	 */
	public static OAuthClient clientFactory(String[] fields) {
		if (fields == null) {
			return null;
		}
		// Pads to 18 fields. An array cut short, as String.split does with trailing empty fields,
		// reads as if those fields were empty.
		String[] f = new String[FIELDS];
		for (int i = 0; i < FIELDS; i++) {
			f[i] = i < fields.length && fields[i] != null ? fields[i] : "";
		}
		try {
			ConcreteOAuthClient c = new ConcreteOAuthClient();
			String openId = dec(f[0]);
			// openId is never null after reading. An empty field becomes "", while uid may stay
			// null.
			c.openId = openId == null ? "" : openId;
			// An empty uin reads as 0.
			c.userId = new UserId(dec(f[1]), f[2].length() == 0 ? 0 : Long.parseLong(f[2]));
			c.loginType = f[3].length() == 0 ? 0 : Integer.parseInt(f[3]);
			c.isRegister = "1".equals(f[4]);
			c.accToken = readToken(f, 5);
			c.refToken = readToken(f, 8);
			// A present user info always has its closed flag written.
			if (f[13].length() > 0) {
				UserInfoObj u = new UserInfoObj();
				u.setNickName(dec(f[11]));
				u.setCity(dec(f[12]));
				u.setClosed("1".equals(f[13]));
				u.setCountry(dec(f[14]));
				u.setGender(dec(f[15]));
				u.setLogo(dec(f[16]));
				u.setProvince(dec(f[17]));
				c.userInfo = u;
			}
			return c;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static void appendToken(StringBuilder sb, OAuthToken t) {
		if (t == null) {
			sb.append("|||");
		} else {
			// Three fields, each followed by '|', so the next section always starts at a field
			// boundary.
			sb.append(enc(t.getToken())).append('|').append(t.createTime).append('|').append(t.expireTime).append('|');
		}
	}

	/** A token is present when its creation time was written. */
	private static OAuthToken readToken(String[] f, int at) {
		// A written createTime with an empty expireTime fails to parse, and the client is then
		// null.
		if (f[at + 1].length() == 0) {
			return null;
		}
		return new OAuthToken(dec(f[at]), Long.parseLong(f[at + 1]), Long.parseLong(f[at + 2]));
	}

	private static String enc(String s) {
		// null and "" both become an empty field, and both read back as null.
		return s == null ? "" : Base64.encodeToString(s.getBytes(UTF8), Base64.NO_WRAP);
	}

	private static String dec(String s) {
		// Expects a String, never null. clientFactory has already turned nulls into "".
		return s.length() == 0 ? null : new String(Base64.decode(s, Base64.NO_WRAP), UTF8);
	}
}
