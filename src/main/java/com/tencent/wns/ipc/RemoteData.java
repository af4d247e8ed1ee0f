/*
 * Typed records carried between processes inside an Android Bundle: login, logout, auth,
 * registration, transfer and log-report arguments and results. Every subclass keeps its fields in
 * the one protected Bundle held by RemoteData. Each subclass declares its own key constants and
 * getters and setters that write to and read from that Bundle. A receiving side rebuilds a record
 * by passing the received Bundle to the subclass's Bundle constructor, which copies the entries
 * in. A key that was never set reads back as the Bundle default: 0 for numbers, false for
 * booleans, null for strings, arrays, lists and parcelables.
 */
package com.tencent.wns.ipc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base holder for the shared Bundle and the generic "def.value" slot. Subclasses only add keyed
 * accessors and sometimes a custom toString. The key strings are the format both processes agree
 * on. Changing a key's text means bundles written with the old text read back as defaults.
 */
public abstract class RemoteData {
    /**
     * The Bundle gets this class's loader so that custom Parcelable entries such as A2Ticket,
     * AccountInfo or an Intent can be resolved when they are read back. Each instance owns a fresh
     * Bundle, so records never share state unless a caller shares the Bundle returned by toBundle.
     */
    protected Bundle data = new Bundle(this.getClass().getClassLoader());
    /**
     * Stays in this Java object only. It is never put in the Bundle, so toBundle and the Bundle
     * constructor do not carry it across processes.
     */
    private Object extra;

    public RemoteData() {
    }

    /**
     * The loader is set on the incoming Bundle before copying so that its entries can be read with
     * this package's classes. Note that this changes the caller's Bundle too. A null bundle fails
     * here with a NullPointerException.
     */
    public RemoteData(Bundle bundle) {
        this();
        bundle.setClassLoader(this.getClass().getClassLoader());
        fromBundle(bundle);
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object val) {
        this.extra = val;
    }

    /**
     * Merges rather than replaces: keys in the argument overwrite same-named keys, while keys
     * already present and absent from the argument are kept. Calling it twice therefore
     * accumulates entries from both bundles.
     */
    public void fromBundle(Bundle bundle) {
        data.putAll(bundle);
    }

    /**
     * Returns the live Bundle, not a copy. Later setter calls on this record show up in the
     * returned Bundle, and edits to the returned Bundle show up in the getters.
     */
    public Bundle toBundle() {
        return data;
    }

    /**
     * Generic value slot under "def.value", available to every subclass. None of the subclasses'
     * typed keys use this name, so it does not collide with their fields. Returns null if it was
     * never set.
     */
    public Serializable getValue() {
        return data.getSerializable("def.value");
    }

    public void setValue(Serializable value) {
        data.putSerializable("def.value", value);
    }

    /**
     * Prints the simple class name, then the Bundle's own text form. RegGidArgs and RegGidResult
     * override this to return an empty string. TransferArgs, TransferResult and ReportLogArgs
     * override it to print only selected fields.
     */
    public String toString() {
        return this.getClass().getSimpleName() + "." + data.toString();
    }

    /**
     * Result of an OAuth-style request: a result code, a business result code, a ticket, account
     * info, an error message, an optional extra parcelable and a business buffer. The key text for
     * the shared fields matches AuthResult, so either class can read those entries from the
     * other's Bundle.
     */
    public static final class OAuthResult extends RemoteData {
        private static final String T_RESULTCODE = "resultCode";
        private static final String T_BIZ_RESULTCODE = "bizResultCode";
        private static final String T_TICKET = "ticket";
        private static final String T_ACCOUNTINFO = "accountInfo";
        private static final String T_ERRORMESSAGE = "errorMessage";
        /**
         * Bundle key for the Parcelable set through setExtraObj. This is separate from the base
         * class's extra field, which never enters the Bundle.
         */
        private static final String T_EXTRA = "Extra";
        private static final String T_BIZBUFFER = "bizBuffer";

        public OAuthResult() {
            super();
        }

        public OAuthResult(Bundle bundle) {
            super(bundle);
        }

        /**
         * Returns 0 when no code was set, so an unset code cannot be told apart from a stored 0.
         */
        public int getResultCode() {
            return data.getInt(T_RESULTCODE);
        }

        public void setResultCode(final int val) {
            data.putInt(T_RESULTCODE, val);
        }

        public int getBizResultCode() {
            return data.getInt(T_BIZ_RESULTCODE);
        }

        public void setBizResultCode(final int val) {
            data.putInt(T_BIZ_RESULTCODE, val);
        }

        /**
         * The stored value is read back as A2Ticket. If another Parcelable type was stored under
         * "ticket", the cast fails here at runtime.
         */
        public A2Ticket getTicket() {
            return data.getParcelable(T_TICKET);
        }

        public void setTicket(final A2Ticket val) {
            data.putParcelable(T_TICKET, val);
        }

        public AccountInfo getAccountInfo() {
            return data.getParcelable(T_ACCOUNTINFO);
        }

        public void setAccountInfo(final AccountInfo val) {
            data.putParcelable(T_ACCOUNTINFO, val);
        }

        public String getErrorMessage() {
            return data.getString(T_ERRORMESSAGE);
        }

        public void setErrorMessage(final String val) {
            data.putString(T_ERRORMESSAGE, val);
        }

        /**
         * Returns null when nothing was stored under "Extra".
         */
        public Parcelable getExtraObj() {
            return data.getParcelable(T_EXTRA);
        }

        public void setExtraObj(final Parcelable p) {
            data.putParcelable(T_EXTRA, p);
        }

        public byte[] getBizBuffer() {
            return data.getByteArray(T_BIZBUFFER);
        }

        public void setBizBuffer(final byte[] val) {
            data.putByteArray(T_BIZBUFFER, val);
        }
    }

    /**
     * Result of an auth request. It has the same result code, ticket, account info, error message
     * and business buffer keys as OAuthResult, plus a verify code stored as raw bytes. It has no
     * business result code.
     */
    public static final class AuthResult extends RemoteData {
        private static final String T_RESULTCODE = "resultCode";
        private static final String T_TICKET = "ticket";
        private static final String T_ACCOUNTINFO = "accountInfo";
        private static final String T_VERIFYCODE = "verifyCode";
        private static final String T_ERRORMESSAGE = "errorMessage";
        private static final String T_BIZBUFFER = "bizBuffer";

        public AuthResult() {
            super();
        }

        public AuthResult(Bundle bundle) {
            super(bundle);
        }

        public int getResultCode() {
            return data.getInt(T_RESULTCODE);
        }

        public void setResultCode(final int val) {
            data.putInt(T_RESULTCODE, val);
        }

        public A2Ticket getTicket() {
            return data.getParcelable(T_TICKET);
        }

        public void setTicket(final A2Ticket val) {
            data.putParcelable(T_TICKET, val);
        }

        public AccountInfo getAccountInfo() {
            return data.getParcelable(T_ACCOUNTINFO);
        }

        public void setAccountInfo(final AccountInfo val) {
            data.putParcelable(T_ACCOUNTINFO, val);
        }

        /**
         * The verify code is kept as a byte array and handed back as stored. It is null if never
         * set.
         */
        public byte[] getVerifyCode() {
            return data.getByteArray(T_VERIFYCODE);
        }

        public void setVerifyCode(final byte[] val) {
            data.putByteArray(T_VERIFYCODE, val);
        }

        public String getErrorMessage() {
            return data.getString(T_ERRORMESSAGE);
        }

        public void setErrorMessage(final String val) {
            data.putString(T_ERRORMESSAGE, val);
        }

        public byte[] getBizBuffer() {
            return data.getByteArray(T_BIZBUFFER);
        }

        public void setBizBuffer(final byte[] val) {
            data.putByteArray(T_BIZBUFFER, val);
        }
    }

    /**
     * Arguments for an auth request. The constructors each fill a different subset of keys. Any
     * key a constructor does not set reads back as its default, for example 0 from getAppId after
     * the code/token constructor.
     */
    public static final class AuthArgs extends RemoteData {
        private static final String T_SRCAPPID = "srcAppId";
        private static final String T_APPID = "appId";
        private static final String T_SUBAPPID = "subAppId";
        private static final String T_NAMEACCOUNT = "nameAccount";
        private static final String T_ACTION = "action";
        private static final String T_LOGIN_TYPE = "loginType";
        private static final String T_AUTH_TYPE = "authType";
        private static final String T_TOKEN = "token";
        /**
         * This key's exact text must match on both the writing and the reading side, as with every
         * key here.
         */
        private static final String T_EXPIRE_TIME = "expireTtime";
        private static final String T_DOMAIN = "domain";

        private static final String T_OPENID = "openid";
        private static final String T_BUSI_BUFF = "busiBuff";
        private static final String T_CODE = "code";
        /**
         * Bundle key for the Intent passed to setAuthData. It is separate from T_DATA, which holds
         * raw bytes from setData.
         */
        private static final String T_EXTRA_DATA = "extraData";
        private static final String T_DATA = "data";

        public AuthArgs() {
            super();
        }

        public AuthArgs(Bundle bundle) {
            super(bundle);
        }

        /**
         * Builds arguments whose auth payload is an Intent. Login type, auth type, token, open id,
         * code and expire time are left unset and read back as 0 or null.
         */
        public AuthArgs(String nameAccount, int action, Intent authData, long srcAppId, long appId,
                long subAppId) {
            setNameAccount(nameAccount);
            setAction(action);
            setAuthData(authData);
            setSrcAppId(srcAppId);
            setAppId(appId);
            setSubAppId(subAppId);
        }

        /**
         * Same as the Intent form except the payload is raw bytes under "data". The login type
         * stays unset and reads 0.
         */
        public AuthArgs(String nameAccount, int action, byte[] data, long srcAppId, long appId,
                long subAppId) {
            setNameAccount(nameAccount);
            setAction(action);
            setData(data);
            setSrcAppId(srcAppId);
            setAppId(appId);
            setSubAppId(subAppId);
        }

        /**
         * Same as the previous constructor but also stores the login type. For example, passing
         * loginType 2 makes getLoginType return 2 instead of 0.
         */
        public AuthArgs(String nameAccount, int action, byte[] data, long srcAppId, long appId,
                long subAppId, int loginType) {
            setNameAccount(nameAccount);
            setAction(action);
            setData(data);
            setSrcAppId(srcAppId);
            setAppId(appId);
            setSubAppId(subAppId);
            setLoginType(loginType);
        }

        /**
         * Fills only the code, token, open id, expire time and login type. The name account,
         * action and the three app ids stay unset, so getAction and getAppId return 0 and
         * getNameAccount returns null.
         */
        public AuthArgs(String code, String token, String openId, long expireTime, int loginType) {
            setCode(code);
            setToken(token);
            setOpenId(openId);
            setExpireTime(expireTime);
            setLoginType(loginType);
        }

        public byte[] getBusiBuff() {
            return data.getByteArray(T_BUSI_BUFF);
        }

        public void setBusiBuff(byte[] buff) {
            data.putByteArray(T_BUSI_BUFF, buff);
        }

        public String getOpenId() {
            return data.getString(T_OPENID);
        }

        public void setOpenId(final String val) {
            data.putString(T_OPENID, val);
        }

        public String getCode() {
            return data.getString(T_CODE);
        }

        public void setCode(String val) {

            data.putString(T_CODE, val);
        }

        public String getNameAccount() {
            return data.getString(T_NAMEACCOUNT);
        }

        public void setNameAccount(String val) {
            data.putString(T_NAMEACCOUNT, val);
        }

        public int getAction() {
            return data.getInt(T_ACTION);
        }

        public void setAction(int val) {
            data.putInt(T_ACTION, val);
        }

        public byte[] getData() {
            return data.getByteArray(T_DATA);
        }

        public void setData(final byte[] val) {
            data.putByteArray(T_DATA, val);
        }

        public long getSrcAppId() {
            return data.getLong(T_SRCAPPID);
        }

        public void setSrcAppId(final long val) {
            data.putLong(T_SRCAPPID, val);
        }

        public long getAppId() {
            return data.getLong(T_APPID);
        }

        public void setAppId(final long val) {
            data.putLong(T_APPID, val);
        }

        public long getSubAppId() {
            return data.getLong(T_SUBAPPID);
        }

        public void setSubAppId(final long val) {
            data.putLong(T_SUBAPPID, val);
        }

        public void setLoginType(final int val) {
            data.putInt(T_LOGIN_TYPE, val);
        }

        public int getLoginType() {
            return data.getInt(T_LOGIN_TYPE);
        }

        public int getAuthType() {
            return data.getInt(T_AUTH_TYPE);
        }

        public void setAuthType(final int val) {
            data.putInt(T_AUTH_TYPE, val);
        }

        public String getToken() {
            return data.getString(T_TOKEN);
        }

        public void setToken(final String val) {
            data.putString(T_TOKEN, val);
        }

        /**
         * Returns 0 when no expire time was stored.
         */
        public long getExpireTime() {
            return data.getLong(T_EXPIRE_TIME);
        }

        public void setExpireTime(final long val) {
            data.putLong(T_EXPIRE_TIME, val);
        }

        /**
         * Stores the list reference in the Bundle. Changes the caller makes to the list before the
         * Bundle is parceled will show up in what is sent.
         */
        public void setDomain(ArrayList<String> domain) {
            data.putStringArrayList(T_DOMAIN, domain);
        }

        public ArrayList<String> getDomain() {
            return data.getStringArrayList(T_DOMAIN);
        }

        /**
         * Reads back the Intent stored by setAuthData. Returns null if only byte data was
         * supplied.
         */
        public Intent getAuthData() {
            return data.getParcelable(T_EXTRA_DATA);
        }

        public void setAuthData(final Intent extraData) {
            data.putParcelable(T_EXTRA_DATA, extraData);
        }
    }

    /**
     * Registration result. The field-by-field constructor fills all twelve keys. Error state, type
     * and timing values are plain ints, and the super signature and picture are raw bytes.
     */
    public static final class RegResult extends RemoteData {
        private static final String T_HASERROR = "hasError";
        private static final String T_TYPE = "type";
        private static final String T_MSG = "msg";
        private static final String T_NEXTCHKTIME = "nextChkTime";
        private static final String T_TOTALTIME = "totalTime";
        private static final String T_ACTION = "action";
        private static final String T_ERRCODE = "errCode";
        private static final String T_URL = "url";
        private static final String T_UIN = "uin";
        private static final String T_SUPERSIG = "superSig";
        private static final String T_MOBILE = "mobile";
        private static final String T_PIC = "pic";

        /**
         * Fills every key through its setter, starting from the empty Bundle created by the
         * implicit super() call. The order of the setter calls has no effect because each one
         * writes a different key.
         */
        public RegResult(int action, int hasError, int retCode, int type, String msg,
                int nextChkTime, int totalTime, long uin, byte[] sig, String mobile, String url,
                byte[] pic) {
            setAction(action);
            setRetCode(retCode);
            setHasError(hasError);
            setType(type);
            setMsg(msg);
            setNextChkTime(nextChkTime);
            setTotalTime(totalTime);
            setUin(uin);
            setSuperSig(sig);
            setMobile(mobile);
            setUrl(url);
            setPic(pic);
        }

        public RegResult() {
            super();
        }

        public RegResult(Bundle bundle) {
            super(bundle);
        }

        public int getAction() {
            return data.getInt(T_ACTION);
        }

        public void setAction(int val) {
            data.putInt(T_ACTION, val);
        }

        /**
         * The return code is stored under the key "errCode", not "retCode". A reader that looks
         * for the value directly in the Bundle must use "errCode".
         */
        public int getRetCode() {
            return data.getInt(T_ERRCODE);
        }

        public void setRetCode(int val) {
            data.putInt(T_ERRCODE, val);
        }

        /**
         * The error flag is an int, not a boolean. It reads back 0 when unset.
         */
        public int hasError() {
            return data.getInt(T_HASERROR);
        }

        public void setHasError(int val) {
            data.putInt(T_HASERROR, val);
        }

        public int getType() {
            return data.getInt(T_TYPE);
        }

        public void setType(int val) {
            data.putInt(T_TYPE, val);
        }

        public String getMsg() {
            return data.getString(T_MSG);
        }

        public void setMsg(String val) {
            data.putString(T_MSG, val);
        }

        public int getNextChkTime() {
            return data.getInt(T_NEXTCHKTIME);
        }

        public void setNextChkTime(int val) {
            data.putInt(T_NEXTCHKTIME, val);
        }

        public int getTotalTime() {
            return data.getInt(T_TOTALTIME);
        }

        public void setTotalTime(int val) {
            data.putInt(T_TOTALTIME, val);
        }

        public long getUin() {
            return data.getLong(T_UIN);
        }

        public void setUin(final long val) {
            data.putLong(T_UIN, val);
        }

        /**
         * The signature bytes are returned as stored. They are null when unset.
         */
        public byte[] getSuperSig() {
            return data.getByteArray(T_SUPERSIG);
        }

        public void setSuperSig(final byte[] val) {
            data.putByteArray(T_SUPERSIG, val);
        }

        public String getMobile() {
            return data.getString(T_MOBILE);
        }

        public void setMobile(String val) {
            data.putString(T_MOBILE, val);
        }

        public String getUrl() {
            return data.getString(T_URL);
        }

        public void setUrl(String val) {
            data.putString(T_URL, val);
        }

        public byte[] getPic() {
            return data.getByteArray(T_PIC);
        }

        public void setPic(final byte[] val) {
            data.putByteArray(T_PIC, val);
        }
    }

    /**
     * Registration request arguments: app, account and mobile identifiers; app name and version;
     * country and language as ints; a signature picture type; check and CGI messages; and a
     * password string. There are no convenience constructors, so each field must be set one by
     * one.
     */
    public static final class RegArgs extends RemoteData {
        private static final String T_APPID = "appId";
        private static final String T_NAMEACCOUNT = "nameAccount";
        private static final String T_ACTION = "action";
        private static final String T_MOBILE = "mobile";
        private static final String T_TYPE = "type";

        private static final String T_APPNAME = "appName";
        private static final String T_APPVERSION = "appVersion";
        private static final String T_COUNTRY = "country";
        private static final String T_LANGUAGE = "language";

        private static final String T_SIGPICTYPE = "sigPicType";
        private static final String T_CHECKMSG = "checkMsg";

        private static final String T_CGIMSG = "cgiMsg";
        private static final String T_PASSWORD = "password";

        public RegArgs() {
            super();
        }

        public RegArgs(Bundle bundle) {
            super(bundle);
        }

        public String getNameAccount() {
            return data.getString(T_NAMEACCOUNT);
        }

        public void setNameAccount(final String val) {
            data.putString(T_NAMEACCOUNT, val);
        }

        public long getAppId() {
            return data.getLong(T_APPID);
        }

        public void setAppId(final long val) {
            data.putLong(T_APPID, val);
        }

        public int getAction() {
            return data.getInt(T_ACTION);
        }

        public void setAction(final int action) {
            data.putInt(T_ACTION, action);
        }

        public int getType() {
            return data.getInt(T_TYPE);
        }

        public void setType(final int type) {
            data.putInt(T_TYPE, type);
        }

        public String getMobile() {
            return data.getString(T_MOBILE);
        }

        public void setMobile(final String mobile) {
            data.putString(T_MOBILE, mobile);
        }

        public String getAppName() {
            return data.getString(T_APPNAME);
        }

        public void setAppName(final String appName) {
            data.putString(T_APPNAME, appName);
        }

        public String getAppVersion() {
            return data.getString(T_APPVERSION);
        }

        public void setAppVersion(final String appVersion) {
            data.putString(T_APPVERSION, appVersion);
        }

        /**
         * Country is held as an int code. It reads 0 when unset.
         */
        public int getCountry() {
            return data.getInt(T_COUNTRY);
        }

        public void setCountry(final int val) {
            data.putInt(T_COUNTRY, val);
        }

        public int getLanguage() {
            return data.getInt(T_LANGUAGE);
        }

        public void setLanguage(final int val) {
            data.putInt(T_LANGUAGE, val);
        }

        public int getSigPicType() {
            return data.getInt(T_SIGPICTYPE);
        }

        public void setSigPicType(final int val) {
            data.putInt(T_SIGPICTYPE, val);
        }

        public String getCheckMsg() {
            return data.getString(T_CHECKMSG);
        }

        public void setCheckMsg(final String val) {
            data.putString(T_CHECKMSG, val);
        }

        public String getCgiMsg() {
            return data.getString(T_CGIMSG);
        }

        public void setCgiMsg(final String val) {
            data.putString(T_CGIMSG, val);
        }

        /**
         * Returns the password string exactly as stored. It is null if it was never set.
         */
        public String getPassword() {
            return data.getString(T_PASSWORD);
        }

        public void setPassword(String val) {
            data.putString(T_PASSWORD, val);
        }
    }

    /**
     * Arguments carrying an account, an app id, an action, a close flag, a code and a version
     * number. Every value uses a plain Bundle type.
     */
    public static final class StatePassArgs extends RemoteData {
        private static final String T_NAMEACCOUNT = "nameAccount";
        private static final String T_APPID = "appId";
        private static final String T_ACTION = "action";
        private static final String T_CLOSE = "close";
        private static final String T_CODE = "code";
        private static final String T_VERSION = "version";

        public StatePassArgs() {
            super();
        }

        public StatePassArgs(Bundle bundle) {
            super(bundle);
        }

        public String getNameAccount() {
            return data.getString(T_NAMEACCOUNT);
        }

        public void setNameAccount(String val) {
            data.putString(T_NAMEACCOUNT, val);
        }

        public long getAppId() {
            return data.getLong(T_APPID);
        }

        public void setAppId(final long val) {
            data.putLong(T_APPID, val);
        }

        public int getAction() {
            return data.getInt(T_ACTION);
        }

        public void setAction(final int val) {
            data.putInt(T_ACTION, val);
        }

        /**
         * Returns false when the close flag was never stored.
         */
        public boolean isClose() {
            return data.getBoolean(T_CLOSE);
        }

        public void setClose(final boolean val) {
            data.putBoolean(T_CLOSE, val);
        }

        public String getCode() {
            return data.getString(T_CODE);
        }

        public void setCode(final String val) {
            data.putString(T_CODE, val);
        }

        public int getVersion() {
            return data.getInt(T_VERSION);
        }

        public void setVersion(final int val) {
            data.putInt(T_VERSION, val);
        }
    }

    /**
     * Result paired with StatePassArgs. The app name and error message are raw bytes rather than
     * strings, so any text decoding is left to the reader.
     */
    public static final class StatePassResult extends RemoteData {
        private static final String T_ACTION = "action";
        private static final String T_RESULTCODE = "resultCode";
        private static final String T_USERACCOUNT = "userAccount";
        private static final String T_APPNAME = "appName";
        private static final String T_ERRMSG = "errMsg";

        /**
         * Stores each argument through its setter. The name bytes go under "appName" and the
         * retCode argument goes under "resultCode".
         */
        public StatePassResult(int action, String account, byte[] name, byte[] errMsg, int retCode) {
            setAction(action);
            setUserAccount(account);
            setAppName(name);
            setErrMsg(errMsg);
            setResultCode(retCode);
        }

        public StatePassResult() {
            super();
        }

        public StatePassResult(Bundle bundle) {
            super(bundle);
        }

        public int getAction() {
            return data.getInt(T_ACTION);
        }

        public void setAction(final int val) {
            data.putInt(T_ACTION, val);
        }

        public int getResultCode() {
            return data.getInt(T_RESULTCODE);
        }

        public void setResultCode(final int val) {
            data.putInt(T_RESULTCODE, val);
        }

        public String getUserAccount() {
            return data.getString(T_USERACCOUNT);
        }

        public void setUserAccount(final String val) {
            data.putString(T_USERACCOUNT, val);
        }

        public byte[] getAppName() {
            return data.getByteArray(T_APPNAME);
        }

        public void setAppName(final byte[] val) {
            data.putByteArray(T_APPNAME, val);
        }

        public byte[] getErrMsg() {
            return data.getByteArray(T_ERRMSG);
        }

        public void setErrMsg(byte[] val) {
            data.putByteArray(T_ERRMSG, val);
        }
    }

    /**
     * Arguments with a login type, a command string, business bytes, an account and an action. Its
     * key for login type is "loginType", as in AuthArgs, whereas LoginArgs uses "login.type".
     */
    public static final class RegGidArgs extends RemoteData {
        private static final String T_LOGIN_TYPE = "loginType";
        private static final String T_COMMAND = "command";
        private static final String T_BUSIDATA = "busiData";
        private static final String T_NAMEACCOUNT = "nameAccount";
        private static final String T_ACTION = "action";

        public RegGidArgs() {
            super();
        }

        public RegGidArgs(Bundle bundle) {
            super(bundle);
        }

        public void setLoginType(final int val) {
            data.putInt(T_LOGIN_TYPE, val);
        }

        public int getLoginType() {
            return data.getInt(T_LOGIN_TYPE);
        }

        public String getCommand() {
            return data.getString(T_COMMAND);
        }

        public void setCommand(final String val) {
            data.putString(T_COMMAND, val);
        }

        public byte[] getBusiData() {
            return data.getByteArray(T_BUSIDATA);
        }

        public void setBusiData(final byte[] val) {
            data.putByteArray(T_BUSIDATA, val);
        }

        public String getNameAccount() {
            return data.getString(T_NAMEACCOUNT);
        }

        public void setNameAccount(final String val) {
            data.putString(T_NAMEACCOUNT, val);
        }

        public int getAction() {
            return data.getInt(T_ACTION);
        }

        public void setAction(final int val) {
            data.putInt(T_ACTION, val);
        }

        /**
         * Overridden to return an empty string, so logging this object shows none of its fields,
         * including the business bytes.
         */
        public String toString() {
            return "";
        }
    }

    /**
     * Result holding a service code, a business code and message, a business buffer and an int
     * error flag.
     */
    public static final class RegGidResult extends RemoteData {
        private static final String T_WNSCODE = "wnsCode";
        private static final String T_BIZCODE = "bizCode";
        private static final String T_BIZMSG = "bizMsg";
        private static final String T_BIZBUFFER = "bizBuffer";
        private static final String T_HASERROR = "hasError";

        public RegGidResult() {
            super();
        }

        public RegGidResult(Bundle bundle) {
            super(bundle);
        }

        public int getWnsCode() {
            return data.getInt(T_WNSCODE);
        }

        public void setWnsCode(final int val) {
            data.putInt(T_WNSCODE, val);
        }

        public int getBizCode() {
            return data.getInt(T_BIZCODE);
        }

        public void setBizCode(final int val) {
            data.putInt(T_BIZCODE, val);
        }

        public String getBizMsg() {
            return data.getString(T_BIZMSG);
        }

        public void setBizMsg(final String val) {
            data.putString(T_BIZMSG, val);
        }

        public byte[] getBizBuffer() {
            return data.getByteArray(T_BIZBUFFER);
        }

        public void setBizBuffer(final byte[] val) {
            data.putByteArray(T_BIZBUFFER, val);
        }

        public int hasError() {
            return data.getInt(T_HASERROR);
        }

        public void setHasError(final int val) {
            data.putInt(T_HASERROR, val);
        }

        /**
         * Also returns an empty string, so log output of this result is blank.
         */
        public String toString() {
            return "";
        }
    }

    /**
     * Login arguments. The keys use dotted names such as "login.type" and "push.enable", which
     * differ from the key text that other classes here use for similar fields. Bundles are
     * therefore only readable by LoginArgs for those fields.
     */
    public static final class LoginArgs extends RemoteData {
        private static final String T_NAMEACCOUNT = "nameAccount";
        private static final String T_UID = "uid";
        private static final String T_LOGIN_NEED_ACC = "login.accountinfo";
        private static final String T_GUEST = "guest";
        private static final String T_PUSHENABLE = "push.enable";
        private static final String T_PUSHFLAG = "push.flag";
        private static final String T_LOGIN_TYPE = "login.type";

        public LoginArgs() {
            super();
        }

        public LoginArgs(Bundle bundle) {
            super(bundle);
        }

        public String getNameAccount() {
            return data.getString(T_NAMEACCOUNT);
        }

        public void setNameAccount(String val) {
            data.putString(T_NAMEACCOUNT, val);
        }

        public String getUid() {
            return data.getString(T_UID);
        }

        public void setUid(String val) {
            data.putString(T_UID, val);
        }

        /**
         * Returns false when the flag was never set.
         */
        public boolean isNeedAcc() {
            return data.getBoolean(T_LOGIN_NEED_ACC);
        }

        public void setNeedAcc(boolean val) {
            data.putBoolean(T_LOGIN_NEED_ACC, val);
        }

        public boolean isGuest() {
            return data.getBoolean(T_GUEST);
        }

        public void setGuest(boolean val) {
            data.putBoolean(T_GUEST, val);
        }

        public boolean isPushEnabled() {
            return data.getBoolean(T_PUSHENABLE);
        }

        public void setPushEnabled(boolean val) {
            data.putBoolean(T_PUSHENABLE, val);
        }

        /**
         * Returns 0 when no push flag was stored.
         */
        public int getPushflag() {
            return data.getInt(T_PUSHFLAG);
        }

        public void setPushFlag(int val) {
            data.putInt(T_PUSHFLAG, val);
        }

        public void setLoginType(final int val) {
            data.putInt(T_LOGIN_TYPE, val);
        }

        public int getLoginType() {
            return data.getInt(T_LOGIN_TYPE);
        }
    }

    /**
     * Login result carrying a code, account info and an error message. Which fields are present
     * depends on the constructor used.
     */
    public static final class LoginResult extends RemoteData {
        private static final String T_RESULTCODE = "resultCode";
        private static final String T_ACCOUNTINFO = "accountInfo";
        private static final String T_ERR_MSG = "errMsg";

        /**
         * Sets only the code. getAccountInfo and getErrMsg then return null.
         */
        public LoginResult(int retCode) {
            setResultCode(retCode);
        }

        public LoginResult(int retCode, AccountInfo accInfo) {
            // Delegates with an empty message, so getErrMsg returns "" rather than null for
            // results built this way.
            this(retCode, accInfo, "");
        }

        public LoginResult(int retCode, AccountInfo accInfo, String msg) {
            setResultCode(retCode);
            setAccountInfo(accInfo);
            setErrMsg(msg);
        }

        public LoginResult() {
            super();
        }

        public LoginResult(Bundle bundle) {
            super(bundle);
        }

        public int getResultCode() {
            return data.getInt(T_RESULTCODE);
        }

        public void setResultCode(int val) {
            data.putInt(T_RESULTCODE, val);
        }

        /**
         * Returns null when no account info was stored, as with the single-argument constructor.
         */
        public AccountInfo getAccountInfo() {
            return data.getParcelable(T_ACCOUNTINFO);
        }

        public void setAccountInfo(AccountInfo val) {
            data.putParcelable(T_ACCOUNTINFO, val);
        }

        public String getErrMsg() {
            return data.getString(T_ERR_MSG);
        }

        public void setErrMsg(String msg) {
            data.putString(T_ERR_MSG, msg);
        }
    }

    /**
     * Logout arguments: a uin, an account name and two boolean mode flags. Both flags read false
     * when unset.
     */
    public static final class LogoutArgs extends RemoteData {
        private static final String T_UIN = "uin";
        private static final String T_NAMEACCOUNT = "nameAccount";
        private static final String T_TELLSERVER = "tellServer";
        private static final String T_EXCEPTMODE = "exceptMode";

        public LogoutArgs() {
            super();
        }

        public LogoutArgs(Bundle bundle) {
            super(bundle);
        }

        /**
         * Fills all four keys in one step. A record built with the no-argument constructor instead
         * reads 0, null, false and false until the setters are called.
         */
        public LogoutArgs(long uin, String userName, boolean isTellServer, boolean isExceptMode) {
            this.setUin(uin);
            this.setNameAccount(userName);
            this.setTellServer(isTellServer);
            this.setExceptMode(isExceptMode);
        }

        public long getUin() {
            return data.getLong(T_UIN);
        }

        public void setUin(long val) {
            data.putLong(T_UIN, val);
        }

        public String getNameAccount() {
            return data.getString(T_NAMEACCOUNT);
        }

        public void setNameAccount(String val) {
            data.putString(T_NAMEACCOUNT, val);
        }

        public boolean isTellServer() {
            return data.getBoolean(T_TELLSERVER);
        }

        public void setTellServer(boolean val) {
            data.putBoolean(T_TELLSERVER, val);
        }

        public boolean isExceptMode() {
            return data.getBoolean(T_EXCEPTMODE);
        }

        public void setExceptMode(boolean val) {
            data.putBoolean(T_EXCEPTMODE, val);
        }
    }

    /**
     * Logout result holding only a result code, which reads 0 when unset.
     */
    public static final class LogoutResult extends RemoteData {
        private static final String T_RESULTCODE = "resultCode";

        public LogoutResult() {
            super();
        }

        public LogoutResult(Bundle bundle) {
            super(bundle);
        }

        public int getResultCode() {
            return data.getInt(T_RESULTCODE);
        }

        public void setResultCode(int val) {
            data.putInt(T_RESULTCODE, val);
        }
    }

    /**
     * Arguments for sending a command with business data: a uin, a command, a compression flag, a
     * timeout, retry values, a TLV flag, a priority byte and a uid. Each one is a separate Bundle
     * key.
     */
    public static final class TransferArgs extends RemoteData {
        private static final String T_ACCOUNTUIN = "accountUin";
        private static final String T_COMMAND = "command";
        private static final String T_NEEDCOMPRESS = "needCompress";
        private static final String T_TIMEOUT = "timeout";
        private static final String T_RETRYFLAG = "retryFlag";
        private static final String T_RETRYPKGID = "retryPkgId";
        private static final String T_RETRYCOUNT = "retryCount";
        private static final String T_BUSIDATA = "busiData";
        private static final String T_TLVFLAG = "tlvFlag";
        private static final String T_PRIORITY = "priority";
        private static final String T_UID = "uid";

        public TransferArgs() {
            super();
        }

        public TransferArgs(Bundle bundle) {
            super(bundle);
        }

        public long getAccountUin() {
            return data.getLong(T_ACCOUNTUIN);
        }

        public void setAccountUin(long val) {
            data.putLong(T_ACCOUNTUIN, val);
        }

        public String getCommand() {
            return data.getString(T_COMMAND);
        }

        public void setCommand(String val) {
            data.putString(T_COMMAND, val);
        }

        public boolean isNeedCompress() {
            return data.getBoolean(T_NEEDCOMPRESS);
        }

        public void setNeedCompress(boolean val) {
            data.putBoolean(T_NEEDCOMPRESS, val);
        }

        /**
         * Returns 0 when no timeout was stored. The unit of the value is not set by this class.
         */
        public int getTimeout() {
            return data.getInt(T_TIMEOUT);
        }

        public void setTimeout(int val) {
            data.putInt(T_TIMEOUT, val);
        }

        public int getRetryFlag() {
            return data.getInt(T_RETRYFLAG);
        }

        public void setRetryFlag(int val) {
            data.putInt(T_RETRYFLAG, val);
        }

        public int getRetryCount() {
            return data.getInt(T_RETRYCOUNT);
        }

        public void setRetryCount(int val) {
            data.putInt(T_RETRYCOUNT, val);
        }

        /**
         * The retry package id is a long, unlike the int retry flag and retry count.
         */
        public long getRetryPkgId() {
            return data.getLong(T_RETRYPKGID);
        }

        public void setRetryPkgId(long val) {
            data.putLong(T_RETRYPKGID, val);
        }

        public boolean isTlvFlag() {
            return data.getBoolean(T_TLVFLAG);
        }

        public void setTlvFlag(boolean val) {
            data.putBoolean(T_TLVFLAG, val);
        }

        public byte[] getBusiData() {
            return data.getByteArray(T_BUSIDATA);
        }

        public void setBusiData(byte[] val) {
            data.putByteArray(T_BUSIDATA, val);
        }

        /**
         * Priority is stored as a single byte through putByte and getByte, so values are limited
         * to -128 through 127.
         */
        public byte getPriority() {
            return data.getByte(T_PRIORITY);
        }

        public void setPriority(byte val) {
            data.putByte(T_PRIORITY, val);
        }

        public String getUid() {
            return data.getString(T_UID);
        }

        public void setUid(String uid) {
            data.putString(T_UID, uid);
        }

        /**
         * Prints only whether business data is present, as true or false, never its bytes. The uid
         * is left out. For example, with a 200-byte payload it prints "bizData=true".
         */
        public String toString() {
            return "TransferArgs [uin=" + getAccountUin() + ", command=" + getCommand()
                    + ", needCompress=" + isNeedCompress() + ", timeout=" + getTimeout()
                    + ", retryFlag=" + getRetryFlag() + ", retryCount=" + getRetryCount()
                    + ", retryPkgId=" + getRetryPkgId() + ", isTlv=" + isTlvFlag() + "," + "priority=" + getPriority() + ", bizData="
                    + (getBusiData() != null) + "]";
        }
    }

    /**
     * Result of a transfer: a service code, a business code and message, a business buffer, a TLV
     * flag and a has-next flag.
     */
    public static final class TransferResult extends RemoteData {
        private static final String T_WNSCODE = "wnsCode";
        private static final String T_BIZCODE = "bizCode";
        private static final String T_BIZMSG = "bizMsg";
        private static final String T_BIZBUFFER = "bizBuffer";
        private static final String T_TLV = "tlv";
        private static final String T_HASNEXT = "hasNext";

        public TransferResult() {
            super();
        }

        public TransferResult(Bundle bundle) {
            super(bundle);
        }

        public int getWnsCode() {
            return data.getInt(T_WNSCODE);
        }

        public void setWnsCode(int val) {
            data.putInt(T_WNSCODE, val);
        }

        public int getBizCode() {
            return data.getInt(T_BIZCODE);
        }

        public void setBizCode(int val) {
            data.putInt(T_BIZCODE, val);
        }

        public String getBizMsg() {
            return data.getString(T_BIZMSG);
        }

        public void setBizMsg(String val) {
            data.putString(T_BIZMSG, val);
        }

        public byte[] getBizBuffer() {
            return data.getByteArray(T_BIZBUFFER);
        }

        public void setBizBuffer(byte[] val) {
            data.putByteArray(T_BIZBUFFER, val);
        }

        public boolean isTlv() {
            return data.getBoolean(T_TLV);
        }

        public void setTlv(boolean val) {
            data.putBoolean(T_TLV, val);
        }

        /**
         * Returns false when has-next was never stored.
         */
        public boolean isHasNext() {
            return data.getBoolean(T_HASNEXT);
        }

        public void setHasNext(boolean val) {
            data.putBoolean(T_HASNEXT, val);
        }

        /**
         * The buffer is read once and reused for both the presence flag and the length. Its bytes
         * are never printed.
         */
        public String toString() {
            byte[] bizBuffer = getBizBuffer();
            // Stays 0 when there is no buffer. For example, a null buffer prints "bizBuffer=false"
            // and "bizBufferLen=0", while a 512-byte buffer prints "true" and "512".
            long bufferSize = 0;
            if (bizBuffer != null) {
                bufferSize = bizBuffer.length;
            }
            return "TransferResult [wnsCode=" + getWnsCode() + ", bizCode=" + getBizCode()
                    + ", bizMsg=" + getBizMsg() + ", bizBuffer=" + (bizBuffer != null)
                    + ", isTlv=" + isTlv() + ", hasNext=" + isHasNext() + ", " + "bizBufferLen="
                    + bufferSize + "]";
        }
    }

    /**
     * Arguments for a log report: a uin, a title, content, a time range, a uid, a category, an
     * info string and an optional string map. The map is stored as two parallel string lists
     * because it is not put into the Bundle directly.
     */
    public static final class ReportLogArgs extends RemoteData {
        private static final String T_INFO = "info";
        private static final String T_ACCOUNTUIN = "accountUin";
        private static final String T_TITLE = "title";
        private static final String T_CONTENT = "content";
        private static final String T_STARTTIME = "starttime";
        private static final String T_ENDTIME = "endtime";
        private static final String T_UID = "uid";
        private static final String T_CATEGORY = "category";
        private static final String T_EXTERNMAPVALUE = "externMapValue";
        private static final String T_EXTERNMAPKEY = "externMapKey";

        public ReportLogArgs() {
            super();
        }

        public ReportLogArgs(Bundle bundle) {
            super(bundle);
        }

        public long getAccountUin() {
            return data.getLong(T_ACCOUNTUIN);
        }

        public void setAccountUin(long val) {
            data.putLong(T_ACCOUNTUIN, val);
        }

        public String getTitle() {
            return data.getString(T_TITLE);
        }

        public void setTitle(String val) {
            data.putString(T_TITLE, val);
        }

        public String getContent() {
            return data.getString(T_CONTENT);
        }

        public void setContent(String val) {
            data.putString(T_CONTENT, val);
        }

        public long getStartTime() {
            return data.getLong(T_STARTTIME);
        }

        public void setStartTime(long val) {
            data.putLong(T_STARTTIME, val);
        }

        public long getEndTime() {
            return data.getLong(T_ENDTIME);
        }

        public void setEndTime(long val) {
            data.putLong(T_ENDTIME, val);
        }

        public String getUid() {
            return data.getString(T_UID);
        }

        public void setUid(String val) {
            data.putString(T_UID, val);
        }

        public String getCategory() {
            return data.getString(T_CATEGORY);
        }

        public void setCategory(String val) {
            data.putString(T_CATEGORY, val);
        }

        public String getInfo() {
            return data.getString(T_INFO);
        }

        public void setInfo(final String value) {
            data.putString(T_INFO, value);
        }

        /**
         * 调用端数据上报扩展参数, 键或值为空的项被忽略
         */
        public void setExternMap(HashMap<String, String> externMap) {
            // A null or empty map returns without writing anything, so any key and value lists
            // stored by an earlier call stay in place.
            if (null == externMap || externMap.isEmpty()) {
                return;
            }

            // Key i in keyArray pairs with value i in valueArray. getExternMap depends on this
            // index pairing to rebuild the map.
            ArrayList<String> keyArray = new ArrayList<String>();
            ArrayList<String> valueArray = new ArrayList<String>();
            Iterator<Map.Entry<String, String>> iterator = externMap.entrySet()
                    .iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();

                // Entries whose key or value is null or "" are dropped. For example,
                // {"a":"1","b":""} stores keys [a] and values [1].
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    keyArray.add(key);
                    valueArray.add(value);
                }
            }

            // If every entry was dropped, nothing is written and earlier lists remain. Otherwise
            // both lists replace any stored ones together.
            if (!keyArray.isEmpty() && keyArray.size() == valueArray.size()) {
                data.putStringArrayList(T_EXTERNMAPKEY, keyArray);
                data.putStringArrayList(T_EXTERNMAPVALUE, valueArray);
            }
        }

        /**
         * 获取调用端的上报的扩展参数
         * 
         */
        public HashMap<String, String> getExternMap() {
            // Returns a new map on every call. The map is empty, not null, when either list is
            // missing or their sizes differ. If the lists repeat a key, the later index wins in
            // put.
            HashMap<String, String> externMap = new HashMap<String, String>();
            ArrayList<String> keyArray = data.getStringArrayList(T_EXTERNMAPKEY);
            ArrayList<String> valueArray = data.getStringArrayList(T_EXTERNMAPVALUE);

            if (null != keyArray && null != valueArray && keyArray.size() == valueArray.size()) {
                for (int i = 0; i < keyArray.size(); i++) {
                    externMap.put(keyArray.get(i), valueArray.get(i));
                }
            }

            return externMap;
        }

        /**
         * Prints only the uin, title, content and the two times. The uid, category, info and
         * extern map are left out.
         */
        public String toString() {
            return "ReportLogArgs [uin=" + getAccountUin() + ", title=" + getTitle() + ", content="
                    + getContent() + ", starttime=" + getStartTime() + ", endtime=" + getEndTime()
                    + "]";
        }
    }
}
