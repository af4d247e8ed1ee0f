/*
 * Holds the four fields of a login reply and converts them to and from the Jce tagged binary
 * format. writeTo emits each non-null field under tags 0 to 3, and readFrom reads the same tags
 * back, each one optional. The three static cache arrays serve only as type prototypes that tell
 * the input stream to decode a byte array. They are created on the first readFrom and then shared
 * by every instance. display and displaySimple print the same fields, and equals compares all four
 * field by field.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdLoginRsp extends JceStruct implements Cloneable
{

    public String className()
    {
        return "LANRITIX.WnsCmdLoginRsp";
    }

    public String fullClassName()
    {
        return "com.tencent.wns.jce.LANRITIX.WnsCmdLoginRsp";
    }

    public WnsCmdLoginRsp()
    {
        GTKEY_B2 = null;
        B2 = null;
        UID = null;
        sUID = "";
    }

    /**
     * Each field is first set to its default and then overwritten by the matching argument, so a
     * null argument leaves that field null and writeTo will omit its tag.
     */
    public WnsCmdLoginRsp(byte gtkeyB2[], byte b2[], byte uid[], String suid)
    {
        GTKEY_B2 = null;
        B2 = null;
        UID = null;
        sUID = "";
        GTKEY_B2 = gtkeyB2;
        B2 = b2;
        UID = uid;
        sUID = suid;
    }

    public byte[] getGTKEY_B2()
    {
        return GTKEY_B2;
    }

    public void setGTKEY_B2(byte gtkeyB2[])
    {
        GTKEY_B2 = gtkeyB2;
    }

    public byte[] getB2()
    {
        return B2;
    }

    public void setB2(byte b2[])
    {
        B2 = b2;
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
            WnsCmdLoginRsp wnscmdloginrsp = (WnsCmdLoginRsp)other;
            if(JceUtil.equals(GTKEY_B2, wnscmdloginrsp.GTKEY_B2) && JceUtil.equals(B2, wnscmdloginrsp.B2) && JceUtil.equals(UID, wnscmdloginrsp.UID) && JceUtil.equals(sUID, wnscmdloginrsp.sUID))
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
     * Object.clone makes a shallow copy, so the clone shares the three byte arrays and the string
     * with this object. Because the class implements Cloneable, the catch branch is not expected
     * to run.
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
     * The tag numbers here must match those in readFrom. A null field is left out of the stream
     * rather than written as empty.
     */
    public void writeTo(JceOutputStream jceoutputstream)
    {
        if(GTKEY_B2 != null)
            jceoutputstream.write(GTKEY_B2, 0);
        if(B2 != null)
            jceoutputstream.write(B2, 1);
        if(UID != null)
            jceoutputstream.write(UID, 2);
        if(sUID != null)
            jceoutputstream.write(sUID, 3);
    }

    /**
     * The one-byte arrays passed to read only signal the element type, and the decoded array comes
     * back as the return value. Because the required flag is false, an absent tag yields null
     * instead of failing.
     */
    public void readFrom(JceInputStream jceinputstream)
    {
        if(cache_GTKEY_B2 == null)
        {
            cache_GTKEY_B2 = new byte[1];
            cache_GTKEY_B2[0] = 0;
        }
        GTKEY_B2 = jceinputstream.read(cache_GTKEY_B2, 0, false);
        if(cache_B2 == null)
        {
            cache_B2 = new byte[1];
            cache_B2[0] = 0;
        }
        B2 = jceinputstream.read(cache_B2, 1, false);
        if(cache_UID == null)
        {
            cache_UID = new byte[1];
            cache_UID[0] = 0;
        }
        UID = jceinputstream.read(cache_UID, 2, false);
        sUID = jceinputstream.readString(3, false);
    }

    public void display(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.display(GTKEY_B2, "GTKEY_B2");
        jcedisplayer.display(B2, "B2");
        jcedisplayer.display(UID, "UID");
        jcedisplayer.display(sUID, "sUID");
    }

    /**
     * Values are written without field names. The flag is true for every field but sUID, so a
     * separator follows each value except the last.
     */
    public void displaySimple(StringBuilder stringbuilder, int level)
    {
        JceDisplayer jcedisplayer = new JceDisplayer(stringbuilder, level);
        jcedisplayer.displaySimple(GTKEY_B2, true);
        jcedisplayer.displaySimple(B2, true);
        jcedisplayer.displaySimple(UID, true);
        jcedisplayer.displaySimple(sUID, false);
    }

    public byte GTKEY_B2[];
    public byte B2[];
    public byte UID[];
    public String sUID;
    static byte cache_GTKEY_B2[];
    static byte cache_B2[];
    static byte cache_UID[];

}
