/*
 * Carries a JCE message made of a byte-array UID, an int ptime, an optional SdkConnMgrInfo, a
 * string sUID and two single-byte fields, is_fake_hb and sense. writeTo and readFrom map these to
 * tags 0 to 5 in that order, display and displaySimple print the same six fields, and equals
 * compares all six through JceUtil.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdHeartBeat extends JceStruct implements Cloneable {
    public byte[] UID = null;
    /**
     * One-element prototype that tells the stream to decode tag 0 as a byte array; it is created
     * at class load, unlike cache_mgr_info, which is created lazily.
     */
    static byte[] cache_UID = new byte[1];
    public int ptime = 0;
    public SdkConnMgrInfo mgr_info = null;
    /**
     * Null until the first readFrom creates it; after that, every instance reuses the same
     * prototype for tag 2.
     */
    static SdkConnMgrInfo cache_mgr_info;
    public String sUID = "";
    public byte is_fake_hb = 0;
    public byte sense = 0;

    public WnsCmdHeartBeat() {
    }

    /**
     * The uid parameter fills the UID field. The defaults assigned first are immediately replaced,
     * so null arguments stay null and writeTo then skips them.
     */
    public WnsCmdHeartBeat(byte[] uid, int ptime, SdkConnMgrInfo mgr_info, String sUID, byte is_fake_hb, byte sense) {
        this.UID = null;
        this.ptime = 0;
        this.mgr_info = null;
        this.sUID = "";
        this.is_fake_hb = 0;
        this.sense = 0;
        this.UID = uid;
        this.ptime = ptime;
        this.mgr_info = mgr_info;
        this.sUID = sUID;
        this.is_fake_hb = is_fake_hb;
        this.sense = sense;
    }

    public String className() {
        return "LANRITIX.WnsCmdHeartBeat";
    }

    public String fullClassName() {
        return "com.tencent.wns.jce.LANRITIX.WnsCmdHeartBeat";
    }

    public byte[] getUID() {
        return this.UID;
    }

    public void setUID(byte[] uid) {
        this.UID = uid;
    }

    public int getPtime() {
        return this.ptime;
    }

    public void setPtime(int ptime) {
        this.ptime = ptime;
    }

    public SdkConnMgrInfo getMgr_info() {
        return this.mgr_info;
    }

    public void setMgr_info(SdkConnMgrInfo mgr_info) {
        this.mgr_info = mgr_info;
    }

    public String getSUID() {
        return this.sUID;
    }

    public void setSUID(String sUID) {
        this.sUID = sUID;
    }

    public byte getIs_fake_hb() {
        return this.is_fake_hb;
    }

    public void setIs_fake_hb(byte is_fake_hb) {
        this.is_fake_hb = is_fake_hb;
    }

    public byte getSense() {
        return this.sense;
    }

    public void setSense(byte sense) {
        this.sense = sense;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        WnsCmdHeartBeat oo = (WnsCmdHeartBeat) o;
        if (JceUtil.equals(this.UID, oo.UID) && JceUtil.equals(this.ptime, oo.ptime) && JceUtil.equals(this.mgr_info, oo.mgr_info) && JceUtil.equals(this.sUID, oo.sUID) && JceUtil.equals(this.is_fake_hb, oo.is_fake_hb) && JceUtil.equals(this.sense, oo.sense)) {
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
     * Shallow copy through Object.clone: the UID array and mgr_info are shared with the original,
     * so changing a byte in one UID changes the other.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            assert false;
            return null;
        }
    }

    /**
     * UID, mgr_info and sUID are written only when non-null; ptime, is_fake_hb and sense are
     * always written, even when zero.
     */
    public void writeTo(JceOutputStream _os) {
        if (this.UID != null) {
            _os.write(this.UID, 0);
        }
        _os.write(this.ptime, 1);
        if (this.mgr_info != null) {
            _os.write(this.mgr_info, 2);
        }
        if (this.sUID != null) {
            _os.write(this.sUID, 3);
        }
        _os.write(this.is_fake_hb, 4);
        _os.write(this.sense, 5);
    }

    /**
     * All six tags are read as optional, so no field is needed for decoding to succeed; for the
     * int and byte fields the current value is passed as the fallback when a tag is absent.
     */
    public void readFrom(JceInputStream _is) {
        this.UID = _is.read(cache_UID, 0, false);
        this.ptime = _is.read(this.ptime, 1, false);
        if (cache_mgr_info == null) {
            cache_mgr_info = new SdkConnMgrInfo();
        }
        this.mgr_info = (SdkConnMgrInfo) _is.read(cache_mgr_info, 2, false);
        this.sUID = _is.readString(3, false);
        this.is_fake_hb = _is.read(this.is_fake_hb, 4, false);
        this.sense = _is.read(this.sense, 5, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.UID, "UID");
        _ds.display(this.ptime, "ptime");
        _ds.display(this.mgr_info, "mgr_info");
        _ds.display(this.sUID, "sUID");
        _ds.display(this.is_fake_hb, "is_fake_hb");
        _ds.display(this.sense, "sense");
    }

    /**
     * The final field passes false, so no separator follows sense.
     */
    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.UID, true);
        _ds.displaySimple(this.ptime, true);
        _ds.displaySimple(this.mgr_info, true);
        _ds.displaySimple(this.sUID, true);
        _ds.displaySimple(this.is_fake_hb, true);
        _ds.displaySimple(this.sense, false);
    }
}
