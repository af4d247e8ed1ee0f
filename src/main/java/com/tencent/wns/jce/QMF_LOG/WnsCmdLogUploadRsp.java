/*
 * Holds two ints that writeTo encodes at tags 0 and 1, and that readFrom decodes from the same
 * tags; display and displaySimple render them for logs.
 */
package com.tencent.wns.jce.QMF_LOG;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Ack of a server-ordered log upload: time in seconds and status.
 */
public final class WnsCmdLogUploadRsp extends JceStruct {
    public int time = 0;
    public int status = 0;

    public WnsCmdLogUploadRsp() {
    }

    public WnsCmdLogUploadRsp(int time, int status) {
        this.time = time;
        this.status = status;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.time, 0);
        _os.write(this.status, 1);
    }

    public void readFrom(JceInputStream _is) {
        // The current value is passed as the default, so a missing tag leaves the field as it was
        // (0 on a fresh object) instead of failing, because the tag is optional.
        this.time = _is.read(this.time, 0, false);
        this.status = _is.read(this.status, 1, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.time, "time");
        _ds.display(this.status, "status");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.time, true);
        _ds.displaySimple(this.status, false);
    }
}
