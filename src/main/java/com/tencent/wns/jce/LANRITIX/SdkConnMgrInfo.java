/*
 * Carries three one-byte connection flags in a JCE struct: writeTo puts each at a fixed tag,
 * readFrom takes them back from the same tags, and the two display methods render them for logs.
 * The tags are the contract with the other side, so renumbering one breaks decoding there.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Connection state sent with handshake and heartbeat: ipPrinciple, apnType (operator code) and
 * isBackground at tags 0 to 2.
 */
public final class SdkConnMgrInfo extends JceStruct {
    public byte ipPrinciple = 0;
    public byte apnType = 0;
    public byte isBackground = 0;

    public SdkConnMgrInfo() {
    }

    /**
     * Copies the three values as given, with no range check, so any byte value goes out unchanged.
     */
    public SdkConnMgrInfo(byte ipPrinciple, byte apnType, byte isBackground) {
        this.ipPrinciple = ipPrinciple;
        this.apnType = apnType;
        this.isBackground = isBackground;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.ipPrinciple, 0);
        _os.write(this.apnType, 1);
        _os.write(this.isBackground, 2);
    }

    public void readFrom(JceInputStream _is) {
        // Each read passes the field's current value as the default for an absent tag and is
        // optional, so a message without a tag leaves the earlier value in place.
        this.ipPrinciple = _is.read(this.ipPrinciple, 0, false);
        this.apnType = _is.read(this.apnType, 1, false);
        this.isBackground = _is.read(this.isBackground, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.ipPrinciple, "ipPrinciple");
        _ds.display(this.apnType, "apnType");
        _ds.display(this.isBackground, "isBackground");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        // The second argument asks for a separator after the value, so only the last field passes
        // false.
        _ds.displaySimple(this.ipPrinciple, true);
        _ds.displaySimple(this.apnType, true);
        _ds.displaySimple(this.isBackground, false);
    }
}
