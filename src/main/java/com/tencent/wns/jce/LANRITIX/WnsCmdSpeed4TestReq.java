/*
 * Wraps two lists, one of WnsIpInfo and one of WnsReportTestIpInfo, and encodes them as Jce lists
 * under tags 0 and 1. For decoding, readFrom builds static one-element prototype lists on first
 * use. The element in each list tells the input stream which struct type to create for every
 * entry, and each created entry is filled through that type's own readFrom. equals compares the
 * lists element by element, so it ends up calling the element classes' equals.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

import java.util.ArrayList;

public final class WnsCmdSpeed4TestReq extends JceStruct implements Cloneable
{

    public String className()
    {
        return "LANRITIX.WnsCmdSpeed4TestReq";
    }

    public String fullClassName()
    {
        return "com.tencent.wns.jce.LANRITIX.WnsCmdSpeed4TestReq";
    }

    public WnsCmdSpeed4TestReq()
    {
        speed4test = null;
        test_ip_info = null;
    }

    /**
     * The lists are stored as given, not copied, so later changes made by the caller show up in
     * what writeTo emits.
     */
    public WnsCmdSpeed4TestReq(ArrayList<WnsIpInfo> speedTestList, ArrayList<WnsReportTestIpInfo> testIpInfoList)
    {
        speed4test = null;
        test_ip_info = null;
        speed4test = speedTestList;
        test_ip_info = testIpInfoList;
    }

    public ArrayList<WnsIpInfo> getSpeed4test()
    {
        return speed4test;
    }

    public void setSpeed4test(ArrayList<WnsIpInfo> speedTestList)
    {
        speed4test = speedTestList;
    }

    public ArrayList<WnsReportTestIpInfo> getTest_ip_info()
    {
        return test_ip_info;
    }

    public void setTest_ip_info(ArrayList<WnsReportTestIpInfo> testIpInfoList)
    {
        test_ip_info = testIpInfoList;
    }

    public boolean equals(Object other)
    {
        if(other != null)
        {
            WnsCmdSpeed4TestReq wnscmdspeed4testreq = (WnsCmdSpeed4TestReq)other;
            if(JceUtil.equals(speed4test, wnscmdspeed4testreq.speed4test) && JceUtil.equals(test_ip_info, wnscmdspeed4testreq.test_ip_info))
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
     * Object.clone makes a shallow copy, so the clone refers to the same two ArrayList objects.
     * Adding to a list through either object affects both.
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
     * A null list is left out entirely, while an empty list is still written with a length of
     * zero.
     */
    public void writeTo(JceOutputStream jceoutputstream)
    {
        if(speed4test != null)
            jceoutputstream.write(speed4test, 0);
        if(test_ip_info != null)
            jceoutputstream.write(test_ip_info, 1);
    }

    /**
     * The casts drop the generic type, and the returned lists hold new objects built from the
     * prototype element types. An absent tag sets the matching field to null.
     */
    public void readFrom(JceInputStream jceinputstream)
    {
        if(cache_speed4test == null)
        {
            cache_speed4test = new ArrayList<>();
            cache_speed4test.add(new WnsIpInfo());
        }
        speed4test = (ArrayList)jceinputstream.read(cache_speed4test, 0, false);
        if(cache_test_ip_info == null)
        {
            cache_test_ip_info = new ArrayList<>();
            cache_test_ip_info.add(new WnsReportTestIpInfo());
        }
        test_ip_info = (ArrayList)jceinputstream.read(cache_test_ip_info, 1, false);
    }

    public void display(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.display(speed4test, "speed4test");
        jcedisplayer.display(test_ip_info, "test_ip_info");
    }

    public void displaySimple(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.displaySimple(speed4test, true);
        jcedisplayer.displaySimple(test_ip_info, false);
    }

    public ArrayList<WnsIpInfo> speed4test;
    public ArrayList<WnsReportTestIpInfo> test_ip_info;
    static ArrayList<WnsIpInfo> cache_speed4test;
    static ArrayList<WnsReportTestIpInfo> cache_test_ip_info;
}
