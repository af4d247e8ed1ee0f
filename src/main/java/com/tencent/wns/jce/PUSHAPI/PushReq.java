/*
 * Push body with a message list at tag 0, a long time at tag 1 and a string at tag 2. writeTo
 * leaves out a null list or string, and readFrom decodes the list through a static one-element
 * STMsg template.
 */
package com.tencent.wns.jce.PUSHAPI;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

/**
 * Body of a wns.push: the messages, the push time and a Mark, both echoed in PushRsp.
 */
public final class PushReq extends JceStruct {
    public ArrayList<STMsg> vMsg = null;
    public long ptime = 0L;
    public String Mark = "";
    static ArrayList<STMsg> cache_vMsg = new ArrayList<STMsg>();

    /**
     * Type templates for the reader, shared by all instances and filled once here.
     */
    static {
        cache_vMsg.add(new STMsg());
    }

    public PushReq() {
    }

    /**
     * Keeps a reference to the given list without copying it, so later edits to the list change
     * what writeTo sends.
     */
    public PushReq(ArrayList<STMsg> vMsg, long ptime, String Mark) {
        this.vMsg = vMsg;
        this.ptime = ptime;
        this.Mark = Mark;
    }

    public void writeTo(JceOutputStream _os) {
        if (this.vMsg != null) {
            _os.write(this.vMsg, 0);
        }
        // ptime is a primitive and is always written, even when 0.
        _os.write(this.ptime, 1);
        if (this.Mark != null) {
            _os.write(this.Mark, 2);
        }
    }

    @SuppressWarnings("unchecked")
    public void readFrom(JceInputStream _is) {
        // The STMsg template decides the element type; the cast is unchecked, hence the warning
        // suppression.
        this.vMsg = (ArrayList<STMsg>) _is.read(cache_vMsg, 0, false);
        this.ptime = _is.read(this.ptime, 1, false);
        this.Mark = _is.readString(2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.vMsg, "vMsg");
        _ds.display(this.ptime, "ptime");
        _ds.display(this.Mark, "Mark");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.vMsg, true);
        _ds.displaySimple(this.ptime, true);
        _ds.displaySimple(this.Mark, false);
    }
}
