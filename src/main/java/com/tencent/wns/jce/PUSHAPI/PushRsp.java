/*
 * Reply struct with five fields at JCE tags 0 to 4: UID bytes, a long time, the Mark string, a
 * one-byte flag and the UID as text. writeTo skips null references and always writes the two
 * primitives, and readFrom reads the tags back in the same order.
 */
package com.tencent.wns.jce.PUSHAPI;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Answer to a wns.push: device UID, the push time and Mark it carried, power-saving flag, UID as text.
 */
public final class PushRsp extends JceStruct {
    public byte[] UID = null;
    public long ptime = 0L;
    public String Mark = "";
    public byte isPowerSaving = 0;
    public String sUID = "";
    /**
     * Template only: it tells the reader to decode tag 0 as a byte array and is shared by all
     * instances.
     */
    static byte[] cache_UID = new byte[1];

    public PushRsp() {
    }

    /**
     * Stores the UID array by reference and does not check that UID and sUID agree.
     */
    public PushRsp(byte[] UID, long ptime, String Mark, byte isPowerSaving, String sUID) {
        this.UID = UID;
        this.ptime = ptime;
        this.Mark = Mark;
        this.isPowerSaving = isPowerSaving;
        this.sUID = sUID;
    }

    public void writeTo(JceOutputStream _os) {
        if (this.UID != null) {
            _os.write(this.UID, 0);
        }
        _os.write(this.ptime, 1);
        if (this.Mark != null) {
            _os.write(this.Mark, 2);
        }
        // isPowerSaving is one byte with 0 as its default, and it is always sent.
        _os.write(this.isPowerSaving, 3);
        if (this.sUID != null) {
            _os.write(this.sUID, 4);
        }
    }

    public void readFrom(JceInputStream _is) {
        this.UID = _is.read(cache_UID, 0, false);
        this.ptime = _is.read(this.ptime, 1, false);
        this.Mark = _is.readString(2, false);
        this.isPowerSaving = _is.read(this.isPowerSaving, 3, false);
        // Tags are read in the ascending order they were written, so a new field goes after tag 4
        // in both methods.
        this.sUID = _is.readString(4, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.UID, "UID");
        _ds.display(this.ptime, "ptime");
        _ds.display(this.Mark, "Mark");
        _ds.display(this.isPowerSaving, "isPowerSaving");
        _ds.display(this.sUID, "sUID");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.UID, true);
        _ds.displaySimple(this.ptime, true);
        _ds.displaySimple(this.Mark, true);
        _ds.displaySimple(this.isPowerSaving, true);
        _ds.displaySimple(this.sUID, false);
    }
}
