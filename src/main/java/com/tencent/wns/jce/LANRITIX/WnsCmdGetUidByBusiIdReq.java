/*
 * Request struct with an int type at tag 0, a code string at tag 1 and extra bytes at tag 2.
 * writeTo and readFrom map them in the same order, and the display methods print them.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Sign-in through a third party: type (0 WeChat, 1 QQ), the code it gave and extra bytes;
 * null code or extra are left out.
 */
public final class WnsCmdGetUidByBusiIdReq extends JceStruct {
    public int type = 0;
    public String code = "";
    public byte[] extra = null;
    /**
     * Template telling the reader to decode tag 2 as bytes, shared by all instances.
     */
    static byte[] cache_extra = new byte[1];

    public WnsCmdGetUidByBusiIdReq() {
    }

    public WnsCmdGetUidByBusiIdReq(int type, String code, byte[] extra) {
        this.type = type;
        this.code = code;
        this.extra = extra;
    }

    public void writeTo(JceOutputStream _os) {
        // type is always written, so the receiver sees 0 when it was never set.
        _os.write(this.type, 0);
        if (this.code != null) {
            _os.write(this.code, 1);
        }
        if (this.extra != null) {
            _os.write(this.extra, 2);
        }
    }

    public void readFrom(JceInputStream _is) {
        this.type = _is.read(this.type, 0, false);
        // Reading is optional for each tag, so a message missing tag 1 or 2 does not throw here.
        this.code = _is.readString(1, false);
        this.extra = _is.read(cache_extra, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.type, "type");
        _ds.display(this.code, "code");
        _ds.display(this.extra, "extra");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.type, true);
        _ds.displaySimple(this.code, true);
        _ds.displaySimple(this.extra, false);
    }
}
