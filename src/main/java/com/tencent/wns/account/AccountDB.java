/*
 * Gives static access to stored accounts and login tickets, backed by a database storage built on
 * first use plus two in-memory caches, one from names to uins and one from uins to account
 * records. toUin resolves a name by parsing it as a number or by looking it up, and the account
 * cache is keyed by that uin, so reads, saves and deletes all go through it. Ticket calls pass
 * straight to storage without caching.
 */
package com.tencent.wns.account;

import com.tencent.base.Global;
import com.tencent.base.util.StrUtils;
import com.tencent.wns.account.storage.AbsStorage;
import com.tencent.wns.account.storage.DBStorage;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountDB {
	private static volatile AbsStorage storage = null;

	private static final Map<String, Long> uinCacheMap = Collections.synchronizedMap(new HashMap<String, Long>());
	private static final Map<Long, AccountInfo> accCache = Collections.synchronizedMap(new HashMap<Long, AccountInfo>());

	/**
	 * Created at most once, on first use, under the class lock; the field is volatile so another
	 * thread sees it only when fully built.
	 */
	public static AbsStorage getStorage() {
		if (null == storage) {
			synchronized (AccountDB.class) {
				if (null == storage) {
					storage = new DBStorage(Global.getContext()); 
				}
			}
		}

		return storage;
	} // end getStorage

	/**
	 * Returns 0 for empty text or a name with no stored account. For example, "12345" parses to
	 * 12345 directly, while "alice" is looked up and its uin cached on a hit; a miss is not cached
	 * and queries storage again on the next call. Names of 11 or more characters skip parsing even
	 * when numeric.
	 */
	public static long toUin(String name) {
		long uin = 0;
		if (!StrUtils.isTextEmpty(name)) {
			if ("999".equals(name)) {
				return Const.Login.AnonymousUin;
			}
			if (name.length() < 11) {
				try {
					uin = Long.parseLong(name);
					return uin;
				} catch (NumberFormatException e) {
					// not numeric, look it up below
				}
			} // end if
			Long cachedUin = uinCacheMap.get(name);
			if (null == cachedUin) {
				// not cached
				AccountInfo user = getAccountInfoFromStorage(name);
				if (null != user) {
					cachedUin = user.getUin();
					uinCacheMap.put(name, cachedUin);
				} else {
					cachedUin = Long.valueOf(0);
				}
			} // end if

			if (0 != cachedUin) {
				uin = cachedUin.longValue();
			}
		} // end if

		return uin;
	} // end toUin

	/**
	 * Picks the greatest account under AccountInfo's natural ordering.
	 */
	public static AccountInfo lastLoginAccount() {
		List<AccountInfo> accounts = getAccountList();
		if (accounts.size() == 0) {
			return null;
		} else if (accounts.size() == 1) {
			return accounts.get(0);
		} else {
			Collections.sort(accounts);
			return accounts.get(accounts.size() - 1);
		}
	}

	/**
	 * The first call with an empty cache returns the storage list itself after filling the cache
	 * from it. Later calls return a fresh copy of the cached values, in no set order.
	 */
	public static List<AccountInfo> getAccountList() {
		List<AccountInfo> list;
		if (accCache.isEmpty()) {
			list = getStorage().getUserInfoList();
			if (null != list) {
				for (AccountInfo acc : list) {
					accCache.put(acc.getUin(), acc);
				}
			}
		} else {
			list = new ArrayList<AccountInfo>(accCache.values());
		}

		return list;
	} // end getAccountList

	/**
	 * Only the cache is checked by uin, and a storage hit is returned without being cached.
	 */
	public static AccountInfo getAccountInfo(String name) {
		if (accCache.containsKey(toUin(name))) {
			return accCache.get(toUin(name));
		} else {
			return getAccountInfoFromStorage(name);
		}
	}

	public static AccountInfo getAccountInfoFromStorage(String name) {
		return getStorage().getUserInfo(name);
	} // end getAccountInfoFromStorage

	/**
	 * Each entry's uin comes from toUin, which may query storage per name, and is 0 when the name
	 * is unresolved.
	 */
	public static HashMap<AccountInfo, A2Ticket> getCachedA2TicketList() {
		HashMap<String, A2Ticket> ticketMap = getStorage().getA2TicketList();
		HashMap<AccountInfo, A2Ticket> ret = new HashMap<AccountInfo, A2Ticket>();

		for (Map.Entry<String, A2Ticket> entry : ticketMap.entrySet()) {
			AccountInfo account = new AccountInfo();
			account.setNameAccount(entry.getKey());
			account.setUin(toUin(entry.getKey()));
			ret.put(account, entry.getValue());
		}
		return ret;
	}

	public static void saveAccountInfo(String name, AccountInfo acc) {
		if (null != acc) {
			accCache.put(acc.getUin(), acc);
			getStorage().updateUserInfo(acc);
		} else {
			clearAccountInfo(name);
		}
	} // end saveAccountInfo

	/**
	 * toUin runs before the storage delete, so a name not yet cached can still be resolved to the
	 * uin whose cache entry is removed.
	 */
	public static void clearAccountInfo(String name) {
		accCache.remove(toUin(name));
		getStorage().deleteUserInfo(name);
	}

	public static void cacheA2Ticket(String name, A2Ticket ticket) {
		getStorage().updateA2Ticket(name, ticket);
	}
	
	@Deprecated
	public static void cacheB2Ticket(long uin, B2Ticket ticket) {
	}

	public static A2Ticket getCachedA2Ticket(String name) {
		return getStorage().getA2Ticket(name);
	}

	public static B2Ticket getCachedB2Ticket(long uin, int loginType) {
		return getStorage().getB2Ticket(String.valueOf(uin), loginType);
	}

	public static B2Ticket getCachedB2Ticket(long uin) {
		return getCachedB2Ticket(uin, 0);
	}

	/**
	 * The name must be a decimal number, since Long.valueOf throws NumberFormatException
	 * otherwise.
	 */
	public static B2Ticket getCachedB2Ticket(String name) {
		return getCachedB2Ticket(Long.valueOf(name), 0);
	}

	public synchronized static void deleteLocalTicket(String strAccount) {
		deleteLocalTicket(strAccount, 0);
	}

	public synchronized static void deleteLocalTicket(String strAccount, int loginType) {
		getStorage().deleteA2Ticket(strAccount);
		clearAccountInfo(strAccount);
	}
}
