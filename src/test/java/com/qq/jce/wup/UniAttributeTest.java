package com.qq.jce.wup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import LANRITIX.WnsCmdLoginNoUinRsp;
import QMF_PROTOCAL.QmfBusiControl;

public class UniAttributeTest {

    @Test
    public void decodedValuesComeBackTyped() {
        UniAttribute attr = new UniAttribute();
        attr.setEncodeName("UTF-8");
        attr.put("reconnect", 1);
        attr.put("app_dl_url", "http://127.0.0.1/\u4e2d");
        attr.put("conf_info_rsp", new byte[] {1, 2, 3});
        attr.put("time", 1L << 40);
        attr.put("busiCompCtl", new QmfBusiControl(2));
        attr.put("wns.loginnouin", new WnsCmdLoginNoUinRsp(new byte[] {9}, 7, 8L));

        UniAttribute back = new UniAttribute();
        back.decode(attr.encode());
        assertEquals(6, back.size());
        assertEquals(Integer.valueOf(1), back.get("reconnect"));
        assertEquals("http://127.0.0.1/\u4e2d", back.get("app_dl_url"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get("conf_info_rsp"));
        assertEquals(Long.valueOf(1L << 40), back.get("time"));
        assertEquals(2, ((QmfBusiControl) back.get("busiCompCtl")).compFlag);
        WnsCmdLoginNoUinRsp rsp = (WnsCmdLoginNoUinRsp) back.get("wns.loginnouin");
        assertEquals(7, rsp.uin_id);
        assertArrayEquals(new byte[] {9}, rsp.public_serverkey);

        // an absent Extra decodes to an empty attribute, not an error
        back.decode(null);
        assertTrue(back.isEmpty());
    }
}
