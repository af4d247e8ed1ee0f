/*
 * Wraps two optional identifiers, a byte-array UID at tag 0 and a string sUID at tag 1, and
 * converts them to and from the JCE tagged format. writeTo omits either field when it is null and
 * readFrom treats both tags as optional, so a message with neither field is accepted in both
 * directions.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdLoginOff extends JceStruct implements Cloneable {
    public byte[] UID = null;
    /**
     * Static prototype passed to readFrom so that tag 0 decodes as a byte array; all instances
     * share it.
     */
    static byte[] cache_UID = new byte[1];
    public String sUID = "";

    public WnsCmdLoginOff() {
    }

    /**
     * Parameters are stored directly, so the caller's UID array is held by reference here.
     */
    public WnsCmdLoginOff(byte[] uid, String sUID) {
        this.UID = null;
        this.sUID = "";
        this.UID = uid;
        this.sUID = sUID;
    }

    public String className() {
        return "LANRITIX.WnsCmdLoginOff";
    }

    public String fullClassName() {
        return "com.tencent.wns.jce.LANRITIX.WnsCmdLoginOff";
    }

    public byte[] getUID() {
        return this.UID;
    }

    public void setUID(byte[] uid) {
        this.UID = uid;
    }

    public String getSUID() {
        return this.sUID;
    }

    public void setSUID(String sUID) {
        this.sUID = sUID;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        WnsCmdLoginOff other = (WnsCmdLoginOff) o;
        if (JceUtil.equals(this.UID, other.UID) && JceUtil.equals(this.sUID, other.sUID)) {
            return true;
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
     * Shallow copy, so the clone and the original point at the same UID array.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            assert false;
            return null;
        }
    }

    public void writeTo(JceOutputStream jceOutputStream) {
        if (this.UID != null) {
            jceOutputStream.write(this.UID, 0);
        }
        if (this.sUID != null) {
            jceOutputStream.write(this.sUID, 1);
        }
    }

    /**
     * The tags must stay 0 and 1 to match writeTo and the peer; neither tag is required.
     */
    public void readFrom(JceInputStream jceInputStream) {
        this.UID = jceInputStream.read(cache_UID, 0, false);
        this.sUID = jceInputStream.readString(1, false);
    }

    public void display(StringBuilder sb, int level) {
        JceDisplayer jceDisplayer = new JceDisplayer(sb, level);
        jceDisplayer.display(this.UID, "UID");
        jceDisplayer.display(this.sUID, "sUID");
    }

    /**
     * displaySimple puts a separator after UID only, because the last field passes false.
     */
    public void displaySimple(StringBuilder sb, int level) {
        JceDisplayer jceDisplayer = new JceDisplayer(sb, level);
        jceDisplayer.displaySimple(this.UID, true);
        jceDisplayer.displaySimple(this.sUID, false);
    }
}
