/*
 * Checks that an OAuth client written out by toString and cut on "|" comes back from clientFactory
 * with the same fields, with or without user info, and that a line whose number field doesn't
 * parse yields null rather than an exception.
 */
package com.tencent.wns.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.tencent.wns.data.UserId;
import com.tencent.wns.data.UserInfoObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthClientTest {

	/**
	 * The persisted line reads back although split drops its trailing empty fields (no user
	 * info); separators inside values don't break it; a broken number gives null.
	 */
	@Test
	public void persistedLineReadsBack() {
		// The open id holds both "|" and ";", so it only survives the trip if toString encodes
		// those characters inside values.
		ConcreteOAuthClient c = new ConcreteOAuthClient("open|id;x", new UserId("uid-1", 20150L), null,
				new OAuthToken("ref", 1, 2), true);
		c.setLoginType(3);

		OAuthClient back = OAuthClient.clientFactory(c.toString().split("\\|"));
		assertEquals("open|id;x", back.getOpenId());
		assertEquals("uid-1", back.getUid());
		assertEquals(20150L, back.getUin());
		assertEquals(3, back.getLoginType());
		assertEquals(true, back.isRegister);
		assertNull(back.getAccToken());
		assertEquals("ref", back.getRefToken().getToken());
		// The token was built with 1 and 2; only its text and the expire time 2 are checked on the
		// copy.
		assertEquals(2, back.getRefToken().expireTime);
		assertNull(back.userInfo);

		UserInfoObj u = new UserInfoObj();
		u.setNickName("昵称");
		c.userInfo = u;
		assertEquals("昵称", OAuthClient.clientFactory(c.toString().split("\\|")).userInfo.getNickName());
		// No raw ";" appears even with user info present, so the one in the open id was encoded.
		assertFalse(c.toString().contains(";"));

		assertNull(OAuthClient.clientFactory("a|b|notanumber".split("\\|")));
	}
}
