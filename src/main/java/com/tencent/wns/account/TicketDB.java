package com.tencent.wns.account;

import com.tencent.wns.account.storage.AbsStorage;
import com.tencent.wns.auth.AuthManager;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;
import com.tencent.wns.wtlogin.WtHelper;

import java.util.HashMap;
import java.util.Map;

import oicq.wlogin_sdk.request.WUserSigInfo;

/**
 * Ticket store of the service. B2 lives in memory and in the LoginInfo table under the uin and the
 * account's login type, so the client's fallback AccountDB.getCachedB2Ticket(uin, loginType) reads
 * the same row. A2 comes from the sign-in library's local sig.
 *
 * Lock order: the login type is looked up (AuthManager, which locks its clients) before this
 * class's lock is taken, never inside it, since AuthManager.setUid calls in here holding its lock.
 */
public final class TicketDB {

	/**
	 * B2 ticket in use per uin, filled from storage on first read and guarded by the class lock
	 * together with last. A miss in storage is not cached, so later calls read storage again.
	 */
	private static final Map<Long, B2Ticket> current = new HashMap<Long, B2Ticket>();

	/** The ticket each latest save replaced, for replies still keyed by it; memory only. */
	private static final Map<Long, B2Ticket> last = new HashMap<Long, B2Ticket>();

	private TicketDB() {
	}

	public static AbsStorage getStorage() {
		return AccountDB.getStorage();
	}

	public static long toUin(String name) {
		return AccountDB.toUin(name);
	}

	private static int loginTypeOf(long uin) {
		return AuthManager.getInstance().getLoginType(String.valueOf(uin));
	}

	/**
	 * Memory first. On a miss the login type is looked up with no lock held (see the lock order
	 * above), and then the map is checked again before storage is read.
	 */
	public static B2Ticket getLocalB2Ticket(long uin) {
		synchronized (TicketDB.class) {
			B2Ticket b2 = current.get(uin);
			if (b2 != null) {
				return b2;
			}
		}
		int loginType = loginTypeOf(uin);
		synchronized (TicketDB.class) {
			// Another thread may have filled the entry while the lock was released for the login
			// type lookup.
			B2Ticket b2 = current.get(uin);
			if (b2 == null) {
				b2 = getStorage().getB2Ticket(String.valueOf(uin), loginType);
				if (b2 != null) {
					current.put(uin, b2);
				}
			}
			return b2;
		}
	}

	public static synchronized B2Ticket get_Last_LocalB2Ticket(long uin) {
		return last.get(uin);
	}

	/**
	 * A null ticket changes nothing. The ticket object is kept as it is (callers may share it).
	 */
	public static void saveB2Ticket(long uin, B2Ticket b2, int loginType) {
		if (b2 == null) {
			return;
		}
		synchronized (TicketDB.class) {
			B2Ticket old = current.put(uin, b2);
			// Saving the same object again must not overwrite last with the ticket still in use.
			if (old != null && old != b2) {
				last.put(uin, old);
			}
			// Written under the same lock as the maps, so concurrent saves reach memory and the
			// row in the same order.
			getStorage().updateB2Ticket(String.valueOf(uin), b2, loginType);
		}
	}

	public static void saveB2Ticket(long uin, B2Ticket b2) {
		if (b2 != null) {
			saveB2Ticket(uin, b2, loginTypeOf(uin));
		}
	}

	/**
	 * persist false keeps the ticket in memory only.
	 */
	public static void saveB2Ticket(long uin, B2Ticket b2, boolean persist) {
		if (b2 == null) {
			return;
		}
		if (persist) {
			saveB2Ticket(uin, b2);
		} else {
			synchronized (TicketDB.class) {
				B2Ticket old = current.put(uin, b2);
				if (old != null && old != b2) {
					last.put(uin, old);
				}
			}
		}
	}

	/**
	 * Only the current ticket and its row go; last keeps the ticket it held.
	 */
	public static void deleteB2Ticket(long uin) {
		int loginType = loginTypeOf(uin);
		synchronized (TicketDB.class) {
			current.remove(uin);
			getStorage().deleteB2Ticket(String.valueOf(uin), loginType);
		}
	}

	public static boolean checkB2Ticket(String nameAccount, long uin) {
		B2Ticket b2 = getLocalB2Ticket(uin);
		// A ticket counts only when both B2 and its GT key are present, the same test Request uses
		// before encrypting with it.
		return b2 != null && b2.getB2() != null && b2.getB2Gt() != null;
	}

	public static byte[] getDeviceUID(long uin) {
		B2Ticket b2 = getLocalB2Ticket(uin);
		return b2 == null ? null : b2.getUid();
	}

	public static A2Ticket getLocalA2Ticket(String nameAccount) {
		// A null or empty name gives null without asking the sign-in library.
		if (nameAccount == null || nameAccount.length() == 0) {
			return null;
		}
		WUserSigInfo sig = WtHelper.getHelper().GetLocalSig(nameAccount, Const.WtLogin.APPID_WNS);
		return sig == null ? null : WtHelper.createA2Ticket(sig);
	}

	public static A2Ticket getLocalA2Ticket(long uin) {
		return getLocalA2Ticket(String.valueOf(uin));
	}
}
