/*
 * Represents a JCE message with an int type, a list of WnsIpInfo entries, two single-byte fields
 * and a string, and moves it between objects and the tagged binary format. writeTo emits tags 0 to
 * 4 in order and readFrom reads them back under the same numbers, so a tag change on one side must
 * be made on the other side and on the peer. display, displaySimple and equals all cover the same
 * five fields.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

import java.util.ArrayList;

public final class WnsCmdHandShakeRsp extends JceStruct implements Cloneable {
    public int type = 0;
    public String clientinfo = "";
    public byte uprinciple = 0;
    /**
     * Null by default and written only when non-null, so an object with no redirect list sends no
     * tag 1.
     */
    public ArrayList<WnsIpInfo> redirect = null;
    /**
     * Holds a single WnsIpInfo so the stream can learn the element type when decoding tag 1;
     * readFrom builds it lazily and all instances share it.
     */
    static ArrayList<WnsIpInfo> cache_redirect;
    public byte cross_opr = 0;

    public WnsCmdHandShakeRsp() {}

    /**
     * Parameter order follows the tag order, not the field declaration order: redirect is tag 1
     * and clientinfo is tag 3.
     */
    public WnsCmdHandShakeRsp(int type, ArrayList<WnsIpInfo> redirect, byte uprinciple, String clientinfo, byte cross_opr) {
        this.type = 0;
        this.clientinfo = "";
        this.uprinciple = 0;
        this.redirect = null;
        this.cross_opr = 0;
        this.type = type;
        this.redirect = redirect;
        this.uprinciple = uprinciple;
        this.clientinfo = clientinfo;
        this.cross_opr = cross_opr;
    }

    public String className() {
        return "LANRITIX.WnsCmdHandShakeRsp";
    }

    public String fullClassName() {
        return "com.tencent.wns.jce.LANRITIX.WnsCmdHandShakeRsp";
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<WnsIpInfo> getRedirect() {
        return this.redirect;
    }

    public void setRedirect(ArrayList<WnsIpInfo> redirect) {
        this.redirect = redirect;
    }

    public byte getUprinciple() {
        return this.uprinciple;
    }

    public void setUprinciple(byte uprinciple) {
        this.uprinciple = uprinciple;
    }

    public String getClientinfo() {
        return this.clientinfo;
    }

    public void setClientinfo(String clientinfo) {
        this.clientinfo = clientinfo;
    }

    public byte getCross_opr() {
        return this.cross_opr;
    }

    public void setCross_opr(byte cross_opr) {
        this.cross_opr = cross_opr;
    }

    public boolean equals(Object o) {
        if(o != null) {
            WnsCmdHandShakeRsp other = (WnsCmdHandShakeRsp)o;
            return JceUtil.equals(this.type, other.type) && JceUtil.equals(this.redirect, other.redirect) && JceUtil.equals(this.uprinciple, other.uprinciple) && JceUtil.equals(this.clientinfo, other.clientinfo) && JceUtil.equals(this.cross_opr, other.cross_opr);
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
     * Shallow copy: the clone and the original share one redirect list, so adding to or removing
     * from it through either object changes both.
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
        if(this.redirect != null) {
            _os.write(this.redirect, 1);
        }

        _os.write(this.uprinciple, 2);
        if(this.clientinfo != null) {
            _os.write(this.clientinfo, 3);
        }

        _os.write(this.cross_opr, 4);
    }

    public void readFrom(JceInputStream _is) {
        // Only tag 0 is required; a missing type makes decoding fail, while the other four tags
        // may be absent from the input.
        this.type = _is.read(this.type, 0, true);
        if(cache_redirect == null) {
            cache_redirect = new ArrayList<>();
            cache_redirect.add(new WnsIpInfo());
        }

        // The cast is unchecked; the element type comes from the one WnsIpInfo placed in
        // cache_redirect.
        this.redirect = (ArrayList)_is.read(cache_redirect, 1, false);
        this.uprinciple = _is.read(this.uprinciple, 2, false);
        this.clientinfo = _is.readString(3, false);
        this.cross_opr = _is.read(this.cross_opr, 4, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.type, "type");
        _ds.display(this.redirect, "redirect");
        _ds.display(this.uprinciple, "uprinciple");
        _ds.display(this.clientinfo, "clientinfo");
        _ds.display(this.cross_opr, "cross_opr");
    }

    /**
     * Each field but the last passes true, so JceDisplayer puts a separator after it and none
     * after cross_opr.
     */
    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.type, true);
        _ds.displaySimple(this.redirect, true);
        _ds.displaySimple(this.uprinciple, true);
        _ds.displaySimple(this.clientinfo, true);
        _ds.displaySimple(this.cross_opr, false);
    }
}
