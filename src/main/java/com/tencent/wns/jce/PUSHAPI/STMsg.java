/*
 * One message of a push as a JCE struct: a long at tag 0, a byte array at tag 1 and a byte flag at
 * tag 2, with getters and setters for the first two and a getter for the flag.
 */
package com.tencent.wns.jce.PUSHAPI;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * One pushed message: AddTime, Data and Flag at tags 0 to 2.
 */
public final class STMsg extends JceStruct {
    public long AddTime = 0L;
    public byte[] Data = null;
    public byte Flag = 0;
    /**
     * Byte-array template for the reader at tag 1, static and shared.
     */
    static byte[] cache_Data = new byte[1];

    public STMsg() {
    }

    public long getAddTime() {
        return this.AddTime;
    }

    public void setAddTime(long AddTime) {
        this.AddTime = AddTime;
    }

    public byte[] getData() {
        return this.Data;
    }

    public void setData(byte[] Data) {
        // Stores the array without copying it, so the caller and this message share it.
        this.Data = Data;
    }

    /**
     * Flag has no setter, so it changes only through readFrom or direct field access.
     */
    public byte getFlag() {
        return this.Flag;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.AddTime, 0);
        // Null Data leaves tag 1 out, while AddTime and Flag are always written.
        if (this.Data != null) {
            _os.write(this.Data, 1);
        }
        _os.write(this.Flag, 2);
    }

    public void readFrom(JceInputStream _is) {
        this.AddTime = _is.read(this.AddTime, 0, false);
        this.Data = _is.read(cache_Data, 1, false);
        this.Flag = _is.read(this.Flag, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.AddTime, "AddTime");
        _ds.display(this.Data, "Data");
        _ds.display(this.Flag, "Flag");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.AddTime, true);
        _ds.displaySimple(this.Data, true);
        _ds.displaySimple(this.Flag, false);
    }
}
