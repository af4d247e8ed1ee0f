package com.tencent.wns.service;

import android.text.TextUtils;

import com.tencent.wns.data.Const;
import com.tencent.wns.data.Option;

/**
 * Servant of the anonymous account (uin 999). Push is registered only once the server has given
 * the anonymous id, which every later request of this account carries.
 */
public class AnonymousBizServant extends AbstractBizServant {

	/**
	 * Serial that toString passes to WnsBinder.protection.
	 */
	private static final int SERIAL = 2;

	/**
	 * Key under which AnonyAuthHelper persists the id.
	 */
	private static final String KEY_ANONYID = "anony_id";

	/**
	 * No initializer: allowRegPush can run inside the super constructor, before field
	 * initializers would.
	 */
	private volatile String anonymousId;

	public AnonymousBizServant(WnsBinder parent, String[] savedInstance) {
		super(parent, savedInstance);
	}

	public AnonymousBizServant(WnsBinder parent, boolean pushEnabled) {
		// Account "999", not a guest, push flag 0.
		super(parent, "999", false, pushEnabled, 0);
	}

	@Override
	public void setNameAccount(String nameAccount) {
		super.setNameAccount(nameAccount);
		// The uin is fixed to the anonymous uin, whatever name is given.
		setAccountUin(Const.Login.AnonymousUin);
	}

	public void setAnonymousId(String anonymousId) {
		this.anonymousId = anonymousId;
	}

	/**
	 * Falls back to the persisted id, so a recovered servant has it before any auth.
	 */
	public String getAnonymousId() {
		String id = anonymousId;
		// The stored id is read again on every call while the field is empty; it is not cached
		// here.
		return TextUtils.isEmpty(id) ? Option.getString(KEY_ANONYID, "") : id;
	}

	@Override
	public boolean isAnonymous() {
		return true;
	}

	@Override
	protected boolean allowRegPush() {
		// Push registration waits until an id exists, either in memory or persisted.
		return !TextUtils.isEmpty(getAnonymousId());
	}

	@Override
	protected boolean isVKeyAvaliable(String key) {
		return false;
	}

	/**
	 * The dead B2 of 999 must go, or the auth shortcut would reuse it.
	 */
	@Override
	protected void updateTicket(int errCode) {
		// Same handling as an OAuth account: callbacks are dropped, B2 is deleted and AUTH_FAIL is
		// sent.
		OAuthBizServant.dropTicket(this, errCode);
	}

	@Override
	public String toString() {
		return WnsBinder.protection(this, SERIAL);
	}
}
