/*
 * Describes a custom server choice: a type key, an access address, an opaque business buffer and a
 * network operator. It moves between processes through a Parcel, and readFromParcel must read in
 * the same order that writeToParcel writes: string, string, byte array, operator code byte. The
 * static equals treats null and empty addresses as the same and compares operators by their codes.
 * CREATOR builds a fresh instance and fills it through readFromParcel.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.base.util.DataUtils;
import com.tencent.wns.config.Operator;

import java.io.Serializable;

/**
 * <h1>自定义服务器</h1>
 * 
 * Note: 如果新添加了成员变量，请修改equals
 */
public final class CustomizeServer implements Parcelable, Serializable {

    /**
     * By default the type is the debug-IP key from Const.Extra.
     */
    private String type = Const.Extra.WnsDebugIP;

    private String accAddress = "";

    private byte[] bizBuf = null;

    /**
     * 用于判断运营商，默认为未知
     */
    Operator operator = Operator.Unknown;

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * field after the change.
     */
    public void readFromParcel(Parcel in) {
        setType(in.readString());
        setAccAddress(in.readString());
        setBizBuf(DataUtils.readParcelBytes(in));
        // The raw byte becomes an Operator through the private overload, and any code it does not
        // know becomes Unknown.
        setOperator(Byte.valueOf(in.readByte()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getType());
        dest.writeString(getAccAddress());
        DataUtils.writeParcelBytes(dest, bizBuf);
        dest.writeByte(getOperator().operatorCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CustomizeServer> CREATOR = new Parcelable.Creator<CustomizeServer>() {

        @Override
        public CustomizeServer createFromParcel(Parcel in) {
            CustomizeServer config = new CustomizeServer();
            config.readFromParcel(in);
            return config;
        }

        @Override
        public CustomizeServer[] newArray(int size) {
            return new CustomizeServer[size];
        }
    };

    @Override
    public String toString() {
        return new StringBuilder().append("[type = ").append(getType()).append(", accAddress = ").append(getAccAddress())
                .append(", bizBuf.len = ").append(getBizBuf() == null ? 0 : getBizBuf().length).append("operator = ")
                .append(getOperator().operatorCode()).append("]").toString();
    }

    public String getType() {
        return type;
    }

    public String getAccAddress() {
        return accAddress;
    }

    public byte[] getBizBuf() {
        return bizBuf;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAccAddress(String accAddress) {
        this.accAddress = accAddress;
    }

    public void setBizBuf(byte[] bizBuf) {
        this.bizBuf = bizBuf;
    }

    /**
     * 获取运营商
     */
    public Operator getOperator() {
        return operator;
    }

    /**
     * Compares the code with the code of each known operator in turn; when none match, Unknown is
     * used.
     */
    private void setOperator(Byte code) {
        if (code == Operator.CMCC.operatorCode()) {
            this.setOperator(Operator.CMCC);
        } else if (code == Operator.Unicom.operatorCode()) {
            this.setOperator(Operator.Unicom);
        } else if (code == Operator.CMCT.operatorCode()) {
            this.setOperator(Operator.CMCT);
        } else if (code == Operator.WIFI.operatorCode()) {
            this.setOperator(Operator.WIFI);
        } else {
            this.setOperator(Operator.Unknown);
        }
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public static final String saveFileName = "CustomizeServer";

    /**
     * Two servers count as equal when their types match, their addresses match (null and "" are
     * the same, so "" vs null is equal but "" vs "a" is not), their operators match by identity or
     * by code, and their buffers pass equalsByteArray.
     */
    public static boolean equals(CustomizeServer l, CustomizeServer r) {
        if (l == r) {
            return true;
        }

        if (!TextUtils.equals(l.getType(), r.getType())) {
            return false;
        }

        if (TextUtils.isEmpty(l.getAccAddress()) || TextUtils.isEmpty(r.getAccAddress())) {
            if (!(TextUtils.isEmpty(l.getAccAddress()) && TextUtils.isEmpty(r.getAccAddress()))) {
                return false;
            }
        } else {
            if (!TextUtils.equals(l.getAccAddress(), r.getAccAddress())) {
                return false;
            }
        }

        if (!(l.getOperator() == r.getOperator() || (l.getOperator().operatorCode() == r.getOperator().operatorCode()))) {
            return false;
        }

        if (!equalsByteArray(l.getBizBuf(), r.getBizBuf())) {
            return false;
        }

        return true;
    }

    /**
     * If either side is null, the result is a match. Only two non-null arrays are compared, first
     * by length and then byte by byte, and the first difference returns false.
     */
    static boolean equalsByteArray(byte[] l, byte[] r) {
        if (l == r || (l == null || r == null)) {
            return true;
        }

        if (l.length != r.length) {
            return false;
        }

        for (int i = 0; i < l.length; i++) {
            if (l[i] != r[i]) {
                return false;
            }
        }

        return true;
    }
}
