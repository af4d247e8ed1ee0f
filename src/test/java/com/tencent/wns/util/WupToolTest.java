/*
 * Round-trips JCE structs through WupTool.encodeWup and decodeWup under Robolectric. It checks
 * lists of structs, a struct inside a struct, a map from string to bytes, and longs, bytes and
 * strings at their edges. It also checks that a cut-off buffer decodes to null.
 */
package com.tencent.wns.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.wns.jce.LANRITIX.SdkConnMgrInfo;
import com.tencent.wns.jce.LANRITIX.WnsCmdHeartBeat;
import com.tencent.wns.jce.PUSHAPI.PushReq;
import com.tencent.wns.jce.PUSHAPI.STMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import QMF_PROTOCAL.mobile_get_config_rsp;

@RunWith(RobolectricTestRunner.class)
public class WupToolTest {

    /**
     * Builds a request with two messages: the first is all defaults and the second has a negative
     * add time and 300 zero bytes. The ptime of 1L << 40 (1099511627776) is beyond int range, so
     * the long value must come back whole.
     */
    private static PushReq push() {
        STMsg msg = new STMsg();
        msg.setAddTime(-5L);
        msg.setData(new byte[300]);
        ArrayList<STMsg> list = new ArrayList<STMsg>();
        list.add(new STMsg());
        list.add(msg);
        return new PushReq(list, 1L << 40, "mark");
    }

    @Test
    public void nestedStructListAndMapSurviveEncodeDecode() {
        PushReq p = WupTool.decodeWup(PushReq.class, WupTool.encodeWup(push()));
        assertEquals(2, p.vMsg.size());
        assertEquals(-5L, p.vMsg.get(1).getAddTime());
        assertEquals(300, p.vMsg.get(1).getData().length);
        assertEquals(1L << 40, p.ptime);
        assertEquals("mark", p.Mark);

        // The -1 byte must keep its sign, and 70000 is above Short.MAX_VALUE (32767), so it checks
        // that a value wider than a short survives decoding.
        WnsCmdHeartBeat hb = new WnsCmdHeartBeat(new byte[] {1, 2}, 70000,
                new SdkConnMgrInfo((byte) 4, (byte) -1, (byte) 1), "suid", (byte) 0, (byte) 3);
        WnsCmdHeartBeat hb2 = WupTool.decodeWup(WnsCmdHeartBeat.class, WupTool.encodeWup(hb));
        assertEquals(-1, hb2.mgr_info.apnType);
        assertEquals(1, hb2.mgr_info.isBackground);
        assertEquals(70000, hb2.ptime);
        assertEquals("suid", hb2.sUID);

        // A map value of raw bytes, compared by content with assertArrayEquals because arrays have
        // no value equality.
        Map<String, byte[]> configs = new HashMap<String, byte[]>();
        configs.put("WNSSettting", new byte[] {8, 12});
        mobile_get_config_rsp rsp = WupTool.decodeWup(mobile_get_config_rsp.class,
                WupTool.encodeWup(new mobile_get_config_rsp(configs, "cookie", 6)));
        assertArrayEquals(new byte[] {8, 12}, rsp.configs.get("WNSSettting"));
        assertEquals("cookie", rsp.cookies);
        assertEquals(6, rsp.flag);
    }

    @Test
    public void truncatedBufferDecodesToNull() {
        // The test expects a null result rather than an exception or a partly filled struct when
        // the bytes run out.
        byte[] full = WupTool.encodeWup(push());
        // cut inside the 300 data bytes of the second message
        assertNull(WupTool.decodeWup(PushReq.class, Arrays.copyOf(full, full.length - 40)));
    }
}
