/*
 * writeTo encodes the fields at tags 0 to 7 in ascending order, and readFrom asks for the same
 * tags in the same order, each as optional, so a packet lacking some tags still decodes. The
 * static cache arrays only tell the reader that tags 6 and 7 hold bytes. display gives a labelled
 * dump and displaySimple a one-line dump, both for logging.
 */
package com.tencent.wns.jce.QMF_PROTOCAL;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Reply of the access server for one request or push, body of every downstream packet.
 * Tags 0 to 7: Seq, Uin, WnsCode, WnsErrorMsg, BizCode, ServiceCmd, BusiBuff, Extra (a UniAttribute blob).
 */
public final class QmfDownstream extends JceStruct {
    public int Seq = 0;
    public long Uin = 0L;
    public short WnsCode = 0;
    public String WnsErrorMsg = "";
    public int BizCode = 0;
    public String ServiceCmd = "";
    public byte[] BusiBuff = null;
    public byte[] Extra = null;
    /**
     * Shared by every instance and never assigned; only the array type matters to the reader.
     */
    static byte[] cache_BusiBuff = new byte[1];
    static byte[] cache_Extra = new byte[1];

    public QmfDownstream() {
    }

    /**
     * Stores the strings and arrays as given, without copying, so a caller that later mutates
     * BusiBuff changes what writeTo sends.
     */
    public QmfDownstream(int Seq, long Uin, short WnsCode, String WnsErrorMsg, int BizCode, String ServiceCmd, byte[] BusiBuff, byte[] Extra) {
        this.Seq = Seq;
        this.Uin = Uin;
        this.WnsCode = WnsCode;
        this.WnsErrorMsg = WnsErrorMsg;
        this.BizCode = BizCode;
        this.ServiceCmd = ServiceCmd;
        this.BusiBuff = BusiBuff;
        this.Extra = Extra;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.Seq, 0);
        _os.write(this.Uin, 1);
        _os.write(this.WnsCode, 2);
        // Seq, Uin, WnsCode and BizCode are always written, while the error text, command and both
        // buffers are skipped when null, so a reply with no payload carries no tag 6.
        if (this.WnsErrorMsg != null) {
            _os.write(this.WnsErrorMsg, 3);
        }
        _os.write(this.BizCode, 4);
        if (this.ServiceCmd != null) {
            _os.write(this.ServiceCmd, 5);
        }
        if (this.BusiBuff != null) {
            _os.write(this.BusiBuff, 6);
        }
        if (this.Extra != null) {
            _os.write(this.Extra, 7);
        }
    }

    public void readFrom(JceInputStream _is) {
        this.Seq = _is.read(this.Seq, 0, false);
        this.Uin = _is.read(this.Uin, 1, false);
        this.WnsCode = _is.read(this.WnsCode, 2, false);
        this.WnsErrorMsg = _is.readString(3, false);
        this.BizCode = _is.read(this.BizCode, 4, false);
        this.ServiceCmd = _is.readString(5, false);
        this.BusiBuff = _is.read(cache_BusiBuff, 6, false);
        this.Extra = _is.read(cache_Extra, 7, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.Seq, "Seq");
        _ds.display(this.Uin, "Uin");
        _ds.display(this.WnsCode, "WnsCode");
        _ds.display(this.WnsErrorMsg, "WnsErrorMsg");
        _ds.display(this.BizCode, "BizCode");
        _ds.display(this.ServiceCmd, "ServiceCmd");
        _ds.display(this.BusiBuff, "BusiBuff");
        _ds.display(this.Extra, "Extra");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.Seq, true);
        _ds.displaySimple(this.Uin, true);
        _ds.displaySimple(this.WnsCode, true);
        _ds.displaySimple(this.WnsErrorMsg, true);
        _ds.displaySimple(this.BizCode, true);
        _ds.displaySimple(this.ServiceCmd, true);
        _ds.displaySimple(this.BusiBuff, true);
        // Only the last field passes false, so no separator trails Extra.
        _ds.displaySimple(this.Extra, false);
    }
}
