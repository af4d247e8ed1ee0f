/*
 * Describes a speed-test target as an int address, a domain string and a short port, carried in
 * the JCE tag format as tags 0, 1 and 2. Every tag is optional on read, and writeTo leaves out tag
 * 1 when domain is null. readFrom therefore accepts streams in which fields are missing.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsSpeedTestIpInfo extends JceStruct implements Cloneable {

    public String className() {
        return "LANRITIX.WnsSpeedTestIpInfo";
    }

    public String fullClassName() {
        return "com.tencent.wns.jce.LANRITIX.WnsSpeedTestIpInfo";
    }

    public WnsSpeedTestIpInfo() {
    }

    public WnsSpeedTestIpInfo(int ip, String domain, short port) {
        this.ip = ip;
        this.domain = domain;
        this.port = port;
    }

    public int ip = 0;

    public int getIp() {
        return ip;
    }

    public void setIp(int ip) {
        this.ip = ip;
    }

    public String domain = "";

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public short port = 0;

    public short getPort() {
        return port;
    }

    public void setPort(short port) {
        this.port = port;
    }

    /**
     * Returns false for null; otherwise returns true only when ip, domain and port all match the
     * other instance.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        WnsSpeedTestIpInfo t = (WnsSpeedTestIpInfo) o;
        return (JceUtil.equals(this.ip, t.ip))
                && (JceUtil.equals(this.domain, t.domain))
                && (JceUtil.equals(this.port, t.port));
    }

    /**
     * Prints the stack trace of a self-thrown exception and returns 0, so all instances share one
     * hash code.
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
     * A shallow copy through Object.clone: the primitives are copied, and the domain reference is
     * shared.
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

    public void writeTo(JceOutputStream _os) {
        _os.write(ip, 0);
        // A null domain is not written, so a reader finds no tag 1 in the stream.
        if (domain != null) {
            _os.write(domain, 1);
        }
        _os.write(port, 2);
    }

    public void readFrom(JceInputStream _is) {
        // Each read passes false as the required flag; for ip and port, the current value is
        // passed as the default used when the tag is absent.
        this.ip = _is.read(ip, 0, false);
        this.domain = _is.readString(1, false);
        this.port = _is.read(port, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(ip, "ip");
        _ds.display(domain, "domain");
        _ds.display(port, "port");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(ip, true);
        _ds.displaySimple(domain, true);
        _ds.displaySimple(port, false);
    }

}
