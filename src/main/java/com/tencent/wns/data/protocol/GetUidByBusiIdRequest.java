/*
 * Exchanges an OAuth code for a user ID through "wns.getuid". getBusiData encodes the OAuth type,
 * code and extra bytes. requestSuccess turns the decoded reply into a ConcreteOAuthClient and
 * hands it to the callback; the client carries the user ID, access and refresh tokens, an optional
 * B2 ticket, profile data and extras. getCryptor chooses the encryption key by login type, reading
 * the A2 or B2 ticket stored locally for the UIN.
 */
package com.tencent.wns.data.protocol;

import android.text.TextUtils;

import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.UserId;
import com.tencent.wns.data.UserInfoObj;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.UserInfo;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetUidByBusiIdReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetUidByBusiIdRsp;
import com.tencent.wns.jce.LANRITIX.WnsCmdLoginRsp;
import com.tencent.wns.oauth.ConcreteOAuthClient;
import com.tencent.wns.oauth.OAuthToken;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;
import com.tencent.wns.util.crypt.WNSCryptor;

public class GetUidByBusiIdRequest extends Request {
    /**
     * These values are sent unchanged as the type field of WnsCmdGetUidByBusiIdReq.
     */
    public static final int TYPE_OAUTH_WECHAT = 0;
    public static final int TYPE_OAUTH_QQ = 1;
    private static final String TAG = "GetUidByBusiIdRequest";
    private int type;
    private String code;
    private byte[] extra;

    /**
     * 根据token获取uid.
     * 
     * @see #TYPE_OAUTH_QQ
     * @see #TYPE_OAUTH_WECHAT
     */
    public GetUidByBusiIdRequest(int type, long uin, int loginType) {
        // Delegates with a null code and null extra, so the request body carries only the type.
        this(type, null, uin, loginType, null);
    }

    /**
     * 根据code获取token.
     * 
     * @see #TYPE_OAUTH_QQ
     * @see #TYPE_OAUTH_WECHAT
     */
    public GetUidByBusiIdRequest(int type, String code, long uin, int loginType,
            byte[] extra) {
        super(uin);
        setCommand("wns.getuid");
        this.type = type;
        this.code = code;
        // The login type stored here later decides which stored ticket getCryptor reads.
        setLoginType(loginType);
        this.extra = extra;
    }

    /* (non-Javadoc)
     * @see com.tencent.wns.data.protocol.Request#requestSuccess(com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream)
     */
    @Override
    void requestSuccess(QmfDownstream downstream_rsp) {

        if (null == downstream_rsp) {
            return;
        }

        if (downstream_rsp.BusiBuff != null
                && downstream_rsp.BusiBuff.length > 0) {
            WnsCmdGetUidByBusiIdRsp rsp = WupTool.decodeWup(
                    WnsCmdGetUidByBusiIdRsp.class, downstream_rsp.BusiBuff);

            if (rsp == null) {
                WnsLog.e(TAG, "WnsCmdGetGidByBusiIdRsp null");
                requestFailed(601, "decode rsp is null");
                return;
            }

            if (mCallback != null) {

                WnsLog.i(TAG, "rsp.gid=" + rsp.uid + ", rsp.openid=" + 
                        rsp.openid + ", rsp.expire_time=" +
                        rsp.expire_time + ", rsp.isRegister=" + rsp.isRegister);

                // The uid string is parsed as a long, falling back to 0 when it is null or empty;
                // a non-numeric string throws NumberFormatException. Both expiry values are
                // multiplied by 1000L, treating them as seconds, so 7200 becomes 7200000. The long
                // multiplier keeps large values from overflowing int. Only isRegister == 1 counts
                // as registered.
                ConcreteOAuthClient authClient = new ConcreteOAuthClient(
                        rsp.openid, new UserId(rsp.uid, (TextUtils.isEmpty(rsp
                                .uid) ? 0L : Long.valueOf(rsp.uid)
                                .longValue())), new OAuthToken(rsp.accesstoken,
                                rsp.accesstoken_expire * 1000L), new OAuthToken(
                                rsp.refreshtoken, rsp.expire_time * 1000L),
                        rsp.isRegister == 1);

                // The ticket is optional, but if present it must carry both B2 and its GT key.
                // Otherwise the whole request fails with 585 and no client is delivered.
                WnsCmdLoginRsp loginRsp = rsp.secret_key;
                if (loginRsp != null) {
                    B2Ticket b2 = new B2Ticket();
                    b2.setB2(loginRsp.getB2());
                    b2.setB2Gt(loginRsp.getGTKEY_B2());
                    b2.setUid(loginRsp.getUID());
                    b2.setUin(getResponseUin());

                    if (b2.getB2() == null || b2.getB2Gt() == null) {
                        requestFailed(585,
                                com.tencent.wns.data.Error.getErrorMessage(585));
                        return;
                    }
                    authClient.addExtra("b2ticket", b2);
                }

                UserInfo userInfo = rsp.stUserInfo;
                if (null != userInfo) {
                    UserInfoObj user = new UserInfoObj();
                    user.setCity(userInfo.city);
                    // Only an isClosed value of 1 marks the profile as closed.
                    user.setClosed(userInfo.isClosed == 1);
                    user.setCountry(userInfo.country);
                    user.setGender(userInfo.sex);
                    user.setLogo(userInfo.logo);
                    user.setNickName(userInfo.nickname);
                    user.setProvince(userInfo.province);
                    authClient.userInfo = user;
                }
                if (rsp.extra!=null){
                	authClient.addExtra("extraBusiBuff", rsp.extra);
                }
                // The downstream BizCode is attached whether or not extra bytes came back.
                authClient.addExtra("extraBusiCode", downstream_rsp.BizCode);
                mCallback.onDataSendSuccess(getResponseUin(), 0, authClient,
                        mHasTlv);
            }
        }
        // Reached for both non-empty and empty bodies, but not after the early returns for decode
        // or ticket failures. Those record their statistic through requestFailed instead.
        statistic(getCommand(), downstream_rsp, "protocol = " + getProtocol());
        // 触发或捎带上报的access接口
        AccessCollector.getInstance().forceDeliver();
        AccessCollector.getInstance().flush();
    }

    /* (non-Javadoc)
     * @see com.tencent.wns.data.protocol.Request#requestFailed(int, java.lang.String)
     */
    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG,
                String.format("[S:%d] ", getSeqNo())
                        + "GetUidByBusiIdRequest failed" + " errCode = "
                        + errCode + ", errMsg=" + errMsg);
        if (mCallback != null) {
            mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
        }
        statistic(getCommand(), errCode, "protocol = " + getProtocol());
    }

    /* (non-Javadoc)
     * @see com.tencent.wns.data.protocol.Request#getBusiData()
     */
    @Override
    byte[] getBusiData() {
        WnsLog.i(TAG, "GetUidByBusiIdRequest getBusiData, type=" + type);
        WnsCmdGetUidByBusiIdReq req = new WnsCmdGetUidByBusiIdReq(type, code,
                extra);
        return WupTool.encodeWup(req);
    }

    /* (non-Javadoc)
     * @see com.tencent.wns.data.protocol.Request#getCryptor()
     */
    @Override
    protected Cryptor getCryptor() {
        // WNS and AUTH_QQ_DIRECT use the A2 ticket's ST key with cryptor mode 3, and the two OAuth
        // types use the B2 GT key with mode 1. A missing ticket breaks out to the final
        // EmptyCryptor, the same result as a ticket without a key, so every fallback sends the
        // request unencrypted.
        switch (getLoginType()) {
        case Const.LoginType.WNS:
        case Const.LoginType.AUTH_QQ_DIRECT:
            // As with b2ticket below, the looked-up ticket is also kept in an inherited field.
            a2ticket = TicketDB.getLocalA2Ticket(getUIN());
            if (a2ticket != null) {
                if (a2ticket.getStKey() != null) {
                    return new WNSCryptor((byte) 3, a2ticket.getStKey());
                } else {
                    return new EmptyCryptor();
                }
            }
            break;
        case Const.LoginType.OAUTH_WECHAT:
        case Const.LoginType.OAUTH_QQ:
            b2ticket = TicketDB.getLocalB2Ticket(getUIN());
            if (b2ticket != null) {
                if (b2ticket.getB2Gt() != null) {
                    return new WNSCryptor((byte) 1, b2ticket.getB2Gt());
                } else {
                    return new EmptyCryptor();
                }
            }
            break;
        default:
            return new EmptyCryptor();
        }
        return new EmptyCryptor();
    }
}
