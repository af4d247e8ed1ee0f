/*
 * Performs the wns.loginnouin login, which obtains a uin and a B2 ticket through key agreement.
 * getBusiData must run before requestSuccess: it creates the OpenSSLNative instance and a public
 * key for the id, and sends both in a WnsCmdLoginNoUinReq without request-layer encryption. The
 * reply's extra attributes give the assigned uin and the server public key, and the shared key
 * derived from them decrypts the body. The decrypted body decodes to a WnsCmdLoginRsp whose ticket
 * data goes to the callback. Each non-null reply ends with a statistic and a forced
 * AccessCollector delivery and flush.
 */
package com.tencent.wns.data.protocol;

import LANRITIX.WnsCmdLoginNoUinReq;
import LANRITIX.WnsCmdLoginNoUinRsp;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.WnsCmdLoginRsp;
import com.tencent.wns.openssl.OpenSSLNative;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;

import oicq.wlogin_sdk.tools.cryptor;

/**
 * 无登录态
 */
public class NoUinRequest extends Request {

    private static final String TAG = "NoUinRequest";
    /**
     * Created in getBusiData and used again in requestSuccess, so a reply handled before the body
     * was built finds it null.
     */
    OpenSSLNative ecdh;
    private byte[] mKey;
    /**
     * The same id is passed to both key-generation calls and is sent in the request.
     */
    private String mId;

    public NoUinRequest(String id, long uin) {
        super(uin);
        setCommand("wns.loginnouin");
        setId(id);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    @Override
    void requestSuccess(QmfDownstream wnsResponse) {
        if (wnsResponse != null) {
            long uin = 0;
            byte[] server_pub_key = null;

            try {
                UniAttribute attr = new UniAttribute();
                // Any decode error or missing attribute is caught here and leaves the uin at 0 and
                // the server key null.
                attr.decode(wnsResponse.Extra);

                WnsCmdLoginNoUinRsp wnsExtra = (WnsCmdLoginNoUinRsp) attr.get("wns.loginnouin");
                uin = wnsExtra.uin_id_ex;
                server_pub_key = wnsExtra.public_serverkey;

            } catch (Exception e) {
                WnsLog.e(TAG, "Extra Decode Failed", e);
            }

            // Stored even when decoding failed, in which case the request's uin becomes 0.
            setUIN(uin);
            setResponseUin(uin);

            // 登录回包包体
            byte[] loginData = wnsResponse.BusiBuff;

            // Without a server key the failure is reported here only; the body is not decoded.
            if (server_pub_key == null) {
                if (mCallback != null) {
                    mCallback.onDataSendFailed(uin, 526, "服务器的公钥获取失败");
                }
            } else if (loginData != null) {
                try {
                    // A null shared key or a thrown exception leaves loginData null, which leads
                    // to the read-failure report below.
                    byte[] shared_k = ecdh.generatePriKeyPro(server_pub_key, mId);
                    if (shared_k != null) {
                        loginData = cryptor.decrypt(loginData, 0, loginData.length, shared_k);
                    } else {
                        loginData = null;
                    }
                } catch (Exception e) {
                    WnsLog.e(TAG, "Key Agree Failed", e);
                    loginData = null;
                }
            }

            // Three failures are reported, all with code 526 and each with its own message: no
            // server key, a body that could not be decrypted or was empty, and a body that does
            // not decode into a login response.
            if (server_pub_key != null && loginData != null && loginData.length > 0) {
                WnsLog.i(TAG, String.format("[S:%d] ", getSeqNo()) + "UinRequest success");
                WnsCmdLoginRsp loginRsp = WupTool.decodeWup(WnsCmdLoginRsp.class, loginData);
                if (loginRsp != null) {
                    if (mCallback != null) {
                        // The callback receives the B2 ticket together with the request's mHasTlv
                        // flag.
                        mCallback.onDataSendSuccess(uin, 0, new B2Ticket(uin, loginRsp.B2, loginRsp.GTKEY_B2, loginRsp.UID), mHasTlv);
                    }
                } else {
                    WnsLog.e(TAG, "WnsCmdLoginRsp null");
                    if (mCallback != null) {
                        mCallback.onDataSendFailed(uin, 526, "服务器回应错误");
                    }
                }
            } else if (server_pub_key != null) {
                if (mCallback != null) {
                    mCallback.onDataSendFailed(uin, 526, "服务器回应读取失败");
                }
            }

            statistic("wns.internal.login.b2", wnsResponse, "protocol = " + getProtocol());

            AccessCollector.getInstance().forceDeliver();
            AccessCollector.getInstance().flush();
        }
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[S:%d] ", getSeqNo()) + "NoUinRequest failed errCode = " + errCode);

        if (mCallback != null) {
            // The failure is reported with uin 0, because no uin has been assigned yet.
            mCallback.onDataSendFailed(0, errCode, errMsg);
        }
        statistic("wns.internal.login.b2", errCode, "protocol = " + getProtocol());
    }

    @Override
    byte[] getBusiData() {
        WnsLog.i(TAG, "NoUinRequest getBusiData");

        try {
            ecdh = new OpenSSLNative();
            mKey = ecdh.generatePubKeyPro(mId);
        } catch (Throwable e) {
            // Catching Throwable covers errors as well as exceptions. A null body is returned and
            // nothing is encoded.
            WnsLog.i(TAG, "NoUinRequest getBusiData Faild", e);
            return null;
        }

        WnsCmdLoginNoUinReq noUinRequest = new WnsCmdLoginNoUinReq(mKey, mId);
        return WupTool.encodeWup(noUinRequest);
    }

    @Override
    protected Cryptor getCryptor() {
        return new EmptyCryptor();
    }
}
