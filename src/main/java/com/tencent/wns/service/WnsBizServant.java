package com.tencent.wns.service;

import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.wtlogin.WtLoginListener;
import com.tencent.wns.wtlogin.WtLoginResult;
import com.tencent.wns.wtlogin.WtLoginTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Servant of an account signed in through wtlogin (login types 0 and 4). Its A2 can be refreshed
 * locally, so an expired ticket is renewed here before the waiting calls run again.
 */
class WnsBizServant extends AbstractBizServant {

	/**
	 * Protection serial of this servant; instanceFactory maps it back to this class.
	 */
	private static final int SERIAL = 0;

	/**
	 * Restores a servant from its saved instance strings.
	 */
	WnsBizServant(WnsBinder parent, String[] savedInstance) {
		super(parent, savedInstance);
	}

	WnsBizServant(WnsBinder parent, String account, boolean guest) {
		super(parent, account, guest);
	}

	WnsBizServant(WnsBinder parent, String account, boolean guest, boolean pushEnabled, int pushFlag) {
		super(parent, account, guest, pushEnabled, pushFlag);
	}

	/**
	 * The uin follows the account name. The super constructors call this before login(), and it is
	 * the only place the uin is set.
	 */
	@Override
	public void setNameAccount(String nameAccount) {
		super.setNameAccount(nameAccount);
		// TicketDB.toUin derives the uin from the account name, so the two never disagree.
		setAccountUin(TicketDB.toUin(nameAccount));
	}

	@Override
	protected boolean isVKeyAvaliable(String key) {
		A2Ticket ticket = TicketDB.getLocalA2Ticket(getNameAccount());
		// Available only when this account's local A2 exists and carries a vkey.
		return ticket != null && ticket.getVkey() != null;
	}

	/**
	 * Runs on the biz thread. Refreshes A2 through wtlogin, then logs in to the server again with a
	 * fresh B2. The calls queued by checkTicketExpired run only when that worked; otherwise they
	 * are dropped and the app is told the auth failed (event 5).
	 */
	@Override
	protected void updateTicket(int errCode) {
		// While set, a nested checkTicketExpired (from the B2 login below) only queues its
		// runnable and posts no second update.
		updateTicketFinished = true;
		try {
			WnsLog.w(TAG, "BEGIN UpdateTicket of " + getAccountUin() + " for err = " + errCode);
			// Written by the wtlogin listener. It stays -1, which counts as failure, if the
			// listener never reports.
			final int[] wtCode = {-1};
			final CountDownLatch latch = new CountDownLatch(1);
			Client client = WnsGlobal.getClient();
			// Asks for an A2 refresh under the WNS appid. Without a Client, the app id sent is 0.
			WtLoginTask task = new WtLoginTask(getNameAccount(), Const.WtLogin.ACTION_A2, null,
					Const.WtLogin.APPID_WNS, Const.WtLogin.APPID_WNS, client == null ? 0 : client.getAppId(), null);
			task.setListener(new WtLoginListener() {
				@Override
				public void onWtLoginComplete(WtLoginTask t, WtLoginResult result) {
					// A null result counts as failure, the same as no answer.
					wtCode[0] = result == null ? -1 : result.getErrCode();
					latch.countDown();
				}
			});
			task.start();
			try {
				// Waits at most DefTimeout ms. A timeout or interrupt leaves the flow to go on
				// with whatever wtCode holds.
				if (!latch.await(Const.WtLogin.DefTimeout, TimeUnit.MILLISECONDS)) {
					WnsLog.w(TAG, "A2 refresh of " + getAccountUin() + " timed out");
				}
			} catch (InterruptedException e) {
				// 被中断时按失败处理
			}

			boolean ok = false;
			if (wtCode[0] == 0) {
				// The old B2 was issued for the old A2; drop it so the login below makes a new one.
				TicketDB.deleteB2Ticket(getAccountUin());
				ensureB2Login();
				// Success is judged by the stored B2 ticket, not by ensureB2Login itself.
				ok = TicketDB.checkB2Ticket(getNameAccount(), getAccountUin());
			}
			WnsLog.w(TAG, "END UpdateTicket of " + getAccountUin() + ", wt = " + wtCode[0] + ", ok = " + ok);

			// Copied and cleared under the lock. Runnables queued while these run wait for the
			// next update, and the list is not locked while they run.
			List<Runnable> callbacks;
			synchronized (afterUpdateCallbacks) {
				callbacks = new ArrayList<Runnable>(afterUpdateCallbacks);
				afterUpdateCallbacks.clear();
			}
			if (ok) {
				for (Runnable r : callbacks) {
					r.run();
				}
			} else {
				// Reports the error that started the update, not the wtlogin code.
				WnsNotify.sendEvent(Const.Event.AUTH_FAIL, errCode, getNameAccount());
			}
		} finally {
			updateTicketFinished = false;
		}
	}

	@Override
	public String toString() {
		return WnsBinder.protection(this, SERIAL);
	}
}
