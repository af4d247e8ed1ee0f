/*
 * Holds the UID byte array and sUID string of a push-registration reply and converts them to and
 * from the Jce tagged format, using tags 1 and 2 rather than starting at 0. readFrom lazily
 * creates a shared static byte-array prototype so the stream knows to decode tag 1 as bytes. The
 * other methods compare, copy and print the same two fields.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdPushRegisterRsp extends JceStruct implements Cloneable
{

    public String className()
    {
        return "LANRITIX.WnsCmdPushRegisterRsp";
    }

    public String fullClassName()
    {
        return "com.tencent.wns.jce.LANRITIX.WnsCmdPushRegisterRsp";
    }

    public WnsCmdPushRegisterRsp()
    {
        UID = null;
        sUID = "";
    }

    public WnsCmdPushRegisterRsp(byte uid[], String suid)
    {
        UID = null;
        sUID = "";
        UID = uid;
        sUID = suid;
    }

    public byte[] getUID()
    {
        return UID;
    }

    public void setUID(byte uid[])
    {
        UID = uid;
    }

    public String getSUID()
    {
        return sUID;
    }

    public void setSUID(String suid)
    {
        sUID = suid;
    }

    public boolean equals(Object other)
    {
        if(other != null)
        {
            WnsCmdPushRegisterRsp wnscmdpushregisterrsp = (WnsCmdPushRegisterRsp)other;
            if(JceUtil.equals(UID, wnscmdpushregisterrsp.UID) && JceUtil.equals(sUID, wnscmdpushregisterrsp.sUID))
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
     * Object.clone makes a shallow copy, so the clone and the original share the same UID array.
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
     * These tags must stay 1 and 2 to match readFrom. Writing UID under any other tag would make
     * readFrom treat it as absent and set it to null. Null fields are not written.
     */
    public void writeTo(JceOutputStream jceoutputstream)
    {
        if(UID != null)
            jceoutputstream.write(UID, 1);
        if(sUID != null)
            jceoutputstream.write(sUID, 2);
    }

    /**
     * Both tags are optional, so decoding an empty stream leaves UID and sUID null instead of
     * throwing.
     */
    public void readFrom(JceInputStream jceinputstream)
    {
        if(cache_UID == null)
        {
            cache_UID = new byte[1];
            cache_UID[0] = 0;
        }
        UID = (jceinputstream.read(cache_UID, 1, false));
        sUID = jceinputstream.readString(2, false);
    }

    public void display(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.display(UID, "UID");
        jcedisplayer.display(sUID, "sUID");
    }

    public void displaySimple(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.displaySimple(UID, true);
        jcedisplayer.displaySimple(sUID, false);
    }

    public byte UID[];
    public String sUID;
    static byte cache_UID[];
}
