/*
 * Builds the "wns.login" request that exchanges the user's UID for a B2 ticket. getBusiData
 * encodes the UID into a login request, and getCryptor picks the encryption from the locally
 * stored A2 ticket. requestSuccess decodes the reply into a B2Ticket and hands it to the callback.
 * Success and failure both record a statistic under "wns.internal.login.b2".
 */
package com.tencent.wns.data.protocol;

import com.tencent.base.data.Convert;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.WnsCmdLoginReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdLoginRsp;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;
import com.tencent.wns.util.crypt.WNSCryptor;

public class B2Request extends Request {
	private static final String TAG = "B2Request";

	/**
	 * Read by getBusiData as both raw bytes and an ASCII string, so set it with setUID before the
	 * body is built.
	 */
	byte[] UID = null;

	public B2Request(long uin) {
		super(uin);
		setCommand("wns.login");
		WnsLog.i("B2Request", "B2Request init");
	}

	public byte[] getUID() {
		return UID;
	}

	public void setUID(byte[] uID) {
		UID = uID;
	}

	@Override
	void requestSuccess(QmfDownstream rsp) {

		// A null downstream is ignored and no callback fires. An empty body fails with 539 and an
		// undecodable body fails with 601. Both go through requestFailed, so the callback and the
		// statistic still fire.
		if (rsp != null) {
			if (rsp.BusiBuff != null && rsp.BusiBuff.length > 0) {

				WnsCmdLoginRsp loginRsp = WupTool.decodeWup(
						WnsCmdLoginRsp.class, rsp.BusiBuff);
				if (loginRsp == null) {
					WnsLog.e(TAG, "WnsCmdLoginRsp null");
					requestFailed(601, "decode rsp is null");
					return;
				}

				if (mCallback != null) {
					mCallback.onDataSendSuccess(getResponseUin(), 0,
							new B2Ticket(rsp.Uin, loginRsp.B2,
									loginRsp.GTKEY_B2, loginRsp.UID), mHasTlv);
				}
				statistic("wns.internal.login.b2", rsp, "protocol = "
						+ getProtocol());
				AccessCollector.getInstance().forceDeliver();
				AccessCollector.getInstance().flush();
			} else {
				requestFailed(539,
						com.tencent.wns.data.Error.getErrorMessage(539));
			}
		}
	}

	@Override
	void requestFailed(int errCode, String errMsg) {
		WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ String.format("[S:%d] ", getSeqNo()) + "B2Request failed"
				+ " errCode = " + errCode);
		if (mCallback != null) {
			mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
		}
		statistic("wns.internal.login.b2", errCode, "protocol = "
				+ getProtocol());
	}

	@Override
	byte[] getBusiData() {
		WnsLog.i(TAG, "B2Request getBusiData");
		WnsCmdLoginReq loginReq = new WnsCmdLoginReq(UID, null, 0,
				Convert.bytesToASCIIString(UID));
		return WupTool.encodeWup(loginReq);
	}

	@Override
	protected Cryptor getCryptor() {
		// Besides choosing the cryptor, this stores the looked-up ticket in the inherited a2ticket
		// field.
		a2ticket = TicketDB.getLocalA2Ticket(getUIN());

		// Encrypt with the stored A2 key when there is one, otherwise send unencrypted
		if (a2ticket != null) {
			if (a2ticket.getStKey() != null)
				return new WNSCryptor((byte) 3, a2ticket.getStKey());
			else
				return new EmptyCryptor();
		} else {
			return new EmptyCryptor();
		}
	}
}
