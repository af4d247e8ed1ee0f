/*
 * Declares the storage operations that the account, ticket and push code calls, leaving how rows
 * are kept to subclasses. TicketDB reaches the B2 rows through the three B2 methods, passing the
 * uin as a decimal string together with the login type.
 */
package com.tencent.wns.account.storage;

import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.PushData;

import java.util.HashMap;
import java.util.List;

/**
 * Store of accounts, tickets and cached pushes. B2 rows are keyed by account and login type, A2
 * rows and account rows by account, pushes by uin.
 */
public abstract class AbsStorage {

    public abstract void destroy();

    /**
     * TicketDB calls this while holding its class lock, right after putting the same ticket in its
     * memory map.
     */
    public abstract boolean updateB2Ticket(String account, B2Ticket b2Ticket, int loginType);

    /**
     * TicketDB caches a non-null result in memory; null means no row and leaves its map unchanged.
     */
    public abstract B2Ticket getB2Ticket(String account, int loginType);

    public abstract boolean deleteB2Ticket(String account, int loginType);

    public abstract AccountInfo getUserInfo(String accountName);

    public abstract boolean updateUserInfo(AccountInfo accountInfo);

    public abstract boolean deleteUserInfo(String account);

    public abstract List<AccountInfo> getUserInfoList();

    public abstract boolean updateA2Ticket(String account, A2Ticket a2Ticket);

    public abstract A2Ticket getA2Ticket(String account);

    public abstract boolean deleteA2Ticket(String account);

    public abstract HashMap<String, A2Ticket> getA2TicketList();

    public abstract boolean dropTable(String tableName);

    public abstract long addPushData(long uin, PushData pushData, byte src);

    public abstract int delOldPushDataByTime(long uin, long time);

    public abstract PushData[] getAllPushData(long uin);

    public abstract PushData[] getPushDataByTime(long uin, long time);

    public abstract int delExpiredPush(long uin, long time);
}
