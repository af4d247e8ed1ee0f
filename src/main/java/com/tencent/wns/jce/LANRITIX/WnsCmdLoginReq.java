/*
 * Models a JCE message with two byte arrays, UID and devicetoken, an int flag and a string sUID,
 * written as tags 0 to 3 in that order. writeTo skips null arrays and a null sUID but always
 * writes flag, and readFrom reads all four tags as optional. A static initializer sets both
 * byte-array prototypes at class load, before any readFrom call, so neither reaches readFrom as
 * null.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdLoginReq extends JceStruct implements Cloneable {
    public byte[] UID = null;
    public byte[] devicetoken;
    public int flag;
    public String sUID;
    /**
     * This initializer value is overwritten by the static block below, which runs after the field
     * initializers because static initialization follows textual order.
     */
    static byte[] cache_UID = new byte[1];

    /**
     * Left null at declaration and set only in the static block; without that block, readFrom
     * would pass a null prototype for tag 1.
     */
    static byte[] cache_devicetoken;

    /**
     * The no-arg constructor sets flag to 0 and sUID to empty, so a fresh object still emits tags
     * 2 and 3 but not 0 or 1.
     */
    public WnsCmdLoginReq() {
        this.UID = null;
        this.devicetoken = null;
        this.flag = 0;
        this.sUID = "";
    }

    public WnsCmdLoginReq(byte[] uid, byte[] devicetoken, int flag, String sUID) {
        this.UID = null;
        this.devicetoken = null;
        this.flag = 0;
        this.sUID = "";
        this.UID = uid;
        this.devicetoken = devicetoken;
        this.flag = flag;
        this.sUID = sUID;
    }

    public String className() {
        return "LANRITIX.WnsCmdLoginReq";
    }

    public String fullClassName() {
        return "com.tencent.wns.jce.LANRITIX.WnsCmdLoginReq";
    }

    public byte[] getUID() {
        return this.UID;
    }

    public void setUID(byte[] uid) {
        this.UID = uid;
    }

    public byte[] getDevicetoken() {
        return this.devicetoken;
    }

    public void setDevicetoken(byte[] devicetoken) {
        this.devicetoken = devicetoken;
    }

    public int getFlag() {
        return this.flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getSUID() {
        return this.sUID;
    }

    public void setSUID(String sUID) {
        this.sUID = sUID;
    }

    public boolean equals(Object o) {
        if (o != null) {
            WnsCmdLoginReq other = (WnsCmdLoginReq) o;
            if (JceUtil.equals(this.UID, other.UID) && JceUtil.equals(this.devicetoken, other.devicetoken) && JceUtil.equals(this.flag, other.flag) && JceUtil.equals(this.sUID, other.sUID)) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        try {
            throw new Exception("Need define key first!");
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * o is always null, so the catch branch returns null; success returns a shallow copy that
     * shares both arrays with the original.
     */
    public Object clone() {
        Object o = null;
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            assert false;
            return o;
        }
    }

    /**
     * A zero flag is still written, since only the reference fields are checked for null.
     */
    public void writeTo(JceOutputStream jceOutputStream) {
        if (this.UID != null) {
            jceOutputStream.write(this.UID, 0);
        }
        if (this.devicetoken != null) {
            jceOutputStream.write(this.devicetoken, 1);
        }
        jceOutputStream.write(this.flag, 2);
        if (this.sUID != null) {
            jceOutputStream.write(this.sUID, 3);
        }
    }

    public void readFrom(JceInputStream jceInputStream) {
        this.UID = jceInputStream.read(cache_UID, 0, false);
        // Uses cache_devicetoken, the one-byte array set in the static block, as the type
        // prototype for tag 1.
        this.devicetoken = jceInputStream.read(cache_devicetoken, 1, false);
        this.flag = jceInputStream.read(this.flag, 2, false);
        this.sUID = jceInputStream.readString(3, false);
    }

    public void display(StringBuilder stringBuilder, int level) {
        JceDisplayer jceDisplayer = new JceDisplayer(stringBuilder, level);
        jceDisplayer.display(this.UID, "UID");
        jceDisplayer.display(this.devicetoken, "devicetoken");
        jceDisplayer.display(this.flag, "flag");
        jceDisplayer.display(this.sUID, "sUID");
    }

    public void displaySimple(StringBuilder stringBuilder, int level) {
        JceDisplayer jceDisplayer = new JceDisplayer(stringBuilder, level);
        jceDisplayer.displaySimple(this.UID, true);
        jceDisplayer.displaySimple(this.devicetoken, true);
        jceDisplayer.displaySimple(this.flag, true);
        jceDisplayer.displaySimple(this.sUID, false);
    }

    static {
        // Both prototypes become one-byte arrays whose single element is zero; readFrom passes
        // them to the stream as the prototypes for tags 0 and 1.
        byte[] bytes = new byte[1];
        bytes[0] = (byte) 0;
        cache_UID = bytes;
        bytes = new byte[1];
        bytes[0] = (byte) 0;
        cache_devicetoken = bytes;
    }
}
