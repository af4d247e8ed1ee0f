/*
 * JCE struct for one log entry: five ints at tags 0 to 4, a text log at tag 5, raw bytes at tag 6
 * and an int offset at tag 7. writeTo always sends the ints and sends the text and bytes only when
 * non-null. readFrom reads all eight tags back in the same order, each one optional.
 */
package com.tencent.wns.jce.QMF_LOG;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * One log piece of a report, tags 0 to 7; the file bytes are in log_binary_detail.
 */
public final class LogInfo extends JceStruct {
    public int time = 0;
    public int uin = 0;
    public int hint1 = 0;
    public int hint2 = 0;
    public int loglevel = 0;
    public String log_detail = "";
    public byte[] log_binary_detail = null;
    public int offset = 0;
    /**
     * One-byte array used only as the reader's type template for tag 6, shared by all instances.
     */
    static byte[] cache_log_binary_detail = new byte[1];

    public LogInfo() {
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.time, 0);
        _os.write(this.uin, 1);
        _os.write(this.hint1, 2);
        _os.write(this.hint2, 3);
        _os.write(this.loglevel, 4);
        // A null log_detail or log_binary_detail leaves its tag out, while an empty string or
        // array is still written.
        if (this.log_detail != null) {
            _os.write(this.log_detail, 5);
        }
        if (this.log_binary_detail != null) {
            _os.write(this.log_binary_detail, 6);
        }
        // offset comes after the binary part at tag 7 and is always written, even as 0.
        _os.write(this.offset, 7);
    }

    public void readFrom(JceInputStream _is) {
        this.time = _is.read(this.time, 0, false);
        this.uin = _is.read(this.uin, 1, false);
        this.hint1 = _is.read(this.hint1, 2, false);
        this.hint2 = _is.read(this.hint2, 3, false);
        this.loglevel = _is.read(this.loglevel, 4, false);
        this.log_detail = _is.readString(5, false);
        this.log_binary_detail = _is.read(cache_log_binary_detail, 6, false);
        // A missing int tag keeps the value passed as its default, which is the field's current
        // value, so reading into a reused object can keep stale values.
        this.offset = _is.read(this.offset, 7, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.time, "time");
        _ds.display(this.uin, "uin");
        _ds.display(this.hint1, "hint1");
        _ds.display(this.hint2, "hint2");
        _ds.display(this.loglevel, "loglevel");
        _ds.display(this.log_detail, "log_detail");
        _ds.display(this.log_binary_detail, "log_binary_detail");
        _ds.display(this.offset, "offset");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.time, true);
        _ds.displaySimple(this.uin, true);
        _ds.displaySimple(this.hint1, true);
        _ds.displaySimple(this.hint2, true);
        _ds.displaySimple(this.loglevel, true);
        _ds.displaySimple(this.log_detail, true);
        _ds.displaySimple(this.log_binary_detail, true);
        _ds.displaySimple(this.offset, false);
    }
}
