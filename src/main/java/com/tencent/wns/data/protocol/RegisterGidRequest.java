/*
 * Registers a gid for an account through the wns.registergid command and returns the gid from the
 * reply through the request callback. Both constructors set the login type, which getCryptor later
 * uses to choose the stored ticket key that encrypts the request. requestSuccess decodes a
 * WnsCmdRegisterGidRsp, records a statistic, then calls forceDeliver and flush on AccessCollector.
 * requestFailed notifies the callback and records the error code.
 */
package com.tencent.wns.data.protocol;

import LANRITIX.WnsCmdRegisterGidReq;
import LANRITIX.WnsCmdRegisterGidRsp;

import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;
import com.tencent.wns.util.crypt.WNSCryptor;

public class RegisterGidRequest extends Request {

    private static final String TAG = "RegisterGidRequest";
    private String code;

    public RegisterGidRequest(long uin, int type) {
        super(uin);
        setCommand("wns.registergid");
        setLoginType(type);
    }

    /**
     * This form also stores a code and sets the open id on the request.
     */
    public RegisterGidRequest(String code, long uin, int type, String openId) {
        super(uin);
        setCommand("wns.registergid");
        this.code = code;
        setOpenId(openId);
        setLoginType(type);
    }

    @Override
    void requestSuccess(QmfDownstream rsp) {
        if (rsp != null) {
            if (rsp.BusiBuff != null && rsp.BusiBuff.length > 0) {
                WnsLog.i(TAG, String.format("[S:%d] ", getSeqNo()) + "RegisterGidRequest success");
                WnsCmdRegisterGidRsp data = WupTool.decodeWup(WnsCmdRegisterGidRsp.class, rsp.BusiBuff);
                // The gid goes to onDataSendSuccess with code 0 and the mHasTlv flag as set on
                // this request.
                if (data != null) {
                    if (mCallback != null) {
                        mCallback.onDataSendSuccess(getResponseUin(), 0, data.gid, mHasTlv);
                    }
                } else {
                    WnsLog.e(TAG, "WnsCmdGetGidByBusiIdRsp null");
                    requestFailed(601, "decode rsp is null");
                    // Returning here skips the success statistic and the collector calls;
                    // requestFailed has already recorded the error statistic instead.
                    return;
                }
            }
            // Reached also when the body is empty: no callback fires then, but the statistic and
            // collector calls still run.
            statistic(getCommand(), rsp, "protocol = " + getProtocol());

            AccessCollector.getInstance().forceDeliver();
            AccessCollector.getInstance().flush();
        }
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[S:%d] ", getSeqNo()) + "RegisterGidRequest failed errCode = " + errCode);
        if (mCallback != null) {
            mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
        }
        statistic(getCommand(), errCode, "protocol = " + getProtocol());
    }

    @Override
    byte[] getBusiData() {
        // The body is a default-constructed WnsCmdRegisterGidReq; none of this request's fields
        // are copied into it.
        WnsCmdRegisterGidReq req = new WnsCmdRegisterGidReq();
        return WupTool.encodeWup(req);
    }

    @Override
    protected Cryptor getCryptor() {
        // Each branch falls back to EmptyCryptor when the ticket or its key is missing, and any
        // unlisted login type also gets EmptyCryptor.
        switch (getLoginType()) {
            case Const.LoginType.WNS:
            case Const.LoginType.AUTH_QQ_DIRECT:
                // A2 ticket based logins encrypt with the ST key
                a2ticket = TicketDB.getLocalA2Ticket(this.getUIN());
                if (a2ticket == null) {
                    return new EmptyCryptor();
                }
                else {
                    return a2ticket.getStKey() != null ? new WNSCryptor((byte) 3, a2ticket.getStKey()) : new EmptyCryptor();
                }
            case Const.LoginType.OAUTH_WECHAT:
            case Const.LoginType.ANONYMOUS:
            case Const.LoginType.OAUTH_QQ:
                // B2 ticket based logins encrypt with the B2 GT
                b2ticket = TicketDB.getLocalB2Ticket(this.getUIN());
                if (b2ticket == null) {
                    return new EmptyCryptor();
                } else {
                    return b2ticket.getB2Gt() != null ? new WNSCryptor((byte) 1, b2ticket.getB2Gt()) : new EmptyCryptor();
                }
            default:
                return new EmptyCryptor();
        }
    }
}
