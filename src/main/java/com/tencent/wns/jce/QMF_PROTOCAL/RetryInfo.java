/*
 * Holds three primitives that are always present. writeTo emits Flag, RetryCount and PkgId at tags
 * 0, 1 and 2 with no null checks, and readFrom reads them back with each current value as the
 * default, so a missing tag leaves that field unchanged. QmfUpstream embeds this struct at its tag
 * 9.
 */
package com.tencent.wns.jce.QMF_PROTOCAL;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Retry data of a business request: Flag, RetryCount and PkgId at tags 0 to 2.
 */
public final class RetryInfo extends JceStruct {
    public short Flag = 0;
    public short RetryCount = 0;
    public long PkgId = 0L;

    public RetryInfo() {
    }

    /**
     * Flag and RetryCount are shorts, so callers passing int values must cast, for example (short)
     * 1.
     */
    public RetryInfo(short Flag, short RetryCount, long PkgId) {
        this.Flag = Flag;
        this.RetryCount = RetryCount;
        this.PkgId = PkgId;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.Flag, 0);
        _os.write(this.RetryCount, 1);
        _os.write(this.PkgId, 2);
    }

    public void readFrom(JceInputStream _is) {
        this.Flag = _is.read(this.Flag, 0, false);
        this.RetryCount = _is.read(this.RetryCount, 1, false);
        this.PkgId = _is.read(this.PkgId, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.Flag, "Flag");
        _ds.display(this.RetryCount, "RetryCount");
        _ds.display(this.PkgId, "PkgId");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.Flag, true);
        _ds.displaySimple(this.RetryCount, true);
        _ds.displaySimple(this.PkgId, false);
    }
}
