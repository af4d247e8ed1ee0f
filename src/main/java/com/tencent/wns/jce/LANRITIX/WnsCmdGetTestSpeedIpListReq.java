/*
 * One-byte request struct: writeTo puts apn at tag 0, and readFrom takes it back from there,
 * keeping the current value as the default.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Asks for the addresses to speed-test on this operator (apn = operator code).
 */
public final class WnsCmdGetTestSpeedIpListReq extends JceStruct {
    public byte apn = 0;

    public WnsCmdGetTestSpeedIpListReq() {
    }

    public WnsCmdGetTestSpeedIpListReq(byte apn) {
        this.apn = apn;
    }

    public void writeTo(JceOutputStream _os) {
        // Always written, even at its default 0, since a byte has no absent state.
        _os.write(this.apn, 0);
    }

    public void readFrom(JceInputStream _is) {
        this.apn = _is.read(this.apn, 0, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.apn, "apn");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        // false leaves out the trailing separator, because apn is the only field.
        _ds.displaySimple(this.apn, false);
    }
}
