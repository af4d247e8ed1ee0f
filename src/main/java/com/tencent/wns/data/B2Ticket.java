/*
 * Holds a uin, the b2, b2Gt and uid byte arrays, a version and an a2Hash int, and moves them
 * through Android Parcels. writeToParcel emits them in declaration order and readFromParcel
 * consumes them in that same order. CREATOR fills a blank instance via readFromParcel.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.base.util.DataUtils;

public final class B2Ticket implements Parcelable {
    
    private long uin;
    private byte[] b2;
    private byte[] b2Gt;
    private byte[] uid;
    private int version;
    private int a2Hash;

    public B2Ticket() {}

    /**
     * Sets only uin and the three byte arrays. version and a2Hash keep their default 0 until they
     * are set separately.
     */
    public B2Ticket(final long uin, final byte[] b2, final byte[] b2Gt, final byte[] uid) {
        setUin(uin);
        setB2(b2); setB2Gt(b2Gt); setUid(uid);
    }

    /**
     * The read order must match writeToParcel exactly: long uin, three byte arrays, then the two
     * ints version and a2Hash.
     */
    public void readFromParcel(Parcel source) {
        setUin(source.readLong());
        setB2(DataUtils.readParcelBytes(source));
        setB2Gt(DataUtils.readParcelBytes(source));
        setUid(DataUtils.readParcelBytes(source));
        setVersion(source.readInt());
        setA2Hash(source.readInt());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getUin());
        DataUtils.writeParcelBytes(dest, getB2());
        DataUtils.writeParcelBytes(dest, getB2Gt());
        DataUtils.writeParcelBytes(dest, getUid());
        dest.writeInt(getVersion());
        // Written last, so a new field has to be appended after this in both methods to keep the
        // two orders aligned.
        dest.writeInt(getA2Hash());
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<B2Ticket> CREATOR = new Parcelable.Creator<B2Ticket>() {
        public B2Ticket createFromParcel(Parcel source) {
            B2Ticket obj = new B2Ticket();
            obj.readFromParcel(source);
            return obj;
        }

        public B2Ticket[] newArray(int size) {
            return new B2Ticket[size];
        }
    };

    public long getUin() {
        return uin;
    }

    public void setUin(long uin) {
        this.uin = uin;
    }

    public byte[] getB2() {
        return b2;
    }

    public void setB2(byte[] b2) {
        this.b2 = b2;
    }

    public byte[] getB2Gt() {
        return b2Gt;
    }

    public void setB2Gt(byte[] b2Gt) {
        this.b2Gt = b2Gt;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getA2Hash() {
        return a2Hash;
    }

    public void setA2Hash(int a2Hash) {
        this.a2Hash = a2Hash;
    }
}
