/*
 * Builds the push-registration request for an account and reports its outcome through the request
 * callback. The constructor picks the command from the uin and loads the device UID from TicketDB.
 * getBusiData packs that UID, the on/off switch, push flag, scene and both vendor push ids into a
 * WnsCmdPushRegisterReq. requestSuccess decodes the reply and hands its UID to onDataSendSuccess,
 * while decode errors and transport failures both end in onDataSendFailed.
 */
package com.tencent.wns.data.protocol;

import com.tencent.base.data.Convert;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.WnsCmdPushRegisterReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdPushRegisterRsp;
import com.tencent.wns.util.WupTool;

public class PushRegisterRequest extends Request {

    private static final String TAG = "PushRegisterRequest";

    public boolean onoff = true;
    public int pushFlag = 1;

    byte[] UID = null;
    private short scene = 0;
    public String xiaomiId;
    public String huaweiId;

    public PushRegisterRequest(long uin, boolean ONorOFF, int pFlag, byte[] uid, short scene, String xiaomiId, String huaweiId) {
        super(uin);
        // The anonymous uin registers under wns.anony.register; every other uin uses
        // wns.push.register.
        setCommand(uin == Const.Login.AnonymousUin ? "wns.anony.register" : "wns.push.register");
        // UID is looked up in TicketDB by uin.
        UID = TicketDB.getDeviceUID(uin);
        onoff = ONorOFF;
        this.pushFlag = pFlag;
        this.scene = scene;
        this.xiaomiId = xiaomiId;
        this.huaweiId = huaweiId;
    }

    @Override
    void requestSuccess(QmfDownstream rsp) {

        if (rsp != null) {
            // A missing or empty body fires neither callback, so the caller gets no result for
            // that response.
            if (rsp.BusiBuff != null && rsp.BusiBuff.length > 0) {
                WnsCmdPushRegisterRsp data = WupTool.decodeWup(WnsCmdPushRegisterRsp.class, rsp.BusiBuff);
                if (data == null) {
                    WnsLog.e(TAG, "WnsCmdPushRegisterRsp null");
                    // A body that fails to decode is reported as error 601 through the same
                    // failure path used for transport errors.
                    requestFailed(601, "decode rsp is null");
                } else {
                    if (mCallback != null) {
                        // This branch reports code 0 and a false TLV flag, passing the UID
                        // returned by the server.
                        mCallback.onDataSendSuccess(getResponseUin(), 0, data.UID, false);
                    }
                }
            }
        }
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG,
                String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo())
                        + "PUSH-REGISTER Request Failed errCode = " + errCode);
        if (mCallback != null) {
            mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] getBusiData() {
        WnsLog.i(TAG,
                String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo())
                        + "PUSH-REGISTER buildBusiData,anonyId=" + anonymousId + ",xiaomiId=" + xiaomiId + ",huaweiId=" + huaweiId);

        // The UID goes in twice, as raw bytes and as its ASCII string; scene is read here, so
        // setScene after construction still changes what is sent.
        WnsCmdPushRegisterReq req = new WnsCmdPushRegisterReq(UID, null, onoff, false, (short) 0, (short) 0,
                Convert.bytesToASCIIString(UID), pushFlag, "", scene, "", xiaomiId, huaweiId);

        byte[] buff = WupTool.encodeWup(req);
        // never send an empty body
        if (buff.length == 0)
            buff = new byte[] { 0x20 };

        return buff;
    }

    public short getScene() {
        return scene;
    }

    public void setScene(short scene) {
        this.scene = scene;
    }
}
