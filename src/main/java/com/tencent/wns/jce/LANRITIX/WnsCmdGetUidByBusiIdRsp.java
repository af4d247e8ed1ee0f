/*
 * Holds a response made of an isRegister value, identifiers, tokens with their expiry values, a
 * nested WnsCmdLoginRsp, a UserInfo and a byte array, and converts it to and from the JCE tagged
 * binary format. writeTo and readFrom must give each field the same tag, because the peer matches
 * fields by tag rather than by position; tag 2 is used by neither. Unlike the other messages here,
 * it defines no className, equals, clone or display methods of its own.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdGetUidByBusiIdRsp extends JceStruct {
    public int isRegister;
    public long accesstoken_expire;
    public long expire_time;
    public String openid;
    public String refreshtoken;
    public WnsCmdLoginRsp secret_key;
    public String uid;
    /**
     * Static prototypes shared by every instance and created at class load; readFrom passes them
     * to the stream so it knows which type to decode for tags 6, 7 and 8.
     */
    static WnsCmdLoginRsp cache_secret_key = new WnsCmdLoginRsp();
    public UserInfo stUserInfo;
    static UserInfo cache_stUserInfo = new UserInfo();
    public byte[] extra;
    static byte[] cache_extra = new byte[1];
    public String accesstoken;

    /**
     * isRegister starts at -1, the strings start empty, and the nested objects and extra start
     * null. An untouched object therefore still writes tags 0, 1, 3, 4, 5, 9 and 10, but skips 6,
     * 7 and 8.
     */
    public WnsCmdGetUidByBusiIdRsp() {
        this.isRegister = -1;
        this.openid = "";
        this.uid = "";
        this.refreshtoken = "";
        this.expire_time = 0;
        this.secret_key = null;
        this.stUserInfo = null;
        this.extra = null;
        this.accesstoken = "";
        this.accesstoken_expire = 0;
    }

    public WnsCmdGetUidByBusiIdRsp(int isRegister, String openid, String uid, String refreshtoken, long expire_time, WnsCmdLoginRsp secret_key, UserInfo stUserInfo, byte[] extra, String accesstoken, long accesstoken_expire) {
        this.isRegister = -1;
        this.openid = "";
        this.uid = "";
        this.refreshtoken = "";
        this.expire_time = 0;
        this.secret_key = null;
        this.stUserInfo = null;
        this.extra = null;
        this.accesstoken = "";
        this.accesstoken_expire = 0;
        this.isRegister = isRegister;
        this.openid = openid;
        this.uid = uid;
        this.refreshtoken = refreshtoken;
        this.expire_time = expire_time;
        this.secret_key = secret_key;
        this.stUserInfo = stUserInfo;
        this.extra = extra;
        this.accesstoken = accesstoken;
        this.accesstoken_expire = accesstoken_expire;
    }

    /**
     * Numeric fields are written unconditionally, while each reference field is written only when
     * non-null, so a null field is simply absent from the output.
     */
    public void writeTo(JceOutputStream _os) {
        _os.write(this.isRegister, 0);
        if(this.openid != null) {
            _os.write(this.openid, 1);
        }

        if(this.uid != null) {
            _os.write(this.uid, 3);
        }

        if(this.refreshtoken != null) {
            _os.write(this.refreshtoken, 4);
        }

        _os.write(this.expire_time, 5);
        if(this.secret_key != null) {
            _os.write(this.secret_key, 6);
        }

        if(this.stUserInfo != null) {
            _os.write(this.stUserInfo, 7);
        }

        if(this.extra != null) {
            _os.write(this.extra, 8);
        }

        if(this.accesstoken != null) {
            _os.write(this.accesstoken, 9);
        }

        _os.write(this.accesstoken_expire, 10);
    }

    /**
     * Every tag is read as optional, so no single field is needed for decoding to succeed;
     * primitive reads pass the current value as the fallback for an absent tag.
     */
    public void readFrom(JceInputStream _is) {
        this.isRegister = _is.read(this.isRegister, 0, false);
        this.openid = _is.readString(1, false);
        this.uid = _is.readString(3, false);
        this.refreshtoken = _is.readString(4, false);
        this.expire_time = _is.read(this.expire_time, 5, false);
        this.secret_key = (WnsCmdLoginRsp)_is.read(cache_secret_key, 6, false);
        this.stUserInfo = (UserInfo)_is.read(cache_stUserInfo, 7, false);
        this.extra = _is.read(cache_extra, 8, false);
        this.accesstoken = _is.readString(9, false);
        this.accesstoken_expire = _is.read(this.accesstoken_expire, 10, false);
    }

}
