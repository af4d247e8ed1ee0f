package com.tencent.wns.ipc;

import com.tencent.wns.data.PushData;

public final class PushUtil {

    /**
     * Bit 0 of the push flag marks a push sent to every user. Such pushes are neither deduplicated
     * against the cache nor cached.
     */
    private static final int FLAG_BROADCAST = 0x01;

    private PushUtil() {
    }

    public static boolean isBroadcastPush(PushData pushData) {
        // Null returns false instead of throwing; only bit 0 is tested, so other flag bits never
        // make a push a broadcast.
        return pushData != null && (pushData.getFlag() & FLAG_BROADCAST) != 0;
    }
}
