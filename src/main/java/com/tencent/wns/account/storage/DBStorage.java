/*
 * Stores login tickets, account profiles and push messages for an Android client in SQLite,
 * through a DBHelper that supplies the database. B2 and A2 ticket fields are encrypted before they
 * are written, and decrypted on read with a cipher chosen from the row's stored version. Rows read
 * at an older version are written back at version 19 during the read. Writes go through
 * DB_WRITE_LOCK, and the update-or-insert path relies on that lock so nothing else writes from
 * this object between its update and its insert. Most methods log errors and return false, null,
 * -1 or an empty result instead of throwing, but the push-data readers can throw.
 */
package com.tencent.wns.account.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.base.Global;
import com.tencent.base.debug.TraceLevel;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.PushData;
import com.tencent.wns.data.UserId;
import com.tencent.wns.debug.WnsTracer;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.DesCryptor;
import com.tencent.wns.util.crypt.DesCryptorV9;
import com.tencent.wns.util.crypt.EmptyCryptor;
import com.tencent.wns.util.crypt.TeaCryptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SQLite-backed AbsStorage covering the LoginInfo, A2Tickets, UserInfo and push_data tables.
 */
public class DBStorage extends AbsStorage {
    /**
     * Guards every write made from this object, so that deletes and the update-then-insert pair in
     * atomicUpdateOrInsert do not interleave. Reads do not take it.
     */
    protected final Object DB_WRITE_LOCK = new Object();
    /**
     * Cleared by destroy. Every other method calls getDB on it without a null check.
     */
    private DBHelper dbHelper = null;

    public DBStorage(Context context) {
        dbHelper = new DBHelper(context);
    }

    @Override
    public void destroy() {
        // Closing is best effort: a failure is logged, and the reference is cleared either way.
        if (dbHelper != null) {
            try {
                dbHelper.close();
            } catch (Exception e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "dbHelper close exception", e);
            }
            dbHelper = null;
        }
    }

    /**
     * Returns true when there is a problem, so callers go ahead only on false. The value is an
     * Object so that a database or a ticket can be checked in the same way.
     */
    private boolean checkNullArgs(String keyStr, Object value) {
        boolean err = false;
        if (value == null || TextUtils.isEmpty(keyStr)) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "args is null",
                                null);
            err = true;
        }
        return err;
    }

    /**
     * Accepts null, so finally blocks can call it even when the query never produced a cursor.
     */
    private void closeCursor(Cursor cs) {
        try {
            if (cs != null) {
                cs.close();
            }
        } catch (Exception e) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "cursor close err", e);
        }
    }

    @Override
    public boolean updateB2Ticket(String account, B2Ticket b2Ticket, int loginType) {

        boolean success = false;
        SQLiteDatabase db = dbHelper.getDB();
        // The account string and the database are the only two checks; a null ticket is caught
        // later inside obtainContentValue.
        if (!checkNullArgs(account, db)) {
            try {

                ContentValues contentValues = obtainContentValue(account, b2Ticket, loginType);
                // One LoginInfo row exists per (account, loginType) pair, so the same account can
                // hold separate B2 tickets for different login types.
                atomicUpdateOrInsert("LoginInfo", "account=?   and  LOGIN_TYPE=? ",
                                     new String[] { account, String.valueOf(loginType) },
                                     contentValues);

                success = true;
            } catch (Exception e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
            }
        }
        return success;
    }

    @Override
    public B2Ticket getB2Ticket(String account, int loginType) {

        SQLiteDatabase db = dbHelper.getDB();
        B2Ticket b2 = null;
        if (!checkNullArgs(account, db)) {
            Cursor c = null;
            try {
                // The columns are read by position below, so this select order (0 B2 key, 1 GT
                // key, 2 UID, 3 VERSION, 4 A2Hash) must stay in step with the getBlob and getInt
                // indexes.
                c = db.rawQuery("select B2_KEY,GTKEY_B2,UID,VERSION,A2Hash from LoginInfo where account=?  and LOGIN_TYPE  =?",
                                new String[] { account, String.valueOf(loginType) });
                if (c != null && c.moveToNext()) {
                    // The version is read first because it chooses the cipher used for the three
                    // encrypted blobs.
                    int version = c.getInt(3);
                    Cryptor cryptor = getCryptor(version, account);
                    b2 = new B2Ticket();
                    b2.setB2(cryptor.decrypt(c.getBlob(0)));
                    b2.setB2Gt(cryptor.decrypt(c.getBlob(1)));
                    b2.setUid(cryptor.decrypt(c.getBlob(2)));
                    b2.setA2Hash(c.getInt(4));
                    // The account must be decimal text because it is parsed as the uin; otherwise
                    // Long.valueOf throws and the catch below logs it.
                    b2.setUin(Long.valueOf(account));
                    b2.setVersion(version);
                    // Re-save tickets of older versions with the current encryption
                    if (version <= 15) {
                        // The write goes through obtainContentValue, which always encrypts with
                        // version 19. For example, a row stored at version 12 is decrypted with
                        // DesCryptorV9 and then rewritten with the cipher getCryptor gives for 19.
                        updateB2Ticket(account, b2, loginType);
                    }

                }
            } catch (Exception e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
            } catch (NoSuchMethodError e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
            } finally {
                closeCursor(c);
            }
        }
        return b2;
    }

    @Override
    public boolean deleteB2Ticket(String account, int loginType) {
        boolean success = false;
        SQLiteDatabase db = dbHelper.getDB();
        if (!checkNullArgs(account, db)) {
            // Returns true only when at least one row for that account and login type was removed.
            synchronized (DB_WRITE_LOCK) {
                try {
                    int rows = db.delete("LoginInfo", "account=?  and  LOGIN_TYPE=?",
                                         new String[] { account, String.valueOf(loginType) });
                    success = rows > 0;
                } catch (Exception e) {
                    WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
                }
            }
        }

        return success;
    }

    private ContentValues obtainContentValue(String account, B2Ticket b2, int loginType) {
        ContentValues cv = null;
        if (!checkNullArgs(account, b2)) {
            cv = new ContentValues();
            // New B2 rows are always written at version 19, and getCryptor maps 19 to TeaCryptor.
            Cryptor cryptor = getCryptor(19, account);
            cv.put("account", account);
            cv.put("B2_KEY", cryptor.encrypt(b2.getB2()));
            cv.put("GTKEY_B2", cryptor.encrypt(b2.getB2Gt()));
            cv.put("UID", cryptor.encrypt(b2.getUid()));
            // The stored version must match the cipher used above; getB2Ticket relies on it to
            // decrypt.
            cv.put("VERSION", 19);
            cv.put("A2Hash", b2.getA2Hash());
            cv.put("LOGIN_TYPE", loginType);
        }

        return cv;
    }

    private ContentValues obtainContentValue(String account, A2Ticket a2Ticket) {
        ContentValues cv = null;
        if (!checkNullArgs(account, a2Ticket)) {
            cv = new ContentValues();
            // The A2 cipher ignores the version, so every A2 row, old or new, uses DesCryptorV9
            // keyed by the account.
            Cryptor cryptor = getA2Cryptor(19, account);
            cv.put("account", account);
            cv.put("a2", cryptor.encrypt(a2Ticket.getA2()));
            cv.put("skey", cryptor.encrypt(a2Ticket.getSkey()));
            cv.put("vkey", cryptor.encrypt(a2Ticket.getVkey()));
            cv.put("openid", cryptor.encrypt(a2Ticket.getOpenid()));
            cv.put("openkey", cryptor.encrypt(a2Ticket.getOpenkey()));
            cv.put("version", 19);
        }
        return cv;
    }

    /**
     * Profile fields are stored as they are, with no encryption, including the sig and skey blobs.
     */
    private ContentValues obtainContentValue(AccountInfo accountInfo) {
        ContentValues cv = null;
        if (accountInfo != null) {
            cv = new ContentValues();
            cv.put("age", accountInfo.getAge());
            cv.put("faceId", accountInfo.getFaceId());
            cv.put("gender", accountInfo.getGender());
            cv.put("longinTime", accountInfo.getLoginTime());
            cv.put("nickName", accountInfo.getNickName());
            cv.put("loginType", accountInfo.getLoginType());
            cv.put("sig", accountInfo.getA1());
            cv.put("skey", accountInfo.getSkey());
            cv.put("account", accountInfo.getNameAccount());
            cv.put("uin", accountInfo.getUinStr());
            cv.put("uid", accountInfo.getUid());
            cv.put("local_loginType", accountInfo.getLocalLoginType());
            // Booleans are stored as SQLite integers 1 or 0, and readAccountFromCursor treats only
            // 1 as true.
            cv.put("REGISTER", accountInfo.isRegister());
            cv.put("CITY", accountInfo.getCity());
            cv.put("COUNTRY", accountInfo.getCountry());
            cv.put("CLOSED", accountInfo.isClosed());
            cv.put("LOGO", accountInfo.getLogo());
            cv.put("PROVINCE", accountInfo.getProvince());
            cv.put("OPEN_ID", accountInfo.getOpenId());
        }
        return cv;
    }

    @Override
    public AccountInfo getUserInfo(String accountName) {

        SQLiteDatabase db = dbHelper.getDB();
        AccountInfo account = null;
        if (!checkNullArgs(accountName, db)) {
            Cursor c = null;

            try {

                // A single lookup string is matched against uid, uin and account, and only the
                // first matching row is returned.
                c = db.query("UserInfo", null, "uid=? or uin = ? or account=?", new String[] {
                        accountName, accountName, accountName }, null, null, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        account = readAccountFromCursor(c);
                    }

                }

            } catch (Exception e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
            } finally {
                closeCursor(c);
            }
        }

        return account;
    }

    @Override
    public boolean updateUserInfo(AccountInfo accountInfo) {

        SQLiteDatabase db = dbHelper.getDB();
        boolean success = false;
        if (db != null && accountInfo != null) {

            String acc = accountInfo.getNameAccount();
            String uid = accountInfo.getUid();
            long uin = accountInfo.getUin();
            // The update is skipped, with no log, only when there is no account name, no uid and
            // no positive uin, because no row could be matched. The method then returns false.
            if (!(TextUtils.isEmpty(acc) && TextUtils.isEmpty(uid) && uin <= 0)) {
                try {
                    String[] args = new String[3];
                    int argsIndex = 0;
                    if (!TextUtils.isEmpty(acc)) {
                        args[argsIndex++] = acc;
                    }
                    // Values equal to one already collected are left out so the IN list holds no
                    // duplicates, and argsIndex counts the distinct keys, from 1 to 3.
                    if (!TextUtils.isEmpty(uid) && !uid.equals(acc)) {
                        args[argsIndex++] = uid;
                    }
                    if (uin > 0) {
                        String uinStr = String.valueOf(uin);
                        if (!uinStr.equals(uid) && !uinStr.equals(acc)) {
                            args[argsIndex++] = uinStr;
                        }
                    }

                    // Example: acc "alice", uid "u1", uin 123 gives values ["alice","u1","123"]
                    // and "?,?,?". If acc is "123", uid is empty and uin is 123, values is ["123"]
                    // and the placeholder list is a single "?".
                    String[] values = new String[argsIndex];
                    System.arraycopy(args, 0, values, 0, values.length);
                    StringBuilder inSQL = new StringBuilder();
                    inSQL.append("?");
                    for (int i = 1; i < values.length; i++) {
                        inSQL.append(",?");
                    }

                    ContentValues cv = obtainContentValue(accountInfo);
                    // The same placeholder list is used for the account, uin and uid columns, so
                    // the values are bound once for each of them; an existing row matching on any
                    // of them is updated instead of getting a second row.
                    String[] whereArgs = new String[values.length * 3];
                    for (int i = 0; i < whereArgs.length; i++) {
                        whereArgs[i] = values[i % values.length];
                    }
                    // With three values the clause has nine placeholders, and whereArgs repeats
                    // the values three times, so any existing row whose account, uin or uid
                    // matches any known key is updated. A new row is inserted only when none
                    // match.
                    atomicUpdateOrInsert(
                                         "UserInfo",
                                         "account in (" + inSQL + ") or " + "uin" + "  in" + "  ("
                                                                 + inSQL + ")  or " + "uid"
                                                                 + " in  (" + inSQL + ")  ",
                                         whereArgs, cv);
                    success = true;
                } catch (Exception e) {
                    WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
                }
            }
        } else {

            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db or AccountInfo is null", null);
        }

        return success;
    }

    @Override
    public boolean deleteUserInfo(String account) {
        boolean success = false;
        SQLiteDatabase db = dbHelper.getDB();
        if (!checkNullArgs(account, db)) {

            synchronized (DB_WRITE_LOCK) {
                try {
                    // Removes every row whose uid, uin or account equals the given string, and
                    // reports success when at least one row was removed.
                    int result = db
                            .delete("UserInfo", "uid=? or uin = ? or account=?", new String[] {
                                    account, account, account });
                    success = result > 0;
                } catch (Exception e) {
                    WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
                }
            }
        }
        return success;
    }

    @Override
    public List<AccountInfo> getUserInfoList() {
        SQLiteDatabase db = dbHelper.getDB();
        List<AccountInfo> list = new ArrayList<AccountInfo>();
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db is null", null);
        } else {
            Cursor c = null;
            try {

                // Ordered by login time, oldest first. The list is empty, never null, when the
                // database is missing or the query fails.
                c = db.query("UserInfo", null, null, null, null, null, "longinTime asc");
                while (c != null && c.moveToNext()) {

                    list.add(readAccountFromCursor(c));
                }

            } catch (Exception e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
            } finally {
                closeCursor(c);
            }

        }

        return list;
    }

    /**
     * Columns are looked up by name, so the UserInfo schema must contain every name used here.
     */
    private AccountInfo readAccountFromCursor(Cursor c) {
        AccountInfo accountInfo = new AccountInfo(c.getString(c.getColumnIndex("account")),
                                                  c.getString(c.getColumnIndex("uin")), c
                                                          .getInt(c.getColumnIndex("loginType")),
                                                  c.getLong(c.getColumnIndex("longinTime")),
                                                  c.getInt(c.getColumnIndex("age")),
                                                  c.getInt(c.getColumnIndex("gender")),
                                                  c.getInt(c.getColumnIndex("faceId")),
                                                  c.getString(c.getColumnIndex("nickName")),
                                                  c.getBlob(c.getColumnIndex("sig")),
                                                  c.getBlob(c.getColumnIndex("skey")));
        String uid = c.getString(c.getColumnIndex("uid"));
        // The uid from the row is paired with the uin that the constructor parsed from the uin
        // column.
        UserId userId = new UserId(uid, accountInfo.getUin());
        accountInfo.setUserId(userId);
        accountInfo.setLocalLoginType(c.getInt(c.getColumnIndex("local_loginType")));
        // Read back as integers; a stored true becomes 1, and any other value reads as false.
        accountInfo.setRegister(c.getLong(c.getColumnIndex("REGISTER")) == 1);
        accountInfo.setCity(c.getString(c.getColumnIndex("CITY")));
        accountInfo.setClosed(c.getLong(c.getColumnIndex("CLOSED")) == 1);
        accountInfo.setCountry(c.getString(c.getColumnIndex("COUNTRY")));
        accountInfo.setLogo(c.getString(c.getColumnIndex("LOGO")));
        accountInfo.setProvince(c.getString(c.getColumnIndex("PROVINCE")));
        accountInfo.setOpenId(c.getString(c.getColumnIndex("OPEN_ID")));
        return accountInfo;
    }

    /**
     * Version ranges: below 8 means no encryption, 8 uses DesCryptor, 9 to 15 use DesCryptorV9
     * keyed by account, and 16 and above use TeaCryptor. For example, 5 gives EmptyCryptor and 19
     * gives TeaCryptor.
     */
    private Cryptor getCryptor(int version, String account) {
        if (version < 8) {
            return new EmptyCryptor();
        }
        if (version == 8) {
            return new DesCryptor(Global.getContext());
        }
        if (version <= 15) {
            return new DesCryptorV9(Global.getContext(), account);
        }
        return new TeaCryptor();
    }

    /**
     * The version argument is not consulted; the account alone keys the cipher.
     */
    private Cryptor getA2Cryptor(int version, String account) {
        return new DesCryptorV9(Global.getContext(), account);
    }

    @Override
    public boolean updateA2Ticket(String account, A2Ticket a2Ticket) {
        boolean success = false;
        // A null ticket still passes here. obtainContentValue then returns null, and
        // atomicUpdateOrInsert logs and writes nothing.
        if (TextUtils.isEmpty(account)) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "updateA2Ticket args illegal", null);
        } else {
            try {

                // obtain values
                ContentValues cv = obtainContentValue(account, a2Ticket);
                atomicUpdateOrInsert("A2Tickets", "account=?", new String[] { account }, cv);

                success = true;
            } catch (Exception e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
            }
        }

        return success;
    }

    /**
     * Illegal arguments are only logged; database errors, including the SQLException from
     * insertOrThrow, propagate to the caller's catch.
     */
    private void atomicUpdateOrInsert(final String table, final String whereClause,
                                      final String[] whereArgs, final ContentValues values) {

        SQLiteDatabase db = dbHelper.getDB();
        if (db == null || TextUtils.isEmpty(table) || values == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "atomicUpdateOrInsert args illegal", null);
        } else {
            synchronized (DB_WRITE_LOCK) {
                // Update first and insert only when no row matched, both under the write lock, so
                // two callers on this object cannot both see zero rows and insert duplicates.
                int rows = db.update(table, values, whereClause, whereArgs);
                if (rows <= 0) {
                    db.insertOrThrow(table, null, values);
                }
            }
        }
    }

    @Override
    public A2Ticket getA2Ticket(String account) {
        SQLiteDatabase db = dbHelper.getDB();
        A2Ticket ticket = null;
        if (!checkNullArgs(account, db)) {
            Cursor c = null;
            try {
                c = db.rawQuery("select a2,skey,vkey,openid,openkey,version from A2Tickets where account=?",
                                new String[] { account });
                // Only the first row is used; account is the update key for A2Tickets, so normally
                // one row exists.
                if (c != null && c.moveToNext()) {
                    int version = c.getInt(c.getColumnIndex("version"));
                    ticket = createA2FromDB(account, c, version);
                }

            } catch (Exception e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);

            } finally {
                closeCursor(c);
            }

        }

        return ticket;
    }

    /**
     * Decodes one A2Tickets row at the cursor's current position and upgrades it in the table when
     * its version is older. Callers read the version from the same row first.
     */
    private A2Ticket createA2FromDB(String account, Cursor c, int version) {
        Cryptor cryptor = getA2Cryptor(version, account);
        A2Ticket ticket = new A2Ticket();
        // The a2 blob is decrypted in every version; only the four other fields depend on the
        // version.
        ticket.setA2(cryptor.decrypt(c.getBlob(c.getColumnIndex("a2"))));

        // Older versions stored these fields unencrypted
        if (version < 17 && version != 11) {
            ticket.setSkey(c.getBlob(c.getColumnIndex("skey")));
            ticket.setVkey(c.getBlob(c.getColumnIndex("vkey")));
            ticket.setOpenid(c.getBlob(c.getColumnIndex("openid")));
            ticket.setOpenkey(c.getBlob(c.getColumnIndex("openkey")));
        } else {
            ticket.setSkey(cryptor.decrypt(c.getBlob(c.getColumnIndex("skey"))));
            ticket.setVkey(cryptor.decrypt(c.getBlob(c.getColumnIndex("vkey"))));
            ticket.setOpenid(cryptor.decrypt(c.getBlob(c.getColumnIndex("openid"))));
            ticket.setOpenkey(cryptor.decrypt(c.getBlob(c.getColumnIndex("openkey"))));
        }

        ticket.setVersion(version);
        // The same condition as above, so rows that held plaintext fields are rewritten encrypted
        // at version 19. Example: version 16 reads plain skey and vkey and is re-saved; version 11
        // and version 17 or later are already encrypted and are not re-saved.
        if (version < 17 && version != 11) {
            updateA2Ticket(account, ticket);
        }
        return ticket;

    }

    @Override
    public boolean deleteA2Ticket(String account) {
        boolean success = false;

        SQLiteDatabase db = dbHelper.getDB();
        if (!checkNullArgs(account, db)) {
            synchronized (DB_WRITE_LOCK) {
                try {
                    int result = db.delete("A2Tickets", "account=?", new String[] { account });
                    success = result > 0;
                } catch (Exception e) {
                    WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
                }
            }
        }

        return success;
    }

    @Override
    public HashMap<String, A2Ticket> getA2TicketList() {
        SQLiteDatabase db = dbHelper.getDB();
        HashMap<String, A2Ticket> mapA2Tickets = new HashMap<String, A2Ticket>();
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db is null", null);
        } else {
            Cursor c = null;
            try {

                // Each row is decoded, and upgraded if it is old, while the cursor is still open.
                c = db.query("A2Tickets", null, null, null, null, null, "account DESC");

                while (c != null && c.moveToNext()) {

                    int version = c.getInt(c.getColumnIndex("version"));

                    String account = c.getString(c.getColumnIndex("account"));
                    A2Ticket ticket = createA2FromDB(account, c, version);
                    // Keyed by account; a HashMap keeps no order, so the DESC sort does not reach
                    // the caller.
                    mapA2Tickets.put(account, ticket);

                }

            } catch (Exception e) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
            } finally {
                closeCursor(c);
            }

        }

        return mapA2Tickets;
    }

    @Override
    public synchronized boolean dropTable(String tableName) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getDB();
        if (!checkNullArgs(tableName, db)) {
            synchronized (DB_WRITE_LOCK) {
                try {
                    db.delete(tableName, null, null);
                    result = true;
                } catch (Exception e) {
                    WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "db exception", e);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized long addPushData(long uin, PushData pushData, byte src) {

        SQLiteDatabase db = dbHelper.getDB();
        long id = -1;
        if (db != null) {
            ContentValues cv = getPushContentValues(uin, pushData, src);
            id = db.insert("push_data", null, cv);
        }
        return id;
    }

    @Override
    public synchronized int delOldPushDataByTime(long uin, long time) {
        int result = -1;
        SQLiteDatabase db = dbHelper.getDB();
        if (db != null) {
            synchronized (DB_WRITE_LOCK) {
                // Removes the user's rows with time at or before the given value, inclusive.
                // delExpiredPush uses a strict bound instead.
                result = db.delete("push_data", "time<=" + time + " and uin=" + uin, null);
            }
        }

        return result;
    }

    @Override
    public synchronized PushData[] getAllPushData(long uin) {
        PushData[] pushList;
        int index = 0;
        SQLiteDatabase db = dbHelper.getDB();
        if (db != null) {
            Cursor c = null;
            try {
                c = db.rawQuery("select * from push_data where uin=? order by time asc ",
                                new String[] { String.valueOf(uin) });
                // The array is sized from the row count, so it fills exactly. With no catch block,
                // a query failure propagates to the caller after the cursor is closed.
                pushList = new PushData[c.getCount()];
                while (c.moveToNext()) {

                    pushList[index++] = getPushDataFromCursor(c);
                }

            } finally {
                closeCursor(c);
            }

            // With no rows the result is a new zero-length array, so callers never receive null.
            if (index <= 0) {
                pushList = new PushData[0];
            }

        } else {
            pushList = new PushData[0];
        }

        return pushList;
    }

    private ContentValues getPushContentValues(long uin, PushData pushData, byte src) {
        ContentValues cv = new ContentValues();
        cv.put("time", pushData.getTime());
        cv.put("add_time", pushData.getAddTime());
        cv.put("data", pushData.getData());
        cv.put("uin", uin);
        cv.put("src", src);

        return cv;
    }
    /**
     * The reverse of getPushContentValues; src is narrowed back to a byte from the stored integer.
     */
    private PushData getPushDataFromCursor(Cursor c) {
        PushData d = PushData.create();
        d.setTime(c.getLong(c.getColumnIndex("time")));
        d.setData(c.getBlob(c.getColumnIndex("data")));
        d.setAddTime(c.getLong(c.getColumnIndex("add_time")));
        d.setSrc((byte) c.getInt(c.getColumnIndex("src")));

        return d;
    }

    @Override
    public synchronized PushData[] getPushDataByTime(long uin, long time) {
        PushData[] pushList;
        int index = 0;
        SQLiteDatabase db = dbHelper.getDB();
        if (db != null) {
            Cursor c = null;
            try {
                // The time bound is inclusive and results are ordered by time ascending, so
                // callers get messages from the given time onward in order.
                c = db.rawQuery("select * from push_data where uin=? and time>= ? order by time asc ",
                                new String[] { String.valueOf(uin), String.valueOf(time) });
                pushList = new PushData[c.getCount()];
                while (c.moveToNext()) {

                    pushList[index++] = getPushDataFromCursor(c);
                }

            } finally {
                closeCursor(c);
            }

            if (index <= 0) {
                pushList = new PushData[0];
            }

        } else {
            pushList = new PushData[0];
        }

        return pushList;
    }

    @Override
    public synchronized int delExpiredPush(long uin, long time) {
        int del = 0;
        SQLiteDatabase db = dbHelper.getDB();
        if (db != null) {
            synchronized (DB_WRITE_LOCK) {

                // Strictly earlier than the given time; a row whose time equals the bound is kept.
                // Returns the number of rows removed, or 0 without a database.
                del = db.delete("push_data", "uin=? and time< ? ", new String[] {
                        String.valueOf(uin), String.valueOf(time) });

            }
        }

        return del;
    }

}
