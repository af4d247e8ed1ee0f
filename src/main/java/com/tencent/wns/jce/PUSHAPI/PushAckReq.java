/*
 * Acknowledgement struct for a received push, with five fields at JCE tags 0 to 4. writeTo skips
 * the two strings when they are null, and readFrom reads the fields back in the same order.
 * display and displaySimple render them in tag order for logs.
 */
package com.tencent.wns.jce.PUSHAPI;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Ack of a push (GroupService.PushAck): its command, Seq, time in seconds, PUSH_ATTACH and
 * whether the app was in the background.
 */
public final class PushAckReq extends JceStruct {
    public String cmd = "";
    public int seq = 0;
    public long time = 0L;
    public String attach = "";
    public byte isBackground = 0;

    public PushAckReq() {
    }

    /**
     * Takes the values as given and converts nothing, so the caller must already supply time in
     * seconds.
     */
    public PushAckReq(String cmd, int seq, long time, String attach, byte isBackground) {
        this.cmd = cmd;
        this.seq = seq;
        this.time = time;
        this.attach = attach;
        this.isBackground = isBackground;
    }

    public void writeTo(JceOutputStream _os) {
        if (this.cmd != null) {
            _os.write(this.cmd, 0);
        }
        // seq and time are primitives and always go out, even at 0.
        _os.write(this.seq, 1);
        _os.write(this.time, 2);
        if (this.attach != null) {
            _os.write(this.attach, 3);
        }
        _os.write(this.isBackground, 4);
    }

    public void readFrom(JceInputStream _is) {
        // Unlike the primitive reads, the string reads take no default argument, so the initial
        // empty strings are not what readFrom falls back to.
        this.cmd = _is.readString(0, false);
        this.seq = _is.read(this.seq, 1, false);
        this.time = _is.read(this.time, 2, false);
        this.attach = _is.readString(3, false);
        this.isBackground = _is.read(this.isBackground, 4, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.cmd, "cmd");
        _ds.display(this.seq, "seq");
        _ds.display(this.time, "time");
        _ds.display(this.attach, "attach");
        _ds.display(this.isBackground, "isBackground");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.cmd, true);
        _ds.displaySimple(this.seq, true);
        _ds.displaySimple(this.time, true);
        _ds.displaySimple(this.attach, true);
        _ds.displaySimple(this.isBackground, false);
    }
}
