/*
 * Describes one address entry, made of a packed int ip, a short port, a byte apn and a remark
 * string, and serializes it with Jce tags 0 to 3. It is the element type decoded for the
 * speed4test list in WnsCmdSpeed4TestReq. All four fields are optional on read, and only remark
 * can be null and skipped on write. equals, clone and the display methods all work over the same
 * four fields.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsIpInfo extends JceStruct
        implements Cloneable
{
    public String className()
    {
        return "LANRITIX.WnsIpInfo";
    }

    public String fullClassName()
    {
        return "com.tencent.wns.jce.LANRITIX.WnsIpInfo";
    }

    public WnsIpInfo()
    {
        ip = 0;
        port = 0;
        apn = 0;
        remark = "";
    }

    /**
     * The port parameter is a signed short, so callers must pass ports above 32767 as their
     * narrowed value. For example, (short) 65535 is stored and written as -1.
     */
    public WnsIpInfo(int ipAddress, short portNumber, byte apnType, String remarkText)
    {
        ip = 0;
        port = 0;
        apn = 0;
        remark = "";
        ip = ipAddress;
        port = portNumber;
        apn = apnType;
        remark = remarkText;
    }

    public int getIp()
    {
        return ip;
    }

    public void setIp(int ipAddress)
    {
        ip = ipAddress;
    }

    public short getPort()
    {
        return port;
    }

    public void setPort(short portNumber)
    {
        port = portNumber;
    }

    public byte getApn()
    {
        return apn;
    }

    public void setApn(byte apnType)
    {
        apn = apnType;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remarkText)
    {
        remark = remarkText;
    }

    public boolean equals(Object other)
    {
        if(other != null)
        {
            WnsIpInfo wnsipinfo = (WnsIpInfo)other;
            if(JceUtil.equals(ip, wnsipinfo.ip) && JceUtil.equals(port, wnsipinfo.port) && JceUtil.equals(apn, wnsipinfo.apn) && JceUtil.equals(remark, wnsipinfo.remark))
                return true;
        }
        return false;
    }

    public int hashCode()
    {
        try
        {
            throw new Exception("Need define key first!");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return 0;
    }

    public Object clone()
    {
        Object copy = null;
        try
        {
            copy = super.clone();
        }
        catch(CloneNotSupportedException clonenotsupportedexception)
        {
            assert false;
        }
        return copy;
    }

    /**
     * ip, port and apn are always written because primitives have no null. Jce chooses a compact
     * encoding by value, so a zero ip takes less space than a large one.
     */
    public void writeTo(JceOutputStream jceoutputstream)
    {
        jceoutputstream.write(ip, 0);
        jceoutputstream.write(port, 1);
        jceoutputstream.write(apn, 2);
        if(remark != null)
            jceoutputstream.write(remark, 3);
    }

    /**
     * Passing each current value means a missing tag leaves that field unchanged, so a fresh
     * instance keeps ip 0, port 0 and apn 0. A missing tag 3 makes remark null.
     */
    public void readFrom(JceInputStream jceinputstream)
    {
        ip = jceinputstream.read(ip, 0, false);
        port = jceinputstream.read(port, 1, false);
        apn = jceinputstream.read(apn, 2, false);
        remark = jceinputstream.readString(3, false);
    }

    public void display(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.display(ip, "ip");
        jcedisplayer.display(port, "port");
        jcedisplayer.display(apn, "apn");
        jcedisplayer.display(remark, "remark");
    }

    /**
     * Only remark gets false, so the values are separated with no separator after the last one.
     */
    public void displaySimple(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.displaySimple(ip, true);
        jcedisplayer.displaySimple(port, true);
        jcedisplayer.displaySimple(apn, true);
        jcedisplayer.displaySimple(remark, false);
    }

    public int ip;
    public short port;
    public byte apn;
    public String remark;
}
