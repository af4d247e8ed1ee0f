/*
 * Wraps a list of WnsSpeedTestIpInfo entries at JCE tag 0. writeTo skips a null list, readFrom
 * decodes the list using a one-element template, and getTest_ip_info exposes the decoded list.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

/**
 * Addresses to speed-test.
 */
public final class WnsCmdGetTestSpeedIpListRsp extends JceStruct {
    public ArrayList<WnsSpeedTestIpInfo> test_ip_info = null;
    /**
     * Holds one empty element so the reader knows which struct type to build for each entry; it is
     * not a data value.
     */
    static ArrayList<WnsSpeedTestIpInfo> cache_test_ip_info = new ArrayList<WnsSpeedTestIpInfo>();

    /**
     * Type templates for the reader, shared by all instances and filled once here.
     */
    static {
        cache_test_ip_info.add(new WnsSpeedTestIpInfo());
    }

    public WnsCmdGetTestSpeedIpListRsp() {
    }

    public ArrayList<WnsSpeedTestIpInfo> getTest_ip_info() {
        // Returns the field itself, not a copy, so changes made by the caller change this object.
        return this.test_ip_info;
    }

    public void writeTo(JceOutputStream _os) {
        if (this.test_ip_info != null) {
            _os.write(this.test_ip_info, 0);
        }
    }

    @SuppressWarnings("unchecked")
    public void readFrom(JceInputStream _is) {
        this.test_ip_info = (ArrayList<WnsSpeedTestIpInfo>) _is.read(cache_test_ip_info, 0, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.test_ip_info, "test_ip_info");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.test_ip_info, false);
    }
}
