/*
 * writeTo encodes a request's fields at tags 0 to 9 in ascending order, and readFrom reads the
 * same tags back, each optional. Token and Retry are nested structs encoded through their own
 * writeTo and readFrom, so a change to QmfTokenInfo or RetryInfo changes this packet's encoding
 * too. The static cache objects tell the reader which struct or array type each of tags 6 to 9
 * holds.
 */
package com.tencent.wns.jce.QMF_PROTOCAL;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Body of every upstream packet, tags 0 to 9. Token, Extra (a UniAttribute blob) and Retry may be
 * null and are then left out.
 */
public final class QmfUpstream extends JceStruct {
    public int Seq = 0;
    public int Appid = 0;
    public long Uin = 0L;
    public String Qua = "";
    public String ServiceCmd = "";
    public String DeviceInfo = "";
    public QmfTokenInfo Token = null;
    public byte[] BusiBuff = null;
    public byte[] Extra = null;
    public RetryInfo Retry = null;
    /**
     * Static templates shared by all instances; they are never written, and only their types guide
     * the reader.
     */
    static QmfTokenInfo cache_Token = new QmfTokenInfo();
    static byte[] cache_BusiBuff = new byte[1];
    static byte[] cache_Extra = new byte[1];
    static RetryInfo cache_Retry = new RetryInfo();

    public QmfUpstream() {
    }

    /**
     * Keeps references, not copies, of the strings, token, retry data and buffers.
     */
    public QmfUpstream(int Seq, int Appid, long Uin, String Qua, String ServiceCmd, String DeviceInfo, QmfTokenInfo Token, byte[] BusiBuff, byte[] Extra, RetryInfo Retry) {
        this.Seq = Seq;
        this.Appid = Appid;
        this.Uin = Uin;
        this.Qua = Qua;
        this.ServiceCmd = ServiceCmd;
        this.DeviceInfo = DeviceInfo;
        this.Token = Token;
        this.BusiBuff = BusiBuff;
        this.Extra = Extra;
        this.Retry = Retry;
    }

    public void writeTo(JceOutputStream _os) {
        // Seq, Appid and Uin are primitives and always go out, even as 0; every later field is
        // dropped when null, so an upstream with no Token has no tag 6 at all.
        _os.write(this.Seq, 0);
        _os.write(this.Appid, 1);
        _os.write(this.Uin, 2);
        if (this.Qua != null) {
            _os.write(this.Qua, 3);
        }
        if (this.ServiceCmd != null) {
            _os.write(this.ServiceCmd, 4);
        }
        if (this.DeviceInfo != null) {
            _os.write(this.DeviceInfo, 5);
        }
        if (this.Token != null) {
            _os.write(this.Token, 6);
        }
        if (this.BusiBuff != null) {
            _os.write(this.BusiBuff, 7);
        }
        if (this.Extra != null) {
            _os.write(this.Extra, 8);
        }
        if (this.Retry != null) {
            _os.write(this.Retry, 9);
        }
    }

    public void readFrom(JceInputStream _is) {
        this.Seq = _is.read(this.Seq, 0, false);
        this.Appid = _is.read(this.Appid, 1, false);
        this.Uin = _is.read(this.Uin, 2, false);
        this.Qua = _is.readString(3, false);
        this.ServiceCmd = _is.readString(4, false);
        this.DeviceInfo = _is.readString(5, false);
        // The read returns a value typed by the template's base type, so it is cast back to
        // QmfTokenInfo; the same holds for Retry at tag 9.
        this.Token = (QmfTokenInfo) _is.read(cache_Token, 6, false);
        this.BusiBuff = _is.read(cache_BusiBuff, 7, false);
        this.Extra = _is.read(cache_Extra, 8, false);
        this.Retry = (RetryInfo) _is.read(cache_Retry, 9, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.Seq, "Seq");
        _ds.display(this.Appid, "Appid");
        _ds.display(this.Uin, "Uin");
        _ds.display(this.Qua, "Qua");
        _ds.display(this.ServiceCmd, "ServiceCmd");
        _ds.display(this.DeviceInfo, "DeviceInfo");
        _ds.display(this.Token, "Token");
        _ds.display(this.BusiBuff, "BusiBuff");
        _ds.display(this.Extra, "Extra");
        _ds.display(this.Retry, "Retry");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.Seq, true);
        _ds.displaySimple(this.Appid, true);
        _ds.displaySimple(this.Uin, true);
        _ds.displaySimple(this.Qua, true);
        _ds.displaySimple(this.ServiceCmd, true);
        _ds.displaySimple(this.DeviceInfo, true);
        _ds.displaySimple(this.Token, true);
        _ds.displaySimple(this.BusiBuff, true);
        _ds.displaySimple(this.Extra, true);
        // Retry is last, so it alone passes false and no separator follows it.
        _ds.displaySimple(this.Retry, false);
    }
}
