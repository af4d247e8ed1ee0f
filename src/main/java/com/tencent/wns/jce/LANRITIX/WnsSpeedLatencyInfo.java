/*
 * Holds four long latency values in the JCE tag format. writeTo emits them as tags 0 to 3, and
 * readFrom reads the same tags back, so the tag numbers must match on both sides. display and
 * displaySimple render the same fields in the same order for debug text. Fields can be set
 * directly or through the accessors.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsSpeedLatencyInfo extends JceStruct implements Cloneable {

    public String className() {
        return "LANRITIX.WnsSpeedLatencyInfo";
    }

    public String fullClassName() {
        return "com.tencent.wns.jce.LANRITIX.WnsSpeedLatencyInfo";
    }

    public WnsSpeedLatencyInfo() {
    }

    public WnsSpeedLatencyInfo(long conect, long upstream, long downstram, long accepy) {
        this.conect = conect;
        this.upstream = upstream;
        this.downstram = downstram;
        this.accepy = accepy;
    }

    public long conect = 0;

    public long getConect() {
        return conect;
    }

    public void setConect(long conect) {
        this.conect = conect;
    }

    public long upstream = 0;

    public long getUpstream() {
        return upstream;
    }

    public void setUpstream(long upstream) {
        this.upstream = upstream;
    }

    public long downstram = 0;

    public long getDownstram() {
        return downstram;
    }

    public void setDownstram(long downstram) {
        this.downstram = downstram;
    }

    public long accepy = 0;

    public long getAccepy() {
        return accepy;
    }

    public void setAccepy(long accepy) {
        this.accepy = accepy;
    }

    /**
     * Returns false for null; otherwise returns true only when all four fields equal those of the
     * other instance.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        WnsSpeedLatencyInfo t = (WnsSpeedLatencyInfo) o;
        return (JceUtil.equals(this.conect, t.conect))
                && (JceUtil.equals(this.upstream, t.upstream))
                && (JceUtil.equals(this.downstram, t.downstram))
                && (JceUtil.equals(this.accepy, t.accepy));
    }

    /**
     * Throws and catches its own exception to print a stack trace, then returns 0, so every
     * instance has the same hash code.
     */
    public int hashCode() {
        try {
            throw new Exception("Need define key first!");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Copies through Object.clone; because all four fields are primitive longs, the copy shares no
     * state with the original.
     */
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            assert (false);
        }
        return o;
    }

    /**
     * Tag order here must match readFrom: conect 0, upstream 1, downstram 2, accepy 3.
     */
    public void writeTo(JceOutputStream _os) {
        _os.write(conect, 0);
        _os.write(upstream, 1);
        _os.write(downstram, 2);
        _os.write(accepy, 3);
    }

    /**
     * Each read passes true as the required flag, so all four tags are expected in the stream; the
     * current field value selects the long overload.
     */
    public void readFrom(JceInputStream _is) {
        this.conect = _is.read(conect, 0, true);
        this.upstream = _is.read(upstream, 1, true);
        this.downstram = _is.read(downstram, 2, true);
        this.accepy = _is.read(accepy, 3, true);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(conect, "conect");
        _ds.display(upstream, "upstream");
        _ds.display(downstram, "downstram");
        _ds.display(accepy, "accepy");
    }

    /**
     * The last call passes false, so no field separator follows accepy.
     */
    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(conect, true);
        _ds.displaySimple(upstream, true);
        _ds.displaySimple(downstram, true);
        _ds.displaySimple(accepy, false);
    }

}
