/*
 * Manages the local SQLite store behind account and ticket data: it creates five tables
 * (LoginInfo, UserInfo, A2Tickets, IpInfo, push_data) and migrates older schemas to version 19.
 * While getWritableDatabase runs inside getDB, the framework calls onCreate, onUpgrade or
 * onDowngrade as needed, then onOpen. Both onCreate and onOpen go through initDB, which caches the
 * handle in mDatabase and runs CREATE TABLE IF NOT EXISTS for each table. Upgrades add columns
 * step by step. Schemas older than 6, downgrades and failed migrations instead drop the tables and
 * recreate them empty.
 */
package com.tencent.wns.account.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.base.debug.TraceLevel;
import com.tencent.wns.debug.WnsTracer;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the framework call onUpgrade on the next open, with the stored
     * version as oldVersion; every migration step there is keyed off that value.
     */
    public static final int DATABASE_VERSION = 19;
    /**
     * Not final, so any change must happen before the first DBHelper is built, because the
     * constructor hands it to the framework.
     */
    public static String DATABASE_NAME = "WnsDBHelper";
    /**
     * Set either by getDB or by initDB while getWritableDatabase runs; once set, getDB returns it
     * without opening again.
     */
    private SQLiteDatabase mDatabase;

    //创建数据库
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public SQLiteDatabase getDB() {
        // Opens the database lazily; the second null check inside the lock keeps two threads that
        // both passed the first check from opening it twice. If opening throws, the error is
        // logged and null is returned, so callers must handle a null database, and a later call
        // tries again.
        if (mDatabase == null) {
            synchronized (this) {
                try {
                    if (mDatabase == null) {
                        // This call runs onCreate or onUpgrade and then onOpen, and initDB inside
                        // them has usually already set mDatabase by the time the result is
                        // assigned here.
                        mDatabase = getWritableDatabase();
                    }
                } catch (Throwable e) {
                    WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database getWritableDatabase exception", e);
                }
            }
        }

        return mDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initDB(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {

        initDB(db);
    }

    private void initDB(SQLiteDatabase db) {
        // A read-only handle cannot run CREATE TABLE, so it is neither cached nor initialised.
        if (db == null || db.isReadOnly()) {
            return;
        }

        mDatabase = db;

        //确保表已创建
        createB2TicketListTable(mDatabase);
        createUserInfoTable(mDatabase);
        createA2InfoTable(mDatabase);
        createIpInfoTable(mDatabase);
        createPushDataTable(mDatabase);
    }

    /**
     * 建表语句
     */
    protected void createB2TicketListTable(SQLiteDatabase db) {
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Object is NULL", null);
            return;
        }

        // Fresh databases get VERSION, A2Hash and LOGIN_TYPE here, while older ones gain them
        // through onUpgrade, so a new column has to be added in both places.
        String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS LoginInfo"
                + "(" + "_id INTEGER PRIMARY KEY autoincrement," + "account TEXT , " + "UID BLOB , "
                + "B2_KEY BLOB , " + "GTKEY_B2 BLOB , " + "VERSION INTEGER , " + "A2Hash INTEGER ,"
                + " LOGIN_TYPE INTEGER"
                + " );";
        // A failure is only logged, so initDB still goes on to create the remaining tables.
        try {

            db.execSQL(DATABASE_CREATE);
        } catch (SQLException e) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database createB2TicketListTable exception", e);
        }
    }

    protected void createUserInfoTable(SQLiteDatabase db) {
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Object is NULL", null);
            return;
        }

        // The columns REGISTER through OPEN_ID, plus uid and local_loginType, are the ones
        // onUpgrade adds to databases older than version 15.
        String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS UserInfo"
                + "(" + "_id INTEGER PRIMARY KEY autoincrement,"
                + "account TEXT," + "uin TEXT,"
                + "loginType INTEGER," + "age INTEGER,"
                + "faceId INTEGER," + "gender INTEGER,"
                + "sig BLOB," + "skey BLOB,"
                + "longinTime INTEGER,"
                + "nickName TEXT," + "uid  TEXT, "
                + "local_loginType  INTEGER,"
                + "REGISTER INTEGER,CITY TEXT,COUNTRY TEXT,CLOSED INTEGER,LOGO TEXT,PROVINCE TEXT,OPEN_ID TEXT"

                + " );";

        try {

            db.execSQL(DATABASE_CREATE);
        } catch (SQLException e) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database createUserInfoTable exception", e);
        }
    }

    protected void createIpInfoTable(SQLiteDatabase db) {
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Object is NULL", null);
            return;
        }

        // IpInfo is not among the tables deleteAllTable drops, so its rows survive a reset and
        // this statement then leaves the table as it is.
        String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS IpInfo"
                + "(" + "_id INTEGER PRIMARY KEY autoincrement," + "ip BLOB,"
                + "port INTEGER," + "type INTEGER," + "mccmnc INTEGER"
                + " );";

        try {

            db.execSQL(DATABASE_CREATE);
        } catch (SQLException e) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database createIpInfoTable exception", e);
        }
    }

    protected void createPushDataTable(SQLiteDatabase db) {
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Object is NULL", null);
            return;
        }

        // add_time and src are the two columns onUpgrade adds to push_data for older databases.
        String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS push_data"
                + "(" + "_id INTEGER PRIMARY KEY autoincrement," + "time INTEGER,"
                + "data BLOB," + " uin INTEGER," + " add_time INTEGER, src INTEGER"
                + " );";

        try {

            db.execSQL(DATABASE_CREATE);
        } catch (SQLException e) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "", e);
        }
    }

    protected void createA2InfoTable(SQLiteDatabase db) {
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Object is NULL", null);
            return;
        }

        // No step in onUpgrade alters A2Tickets; it only changes shape when it is dropped and
        // recreated.
        String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS A2Tickets"
                + "("
                + "_id INTEGER PRIMARY KEY autoincrement,"
                + "account TEXT,"
                + "a2 BLOB,"
                + "skey BLOB,"
                + "vkey BLOB,"
                + "openid BLOB,"
                + "version TEXT,"
                + "openkey BLOB"
                + ");";

        try {

            db.execSQL(DATABASE_CREATE);
        } catch (SQLException e) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database createA2InfoTable exception", e);
        }
    }

    /**
     * 升级
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Upgrading database from version " + oldVersion + " to "
                                  + newVersion, null);

        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Object is NULL", null);
            return;
        }

        // A stored version newer than the current one is routed to onDowngrade, which wipes and
        // recreates the tables.
        if (oldVersion > newVersion) {
            onDowngrade(db, newVersion, oldVersion);
            return;
        }

        try {

            // Schemas before version 6 are not migrated column by column; their tables are dropped
            // and rebuilt empty.
            if (oldVersion < 6) {

                deleteAllTable(db);
                onCreate(db);
            } else {
                // Each step runs when the stored version predates its columns, so steps accumulate
                // in order. From version 14, the <15, <17 and <=18 blocks all run, while the ==17
                // block is skipped.
                if (oldVersion < 7) {
                    db.execSQL("ALTER TABLE LoginInfo ADD COLUMN VERSION INTEGER(6)");
                }
                if (oldVersion < 10) {
                    db.execSQL("ALTER TABLE LoginInfo ADD COLUMN A2Hash INTEGER");
                }

                // These seven ALTERs are not checked with checkColumnExist; if one throws
                // SQLException, control jumps to the outer catch, which drops and recreates the
                // tables.
                if (oldVersion < 15) {
                    db.execSQL("ALTER TABLE UserInfo ADD COLUMN REGISTER INTEGER ");
                    db.execSQL("ALTER TABLE UserInfo ADD COLUMN CITY TEXT ");
                    db.execSQL("ALTER TABLE UserInfo ADD COLUMN COUNTRY TEXT ");
                    db.execSQL("ALTER TABLE UserInfo ADD COLUMN CLOSED INTEGER ");
                    db.execSQL("ALTER TABLE UserInfo ADD COLUMN LOGO TEXT ");
                    db.execSQL("ALTER TABLE UserInfo ADD COLUMN PROVINCE TEXT ");
                    db.execSQL("ALTER TABLE UserInfo ADD COLUMN OPEN_ID TEXT ");

                    // uid and local_loginType are added only when absent, since a database may
                    // already carry them.
                    if (!checkColumnExist(db, "UserInfo", "uid")) {
                        db.execSQL("ALTER TABLE UserInfo ADD COLUMN uid  TEXT");
                    }
                    if (!checkColumnExist(db, "UserInfo", "local_loginType")) {
                        db.execSQL("ALTER TABLE UserInfo ADD COLUMN local_loginType  INTEGER");
                    }

                }

                if (oldVersion < 17) {
                    if (!checkColumnExist(db, "LoginInfo", "LOGIN_TYPE")) {
                        db.execSQL("ALTER TABLE LoginInfo ADD COLUMN LOGIN_TYPE   INTEGER");
                    }
                }

                // These two push_data steps each sit in their own try block catching Throwable, so
                // a failure is logged at INFO and never reaches the outer reset. add_time is added
                // here only when the stored version is exactly 17.
                try {
                    if (oldVersion == 17) {
                        if (!checkColumnExist(db, "push_data", "add_time")) {
                            db.execSQL("ALTER TABLE push_data ADD COLUMN add_time   INTEGER");
                        }
                    }
                } catch (Throwable e) {
                    WnsTracer.autoTrace(TraceLevel.INFO, "db", "", e);
                }
                try {
                    if (oldVersion <= 18) {
                        if (!checkColumnExist(db, "push_data", "src")) {
                            db.execSQL("ALTER TABLE push_data ADD COLUMN src   INTEGER");
                        }
                    }
                } catch (Throwable e) {
                    WnsTracer.autoTrace(TraceLevel.INFO, "db", "", e);
                }
            }
        } catch (SQLException e) {
            // Any SQLException from the column steps ends in a full reset: the tables are dropped
            // and onCreate recreates them empty.
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Exception : ", e);
            try {
                deleteAllTable(db);
                onCreate(db);
            } catch (SQLException sqle) {
                WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "WTF...", sqle);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Downgrade database from version " + oldVersion + " to "
                                  + newVersion, null);
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Object is NULL", null);
            return;
        }

        try {
            // A downgrade never migrates data; the tables are dropped and recreated, losing their
            // rows.
            deleteAllTable(db);
            onCreate(db);
        } catch (SQLException e) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database onDowngrade exception", e);
        }
    }

    private void deleteAllTable(SQLiteDatabase db) {
        if (db == null) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database Object is NULL", null);
            return;
        }

        try {
            // The drops share one transaction: if any throws, setTransactionSuccessful is skipped
            // and endTransaction rolls all of them back.
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS UserInfo");
            db.execSQL("DROP TABLE IF EXISTS LoginInfo");
            db.execSQL("DROP TABLE IF EXISTS A2Tickets");
            db.execSQL("DROP TABLE IF EXISTS push_data");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            WnsTracer.autoTrace(TraceLevel.ERROR, "Ticket/Account", "Database deleteAllTable exception", e);
        } finally {
            // Running endTransaction in finally closes the transaction on every path, committing
            // only when setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    private boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names, so
            // getColumnIndex gives -1 for a missing column. The table name is concatenated into
            // the SQL, and callers here pass only literal names.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                return true;
            }
        } catch (Throwable e) {
            // A missing table makes rawQuery throw; this is logged and treated as the column not
            // existing, so false is returned.
            WnsTracer.autoTrace(TraceLevel.INFO, "db", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

}
