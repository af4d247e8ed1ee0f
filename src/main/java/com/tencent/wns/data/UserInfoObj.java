/*
 * Carries the profile fields of an OAuth sign-in across processes as a Parcel, with plain getters
 * and setters. writeToParcel and CREATOR each list the fields in the same order, so a field added
 * to one must be added at the same place in the other.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The profile an OAuth sign-in hands back. gender is the server's text ("男" / "女").
 */
public class UserInfoObj implements Parcelable {

    private String nickName;
    private String city;
    private String country;
    private String gender;
    private String logo;
    private String province;
    private boolean closed;

    /**
     * Leaves every field null or false; CREATOR relies on it before filling the fields.
     */
    public UserInfoObj() {
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are read back in this order by CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString keeps null, so an unset field arrives as null again.
        dest.writeString(nickName);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(gender);
        dest.writeString(logo);
        dest.writeString(province);
        // The boolean travels as int 1 or 0, written last.
        dest.writeInt(closed ? 1 : 0);
    }

    public static final Parcelable.Creator<UserInfoObj> CREATOR = new Parcelable.Creator<UserInfoObj>() {
        public UserInfoObj createFromParcel(Parcel source) {
            // Fields are set directly, not through the setters, in the write order.
            UserInfoObj obj = new UserInfoObj();
            obj.nickName = source.readString();
            obj.city = source.readString();
            obj.country = source.readString();
            obj.gender = source.readString();
            obj.logo = source.readString();
            obj.province = source.readString();
            // Any value other than 1 reads as false.
            obj.closed = source.readInt() == 1;
            return obj;
        }

        public UserInfoObj[] newArray(int size) {
            // Part of the Parcelable contract: an empty array of the asked size.
            return new UserInfoObj[size];
        }
    };

    @Override
    public String toString() {
        // Lists every field, including the profile text, so it shows more than
        // AccountInfo.toString does.
        return "UserInfoObj [nickName=" + nickName + ", city=" + city + ", country=" + country + ", gender="
                + gender + ", logo=" + logo + ", province=" + province + ", closed=" + closed + "]";
    }
}
