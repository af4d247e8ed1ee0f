/*
 * Obtains an anonymous UID with "wns.getanonymousuid" over an ECDH key exchange. getBusiData
 * creates the native ECDH object and public key, and it must run before requestSuccess.
 * requestSuccess reuses that object to derive the shared key from the server public key carried in
 * the downstream Extra field. It then decrypts the body and passes the extra data, the anonymous
 * ID and a B2Ticket to the callback.
 */
package com.tencent.wns.data.protocol;

import LANRITIX.WnsCmdGetAnonyUidExtraRsp;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetAnonymousUidBusiReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetAnonymousUidBusiRsp;
import com.tencent.wns.jce.LANRITIX.WnsCmdLoginRsp;
import com.tencent.wns.openssl.OpenSSLNative;
import com.tencent.wns.util.WupTool;

import oicq.wlogin_sdk.tools.cryptor;

public class GetUidAnonyRequest extends Request {
	private byte[] extra;
	/**
	 * Set in getBusiData when no public key could be generated. It tells requestSuccess whether
	 * the reply body needs decrypting.
	 */
	private boolean ecdhFail;
	private OpenSSLNative ecdh;

	public GetUidAnonyRequest(long uin, byte[] extra) {
		super(uin);
		this.extra = extra;
		setCommand("wns.getanonymousuid");
	}

	@Override
	void requestSuccess(QmfDownstream rsp) {
		if (rsp != null) {
			if (rsp.BusiBuff != null && rsp.BusiBuff.length > 0) {
				UniAttribute ua = new UniAttribute();
				ua.setEncodeName("utf-8");
				// Extra is decoded as a UTF-8 attribute map keyed by service command, and the
				// entry for this command holds the server public key.
				ua.decode(rsp.Extra);

				WnsCmdGetAnonyUidExtraRsp svrKeyRsp = (WnsCmdGetAnonyUidExtraRsp) ua
						.get(rsp.ServiceCmd);
				byte[] serverKey = null;
				if (svrKeyRsp != null)
					serverKey = svrKeyRsp.public_serverkey;

				byte[] sharekey = null;
				if (serverKey == null) {
				} else {

					// Derive the ECDH shared key from the server's public key
					sharekey = ecdh.generatePriKeyPro(serverKey,
							String.valueOf(getUIN()));
				}
				// Fails with 601 only when the exchange was expected to work but yielded no shared
				// key. When ecdhFail is set, the body is decoded as it arrived.
				if (!ecdhFail && sharekey == null) {
					requestFailed(601,
							"no pub key return from svr "
									+ " or ecdh failed");

				} else {
					// The body is only encrypted with the shared key when the key exchange succeeded
					byte[] body = rsp.BusiBuff;
					if (!ecdhFail)
						body = cryptor.decrypt(rsp.BusiBuff, 0,
								rsp.BusiBuff.length, sharekey);

					if (body != null) {
						WnsCmdGetAnonymousUidBusiRsp getAnonymousRsp = WupTool
								.decodeWup(WnsCmdGetAnonymousUidBusiRsp.class,
										body);

						if (getAnonymousRsp != null) {
							// A decoded reply without secret_key fails with 526 instead of
							// producing a ticket.
							WnsCmdLoginRsp loginRsp = getAnonymousRsp.secret_key;
							if (loginRsp != null) {
								if (mCallback != null) {
									mCallback.onDataSendSuccess(
											getResponseUin(),
											0,
											new Object[] {
													getAnonymousRsp.extra,
													getAnonymousRsp.anonymousId,
													new B2Ticket(rsp.Uin,
															loginRsp.B2,
															loginRsp.GTKEY_B2,
															loginRsp.UID) },
											mHasTlv);
								}
							} else {
								requestFailed(526,
										"\u670d\u52a1\u5668\u56de\u5e94\u9519\u8bef");
							}

						} else
							requestFailed(601,
									"decode rsp is null");
					} else
						requestFailed(601,
								"ecdh decrypt failed");
				}
			}
			// Recorded for any non-null downstream, including the failures reported above.
			statistic(getCommand(), rsp, "protocol = " + getProtocol());
		}
	}

	@Override
	byte[] getBusiData() {
		// Generate the ECDH public key; method 1 tells the server the key exchange failed
		ecdh = new OpenSSLNative();
		byte[] publicKey = ecdh.generatePubKeyPro(String
				.valueOf(this.getUIN()));

		ecdhFail = (publicKey == null || publicKey.length <= 0) ? true
				: false;

		WnsCmdGetAnonymousUidBusiReq getAnonymousReq = new WnsCmdGetAnonymousUidBusiReq(
				publicKey, extra, ecdhFail ? (byte) 1 : (byte) 0);

		return WupTool.encodeWup(getAnonymousReq);
	}

}
