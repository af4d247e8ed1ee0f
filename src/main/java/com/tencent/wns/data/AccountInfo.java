/*
 * Holds one account's sign-in data in fields with plain getters and setters, and moves it between
 * processes as a Parcel. writeToParcel and readFromParcel walk the fields in one fixed order, and
 * CREATOR builds an empty object and fills it through readFromParcel. compareTo orders by
 * loginTime alone, so two accounts signed in at the same millisecond compare equal.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.base.util.DataUtils;

/**
 * A signed-in account: names, ids, profile and how it signed in. Ordered by login time, oldest
 * first, so the last of a sorted list is the latest login.
 */
public class AccountInfo implements Parcelable, Comparable<AccountInfo> {

    private String nameAccount;
    private long uin;
    /**
     * Only the uid is exposed, through getUid; the uin inside it is written to and read from a
     * parcel but has no getter here.
     */
    private UserId userId;
    /**
     * No setter: set only by the constructor or a parcel, and the no-arg constructor leaves it 0.
     */
    private int loginType;
    private int localLoginType;
    private long loginTime;
    private int age;
    private int gender;
    private int faceId;
    private String nickName;
    /**
     * a1 and skey have getters only, and these return the stored arrays themselves, so a caller
     * that changes one changes this object.
     */
    private byte[] a1;
    private byte[] skey;
    private boolean register;
    private String city;
    private String country;
    private String logo;
    private String province;
    private String openId;
    private boolean closed;

    public AccountInfo() {
    }

    /**
     * The uin string is parsed; a missing or non-numeric one gives 0.
     */
    public AccountInfo(String nameAccount, String uin, int loginType, long loginTime, int age, int gender,
            int faceId, String nickName, byte[] a1, byte[] skey) {
        this.nameAccount = nameAccount;
        this.uin = parseUin(uin);
        this.loginType = loginType;
        this.loginTime = loginTime;
        this.age = age;
        this.gender = gender;
        this.faceId = faceId;
        this.nickName = nickName;
        this.a1 = a1;
        this.skey = skey;
    }

    private static long parseUin(String uin) {
        if (uin == null) {
            return 0;
        }
        try {
            // Trims before parsing: " 10001 " gives 10001, while "abc", "" or a number beyond the
            // long range throws NumberFormatException and gives 0.
            return Long.parseLong(uin.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getNameAccount() {
        return nameAccount;
    }

    public void setNameAccount(String nameAccount) {
        this.nameAccount = nameAccount;
    }

    public long getUin() {
        return uin;
    }

    public void setUin(long uin) {
        this.uin = uin;
    }

    /**
     * Decimal text of the uin; "0" when the constructor could not parse one.
     */
    public String getUinStr() {
        return String.valueOf(uin);
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    public String getUid() {
        // null when no UserId is set, as after the no-arg constructor.
        return userId == null ? null : userId.uid;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getLocalLoginType() {
        return localLoginType;
    }

    public void setLocalLoginType(int localLoginType) {
        this.localLoginType = localLoginType;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getFaceId() {
        return faceId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public byte[] getA1() {
        return a1;
    }

    public byte[] getSkey() {
        return skey;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public int compareTo(AccountInfo another) {
        // Compares instead of subtracting, since the difference of two longs cast to int could
        // flip sign; loginTime 5 against 3 gives 1, 3 against 5 gives -1.
        return loginTime < another.loginTime ? -1 : (loginTime == another.loginTime ? 0 : 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are read back in exactly this order by CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameAccount);
        dest.writeLong(uin);
        // A presence flag comes first so readFromParcel knows whether a uid and uin follow; a null
        // userId writes only the 0.
        dest.writeInt(userId == null ? 0 : 1);
        if (userId != null) {
            dest.writeString(userId.uid);
            dest.writeLong(userId.uin);
        }
        dest.writeInt(loginType);
        dest.writeInt(localLoginType);
        dest.writeLong(loginTime);
        dest.writeInt(age);
        dest.writeInt(gender);
        dest.writeInt(faceId);
        dest.writeString(nickName);
        // Byte arrays go through the DataUtils helpers, which readFromParcel mirrors with
        // readParcelBytes at the same position.
        DataUtils.writeParcelBytes(dest, a1);
        DataUtils.writeParcelBytes(dest, skey);
        // Booleans travel as int 1 or 0.
        dest.writeInt(register ? 1 : 0);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(logo);
        dest.writeString(province);
        dest.writeString(openId);
        dest.writeInt(closed ? 1 : 0);
    }

    public void readFromParcel(Parcel source) {
        nameAccount = source.readString();
        uin = source.readLong();
        // Any flag other than 1 is taken as no UserId.
        if (source.readInt() == 1) {
            // The uid is read into a local first so it is taken from the parcel before the uin,
            // matching the write order.
            String uid = source.readString();
            userId = new UserId(uid, source.readLong());
        } else {
            userId = null;
        }
        loginType = source.readInt();
        localLoginType = source.readInt();
        loginTime = source.readLong();
        age = source.readInt();
        gender = source.readInt();
        faceId = source.readInt();
        nickName = source.readString();
        a1 = DataUtils.readParcelBytes(source);
        skey = DataUtils.readParcelBytes(source);
        // Only 1 reads as true.
        register = source.readInt() == 1;
        city = source.readString();
        country = source.readString();
        logo = source.readString();
        province = source.readString();
        openId = source.readString();
        closed = source.readInt() == 1;
    }

    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        public AccountInfo createFromParcel(Parcel source) {
            // Needs the no-arg constructor; every field then comes from readFromParcel.
            AccountInfo obj = new AccountInfo();
            obj.readFromParcel(source);
            return obj;
        }

        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };

    /**
     * For logs: no a1 or skey bytes.
     */
    @Override
    public String toString() {
        // Only names, ids and login types are shown; profile fields are left out along with the
        // keys.
        return "AccountInfo [nameAccount=" + nameAccount + ", uin=" + uin + ", uid=" + getUid() + ", loginType="
                + loginType + ", localLoginType=" + localLoginType + "]";
    }
}
