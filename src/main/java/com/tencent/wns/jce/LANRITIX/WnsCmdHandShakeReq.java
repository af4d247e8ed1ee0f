/*
 * Encodes and decodes a two-field JCE message: an int type at tag 0 and an optional SdkConnMgrInfo
 * at tag 1. writeTo and readFrom are the wire path, display and displaySimple render the same two
 * fields as text, and equals compares both through JceUtil.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdHandShakeReq extends JceStruct implements Cloneable {
    public int type;
    public SdkConnMgrInfo mgr_info;
    /**
     * Prototype that tells readFrom which struct to decode for tag 1; it stays null until the
     * first readFrom call creates it, and all instances then share it.
     */
    static SdkConnMgrInfo cache_mgr_info;

    public WnsCmdHandShakeReq() {
        this.type = 0;
        this.mgr_info = null;
    }

    public WnsCmdHandShakeReq(int type, SdkConnMgrInfo mgr_info) {
        this.type = 0;
        this.mgr_info = null;
        this.type = type;
        this.mgr_info = mgr_info;
    }

    public String className() {
        return "LANRITIX.WnsCmdHandShakeReq";
    }

    public String fullClassName() {
        return "com.tencent.wns.jce.LANRITIX.WnsCmdHandShakeReq";
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SdkConnMgrInfo getMgr_info() {
        return this.mgr_info;
    }

    public void setMgr_info(SdkConnMgrInfo mgr_info) {
        this.mgr_info = mgr_info;
    }

    public boolean equals(Object o) {
        if(o != null) {
            WnsCmdHandShakeReq other = (WnsCmdHandShakeReq)o;
            return JceUtil.equals(this.type, other.type) && JceUtil.equals(this.mgr_info, other.mgr_info);
        } else {
            return false;
        }
    }

    public int hashCode() {
        try {
            throw new Exception("Need define key first!");
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Object.clone gives a shallow copy, so the clone shares the same SdkConnMgrInfo object as the
     * original.
     */
    public Object clone() {
        Object o = null;

        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            assert false;
        }

        return o;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.type, 0);
        if(this.mgr_info != null) {
            _os.write(this.mgr_info, 1);
        }

    }

    public void readFrom(JceInputStream _is) {
        // Tag 0 is required here, so decoding fails when the input has no type field, while tag 1
        // may be missing.
        this.type = _is.read(this.type, 0, true);
        if(cache_mgr_info == null) {
            cache_mgr_info = new SdkConnMgrInfo();
        }

        this.mgr_info = (SdkConnMgrInfo)_is.read(cache_mgr_info, 1, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.type, "type");
        _ds.display(this.mgr_info, "mgr_info");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        // The true flag asks JceDisplayer for a separator after type; the last field passes false,
        // so none trails the output.
        _ds.displaySimple(this.type, true);
        _ds.displaySimple(this.mgr_info, false);
    }
}
