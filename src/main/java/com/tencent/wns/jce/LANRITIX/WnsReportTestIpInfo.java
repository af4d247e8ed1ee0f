/*
 * Groups nine fields: a retCmd short, a target ip, domain and port, a nested WnsSpeedLatencyInfo,
 * signal and lbs strings, an apn byte and clientip. writeTo emits tags 0 to 8 in order and
 * readFrom reads them back. Tags 0, 4 and 6 are marked required, so decoding throws if any of them
 * is missing. The nested struct is decoded through a static prototype created on first use. This
 * class is the element type of the test_ip_info list in WnsCmdSpeed4TestReq.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsReportTestIpInfo extends JceStruct
        implements Cloneable
{
    public String className()
    {
        return " WnsReportTestIpInfo";
    }

    public String fullClassName()
    {
        return " WnsReportTestIpInfo";
    }

    public WnsReportTestIpInfo()
    {
        retCmd = 0;
        ip = 0;
        domain = "";
        port = 0;
        latencyInfo = null;
        signal = "";
        apn = 0;
        lbs = "";
        clientip = 0;
    }

    /**
     * Defaults are assigned and then replaced by the arguments, so a null latency argument leaves
     * latencyInfo null.
     */
    public WnsReportTestIpInfo(short command, int ipAddress, String domainName, short portNumber, WnsSpeedLatencyInfo latency, String signalInfo, byte apnType, String lbsInfo, int clientIp)
    {
        retCmd = 0;
        ip = 0;
        domain = "";
        port = 0;
        latencyInfo = null;
        signal = "";
        apn = 0;
        lbs = "";
        clientip = 0;
        retCmd = command;
        ip = ipAddress;
        domain = domainName;
        port = portNumber;
        latencyInfo = latency;
        signal = signalInfo;
        apn = apnType;
        lbs = lbsInfo;
        clientip = clientIp;
    }

    public short getRetCmd()
    {
        return retCmd;
    }

    public void setRetCmd(short command)
    {
        retCmd = command;
    }

    public int getIp()
    {
        return ip;
    }

    public void setIp(int ipAddress)
    {
        ip = ipAddress;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domainName)
    {
        domain = domainName;
    }

    public short getPort()
    {
        return port;
    }

    public void setPort(short portNumber)
    {
        port = portNumber;
    }

    public WnsSpeedLatencyInfo getLatencyInfo()
    {
        return latencyInfo;
    }

    public void setLatencyInfo(WnsSpeedLatencyInfo latency)
    {
        latencyInfo = latency;
    }

    public String getSignal()
    {
        return signal;
    }

    public void setSignal(String signalInfo)
    {
        signal = signalInfo;
    }

    public byte getApn()
    {
        return apn;
    }

    public void setApn(byte apnType)
    {
        apn = apnType;
    }

    public String getLbs()
    {
        return lbs;
    }

    public void setLbs(String lbsInfo)
    {
        lbs = lbsInfo;
    }

    public int getClientip()
    {
        return clientip;
    }

    public void setClientip(int clientIp)
    {
        clientip = clientIp;
    }

    /**
     * All nine fields must match. latencyInfo is compared through JceUtil using
     * WnsSpeedLatencyInfo's own equals, not by reference.
     */
    public boolean equals(Object other)
    {
        if(other != null)
        {
            WnsReportTestIpInfo wnsreporttestipinfo = (WnsReportTestIpInfo)other;
            if(JceUtil.equals(retCmd, wnsreporttestipinfo.retCmd) && JceUtil.equals(ip, wnsreporttestipinfo.ip) && JceUtil.equals(domain, wnsreporttestipinfo.domain) && JceUtil.equals(port, wnsreporttestipinfo.port) && JceUtil.equals(latencyInfo, wnsreporttestipinfo.latencyInfo) && JceUtil.equals(signal, wnsreporttestipinfo.signal) && JceUtil.equals(apn, wnsreporttestipinfo.apn) && JceUtil.equals(lbs, wnsreporttestipinfo.lbs) && JceUtil.equals(clientip, wnsreporttestipinfo.clientip))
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

    /**
     * Object.clone makes a shallow copy, so the clone shares the same latencyInfo object, and
     * changing its contents through one copy shows in the other.
     */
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
     * Field order and tags must match readFrom. The three strings are skipped when null, while the
     * other six fields, including latencyInfo, are written on every call. As a result, the tags 0,
     * 4 and 6 that the decoder requires are present in everything this method writes.
     */
    public void writeTo(JceOutputStream jceoutputstream)
    {
        jceoutputstream.write(retCmd, 0);
        jceoutputstream.write(ip, 1);
        if(domain != null)
            jceoutputstream.write(domain, 2);
        jceoutputstream.write(port, 3);
        jceoutputstream.write(latencyInfo, 4);
        if(signal != null)
            jceoutputstream.write(signal, 5);
        jceoutputstream.write(apn, 6);
        if(lbs != null)
            jceoutputstream.write(lbs, 7);
        jceoutputstream.write(clientip, 8);
    }

    /**
     * Non-required reads fall back to the current field value for primitives and to null for
     * strings, while tags 0, 4 and 6 must be present. For example, a stream holding only tags 0, 4
     * and 6 gives a fresh object ip 0, port 0 and clientip 0, with domain, signal and lbs null.
     */
    public void readFrom(JceInputStream jceinputstream)
    {
        retCmd = jceinputstream.read(retCmd, 0, true);
        ip = jceinputstream.read(ip, 1, false);
        domain = jceinputstream.readString(2, false);
        port = jceinputstream.read(port, 3, false);
        // The prototype only tells the stream which struct class to build. The decoded latencyInfo
        // is a new object, not the shared cache instance.
        if(cache_latencyInfo == null)
            cache_latencyInfo = new WnsSpeedLatencyInfo();
        latencyInfo = (WnsSpeedLatencyInfo)jceinputstream.read(cache_latencyInfo, 4, true);
        signal = jceinputstream.readString(5, false);
        apn = jceinputstream.read(apn, 6, true);
        lbs = jceinputstream.readString(7, false);
        clientip = jceinputstream.read(clientip, 8, false);
    }

    public void display(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.display(retCmd, "retCmd");
        jcedisplayer.display(ip, "ip");
        jcedisplayer.display(domain, "domain");
        jcedisplayer.display(port, "port");
        jcedisplayer.display(latencyInfo, "latencyInfo");
        jcedisplayer.display(signal, "signal");
        jcedisplayer.display(apn, "apn");
        jcedisplayer.display(lbs, "lbs");
        jcedisplayer.display(clientip, "clientip");
    }

    /**
     * Every field except clientip is followed by a separator.
     */
    public void displaySimple(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.displaySimple(retCmd, true);
        jcedisplayer.displaySimple(ip, true);
        jcedisplayer.displaySimple(domain, true);
        jcedisplayer.displaySimple(port, true);
        jcedisplayer.displaySimple(latencyInfo, true);
        jcedisplayer.displaySimple(signal, true);
        jcedisplayer.displaySimple(apn, true);
        jcedisplayer.displaySimple(lbs, true);
        jcedisplayer.displaySimple(clientip, false);
    }

    public short retCmd;
    public int ip;
    public String domain;
    public short port;
    public WnsSpeedLatencyInfo latencyInfo;
    public String signal;
    public byte apn;
    public String lbs;
    public int clientip;
    static WnsSpeedLatencyInfo cache_latencyInfo;
}
