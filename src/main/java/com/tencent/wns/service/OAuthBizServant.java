package com.tencent.wns.service;

import com.tencent.wns.account.TicketDB;
import com.tencent.wns.auth.AuthManager;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;

/**
 * Servant of an account signed in through a third party (login types 1, 3, 7 and 8). There is no
 * A2 to refresh, so an expired ticket means the app has to sign in again.
 */
class OAuthBizServant extends AbstractBizServant {

	OAuthBizServant(WnsBinder parent, String[] savedInstance) {
		super(parent, savedInstance);
	}

	OAuthBizServant(WnsBinder parent, String account, boolean guest) {
		super(parent, account, guest);
	}

	OAuthBizServant(WnsBinder parent, String account, boolean guest, boolean pushEnabled, int pushFlag) {
		super(parent, account, guest, pushEnabled, pushFlag);
	}

	/**
	 * The uin comes from the OAuth client saved at sign-in; an unknown account gets 0.
	 */
	@Override
	public void setNameAccount(String nameAccount) {
		super.setNameAccount(nameAccount);
		// A negative uin is clamped to 0, so an unknown account gets 0.
		setAccountUin(Math.max(AuthManager.getInstance().getUin(nameAccount), 0L));
	}

	@Override
	protected boolean isVKeyAvaliable(String key) {
		return false;
	}

	@Override
	protected void updateTicket(int errCode) {
		dropTicket(this, errCode);
	}

	/**
	 * The B2 cannot be renewed without A2: the waiting calls are dropped, the dead B2 is deleted
	 * and the app is told the auth failed (event 5).
	 */
	static void dropTicket(AbstractBizServant servant, int errCode) {
		WnsLog.w(servant.TAG, "Ticket of " + servant.getAccountUin() + " expired, err = " + errCode);
		// The waiting callbacks are cleared while holding the list's own monitor.
		synchronized (servant.afterUpdateCallbacks) {
			servant.afterUpdateCallbacks.clear();
		}
		// Deleted only after the callbacks are gone, so none of them runs against the dropped
		// ticket.
		TicketDB.deleteB2Ticket(servant.getAccountUin());
		WnsNotify.sendEvent(Const.Event.AUTH_FAIL, errCode, servant.getNameAccount());
	}

	@Override
	public String toString() {
		// The serial is the login type, which instanceFactory maps back to this class. If the
		// OAuth client is gone, 1 still restores an OAuth servant.
		int loginType = AuthManager.getInstance().getLoginType(getNameAccount());
		if (loginType != 1 && loginType != 3 && loginType != 7 && loginType != 8) {
			loginType = 1;
		}
		// The serial must be a login type that instanceFactory maps back to this class, hence the
		// fallback to 1.
		return WnsBinder.protection(this, loginType);
	}
}
