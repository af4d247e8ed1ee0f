package com.tencent.wns.data.protocol;

import com.tencent.wns.account.TicketDB;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.QMF_PROTOCAL.RetryInfo;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;
import com.tencent.wns.util.crypt.WNSCryptor;

/**
 * Business data sent as is under the app's command. The whole reply (WnsCode, BizCode, BusiBuff,
 * Extra) goes to the listener; a TLV reply's chunks follow through onDataSendProgress.
 */
public class TransferRequest extends Request {

	private final byte[] busiData;
	private final int encType;

	/**
	 * @param encType   3 = A2 ST key, 2 = plain, any other = the account's B2 (or plain without one)
	 * @param tokenType kind of token to send; 0xc0 sends the refresh token instead of the access
	 *                  token (the resend after 606)
	 */
	public TransferRequest(long uin, byte[] data, String cmd, boolean isTlvAllowed, boolean needCompress,
			int encType, int timeOut, RetryInfo retryInfo, byte priority, int tokenType,
			OnDataSendListener callback) {
		super(uin);
		setCommand(cmd);
		setNeedCompress(needCompress);
		setReqeustTimeOut(timeOut);
		setPriority(priority);
		setCallback(callback);
		this.busiData = data;
		this.encType = encType;
		this.tlvAllowed = isTlvAllowed;
		this.retryInfo = retryInfo;
		this.tokenType = tokenType;
	}

	@Override
	void requestSuccess(QmfDownstream rsp) {
		if (mCallback != null) {
			// A null reply is reported with WnsCode 0 and the reply itself passed as null.
			mCallback.onDataSendSuccess(getResponseUin(), rsp == null ? 0 : rsp.WnsCode, rsp, mHasTlv);
		}
	}

	@Override
	byte[] getBusiData() {
		return busiData;
	}

	@Override
	protected Cryptor getCryptor() {
		// Reading the ticket here also stores it in a2ticket. Without an ST key the body goes
		// plain rather than failing.
		if (encType == 3) {
			a2ticket = TicketDB.getLocalA2Ticket(getUIN());
			if (a2ticket != null && a2ticket.getStKey() != null) {
				return new WNSCryptor((byte) 3, a2ticket.getStKey());
			}
			return new EmptyCryptor();
		}
		if (encType == 2) {
			return new EmptyCryptor();
		}
		// Any encType other than 2 and 3 takes the base cryptor.
		return super.getCryptor();
	}
}
