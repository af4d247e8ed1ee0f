/*
 * Holds one pushed message: its payload bytes, two timestamps, a source byte and a flag byte.
 * fromIntent and toIntent lay an array of items out as numbered intent extras: the count goes
 * under push.count and each field goes under its key followed by the item index. The two methods
 * must use the same keys and defaults for a round trip to give back the same values.
 */
package com.tencent.wns.data;

import android.content.Intent;

import com.tencent.wns.data.Const.Push;

/**
 * 
 * 推送数据
 * <br/>
 */
public final class PushData {

    /**
     * A missing count gives 0 and so an empty array. Each item comes from create(), and its time
     * is then replaced by the intent value, which is 0 if that value is missing.
     */
    public static PushData[] fromIntent(Intent intent) {
        int count = intent.getIntExtra(Push.CountField, 0);
        PushData[] pushes = new PushData[count];
        for (int i = 0; i < pushes.length; i++) {
            String postfix = String.valueOf(i);
            pushes[i] = PushData.create();
            pushes[i].setTime(intent.getLongExtra(Push.TimeField + postfix, 0));
            pushes[i].setData(intent.getByteArrayExtra(Push.DataField + postfix));
            pushes[i].setAddTime(intent.getLongExtra(Push.AddTimeField + postfix, 0));
            // A missing source becomes PUSH_SRC_SVR and a missing flag becomes 0.
            pushes[i].setSrc(intent.getByteExtra(Push.SrcField + postfix, Push.PUSH_SRC_SVR));
            pushes[i].setFlag(intent.getByteExtra(Push.FlagField + postfix, (byte) 0));
        }
        return pushes;
    }

    public static void toIntent(Intent intent, PushData[] pushes) {
        // The type key has no index and is written once per item with the same value, so an empty
        // array leaves it out entirely.
        intent.putExtra(Push.CountField, pushes.length);
        for (int i = 0; i < pushes.length; i++) {
            intent.putExtra(Push.TypeField, Push.TYPE_BIZ_PUSH);
            intent.putExtra(Push.TimeField + String.valueOf(i), pushes[i].getTime());
            intent.putExtra(Push.DataField + String.valueOf(i), pushes[i].getData());
            intent.putExtra(Push.AddTimeField + String.valueOf(i), pushes[i].getAddTime());
            intent.putExtra(Push.SrcField + String.valueOf(i), pushes[i].getSrc());
            intent.putExtra(Push.FlagField + String.valueOf(i), pushes[i].getFlag());
        }
    }

    private long addTime;

    private long time = 0;

    private byte[] data = null;

    private byte src;

    private byte flag;

    /**
     * The constructor is private, so every instance is made here and starts with the current time
     * in milliseconds.
     */
    public static PushData create() {
        return new PushData(System.currentTimeMillis());
    }

    private PushData(long time) {
        setTime(time);
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte getSrc() {
        return src;
    }

    public void setSrc(byte src) {
        this.src = src;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public byte getFlag() {
        return this.flag;
    }

}
