/*
 * Reply body holding a string id, a nested WnsCmdLoginRsp and extra bytes at tags 0 to 2. Each is
 * written only when non-null and read back optionally.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Anonymous uid reply: the id, the B2 ticket data and the caller's extra bytes.
 */
public final class WnsCmdGetAnonymousUidBusiRsp extends JceStruct {
    public String anonymousId = "";
    public WnsCmdLoginRsp secret_key = null;
    public byte[] extra = null;
    /**
     * Empty instance the reader uses as its template, so tag 1 is decoded as a WnsCmdLoginRsp.
     */
    static WnsCmdLoginRsp cache_secret_key = new WnsCmdLoginRsp();
    static byte[] cache_extra = new byte[1];

    public WnsCmdGetAnonymousUidBusiRsp() {
    }

    /**
     * There are no primitive fields here, so an instance with all three fields null writes nothing
     * at all.
     */
    public void writeTo(JceOutputStream _os) {
        if (this.anonymousId != null) {
            _os.write(this.anonymousId, 0);
        }
        if (this.secret_key != null) {
            _os.write(this.secret_key, 1);
        }
        if (this.extra != null) {
            _os.write(this.extra, 2);
        }
    }

    public void readFrom(JceInputStream _is) {
        this.anonymousId = _is.readString(0, false);
        // The result is cast back to the template's type, so the template and this cast must stay
        // the same class.
        this.secret_key = (WnsCmdLoginRsp) _is.read(cache_secret_key, 1, false);
        this.extra = _is.read(cache_extra, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.anonymousId, "anonymousId");
        _ds.display(this.secret_key, "secret_key");
        _ds.display(this.extra, "extra");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.anonymousId, true);
        _ds.displaySimple(this.secret_key, true);
        _ds.displaySimple(this.extra, false);
    }
}
