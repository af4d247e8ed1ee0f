/*
 * Pairs an int type with token bytes. writeTo emits Type at tag 0, and emits Key at tag 1 only
 * when it is non-null. readFrom reads both tags as optional, and getKey hands back the same array
 * without copying.
 */
package com.tencent.wns.jce.QMF_PROTOCAL;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Credential sent with a request: Type (tag 0) is the account login type, Key (tag 1) the token bytes.
 */
public final class QmfTokenInfo extends JceStruct {
    public int Type = 0;
    public byte[] Key = null;
    static byte[] cache_Key = new byte[1];

    public QmfTokenInfo() {
    }

    public QmfTokenInfo(int Type, byte[] Key) {
        this.Type = Type;
        this.Key = Key;
    }

    public byte[] getKey() {
        return this.Key;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.Type, 0);
        if (this.Key != null) {
            _os.write(this.Key, 1);
        }
    }

    public void readFrom(JceInputStream _is) {
        // With the current Type as the default, a packet lacking tag 0 leaves Type at its prior
        // value, which is 0 on a new object.
        this.Type = _is.read(this.Type, 0, false);
        this.Key = _is.read(cache_Key, 1, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.Type, "Type");
        _ds.display(this.Key, "Key");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.Type, true);
        _ds.displaySimple(this.Key, false);
    }
}
