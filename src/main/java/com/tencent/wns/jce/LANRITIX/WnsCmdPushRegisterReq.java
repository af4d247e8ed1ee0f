/*
 * Carries a push-registration request and serializes it in the Jce tagged format, writing thirteen
 * fields under tags 0 through 12 and reading them back in the same order. Primitive fields are
 * always written, while array and string fields are written only when non-null. Unlike the sibling
 * classes, it builds its byte-array type prototypes in a static initializer, so they exist before
 * any readFrom call.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdPushRegisterReq extends JceStruct
{

    public WnsCmdPushRegisterReq()
    {
        UID = null;
        devicetoken = null;
        onoff = true;
        dnd = true;
        dnd_begin = 0;
        dnd_end = 0;
        sUID = "";
        onoff_flag = 1;
        Wp8Uri = "";
        scene = 0;
        push_template = "";
        mi_regid = "";
        huawei_token = "";
    }

    /**
     * The defaults are assigned and then immediately replaced by the arguments, so the result
     * depends only on the arguments. Null arrays or strings passed here are later skipped by
     * writeTo.
     */
    public WnsCmdPushRegisterReq(byte uid[], byte deviceToken[], boolean onOff, boolean doNotDisturb, short dndBegin, short dndEnd, String suid, 
			int onOffFlag, String wp8Uri, short sceneValue, String pushTemplate, String miRegId, String huaweiToken)
    {
        UID = null;
        devicetoken = null;
        onoff = true;
        dnd = true;
        dnd_begin = 0;
        dnd_end = 0;
        sUID = "";
        onoff_flag = 1;
        Wp8Uri = "";
        scene = 0;
        push_template = "";
        mi_regid = "";
        huawei_token = "";
        UID = uid;
        devicetoken = deviceToken;
        onoff = onOff;
        dnd = doNotDisturb;
        dnd_begin = dndBegin;
        dnd_end = dndEnd;
        sUID = suid;
        onoff_flag = onOffFlag;
        Wp8Uri = wp8Uri;
        scene = sceneValue;
        push_template = pushTemplate;
        mi_regid = miRegId;
        huawei_token = huaweiToken;
    }

    public void writeTo(JceOutputStream jceoutputstream)
    {
        if(UID != null)
            jceoutputstream.write(UID, 0);
        if(devicetoken != null)
            jceoutputstream.write(devicetoken, 1);
        // Booleans, shorts and the int flag have no null state, so they go out on every write,
        // even while still at constructor defaults such as onoff true and onoff_flag 1.
        jceoutputstream.write(onoff, 2);
        jceoutputstream.write(dnd, 3);
        jceoutputstream.write(dnd_begin, 4);
        jceoutputstream.write(dnd_end, 5);
        if(sUID != null)
            jceoutputstream.write(sUID, 6);
        jceoutputstream.write(onoff_flag, 7);
        if(Wp8Uri != null)
            jceoutputstream.write(Wp8Uri, 8);
        jceoutputstream.write(scene, 9);
        if(push_template != null)
            jceoutputstream.write(push_template, 10);
        if(mi_regid != null)
        {
            jceoutputstream.write(mi_regid, 11);
        }
        if(huawei_token != null)
        {
            jceoutputstream.write(huawei_token, 12);
        }
    }

    public void readFrom(JceInputStream jceinputstream)
    {
        // Each primitive read passes the field's current value, which is kept when its tag is
        // absent. For example, a stream lacking tag 7 leaves onoff_flag at whatever it held before
        // the call, which is 1 for a fresh object. Arrays and strings are replaced outright and
        // become null when their tag is missing.
        UID = jceinputstream.read(cache_UID, 0, false);
        devicetoken = jceinputstream.read(cache_devicetoken, 1, false);
        onoff = jceinputstream.read(onoff, 2, false);
        dnd = jceinputstream.read(dnd, 3, false);
        dnd_begin = jceinputstream.read(dnd_begin, 4, false);
        dnd_end = jceinputstream.read(dnd_end, 5, false);
        sUID = jceinputstream.readString(6, false);
        onoff_flag = jceinputstream.read(onoff_flag, 7, false);
        Wp8Uri = jceinputstream.readString(8, false);
        scene = jceinputstream.read(scene, 9, false);
        push_template = jceinputstream.readString(10, false);
        mi_regid = jceinputstream.readString(11, false);
        huawei_token = jceinputstream.readString(12, false);
    }

    public byte UID[];
    public byte devicetoken[];
    public boolean onoff;
    public boolean dnd;
    public short dnd_begin;
    public short dnd_end;
    public String sUID;
    public int onoff_flag;
    public String Wp8Uri;
    public short scene;
    public String push_template;
    public String mi_regid;
    public String huawei_token;
    static byte cache_UID[];
    static byte cache_devicetoken[];

    /**
     * Runs once when the class loads, so the prototypes that readFrom passes for tags 0 and 1 are
     * never null.
     */
    static
    {
        cache_UID = (new byte[1]);
        cache_UID[0] = 0;
        cache_devicetoken = (new byte[1]);
        cache_devicetoken[0] = 0;
    }
}
