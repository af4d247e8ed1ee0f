/*
 * Authenticates a QQ login code against the server and reports the outcome through an IPC
 * callback. auth first checks the code and the network, then registers a provisional client under
 * the code and asks getUniqueId for the account. The anonymous listener stores the returned B2
 * ticket, completes the response client and registers it under the same code. Results arrive
 * asynchronously, so the return value only says whether the request was sent.
 */
package com.tencent.wns.auth;

import android.os.RemoteException;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.UserId;
import com.tencent.wns.data.protocol.GetUidByBusiIdRequest;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.oauth.ConcreteOAuthClient;

public class QQAuthHelper extends OAuthHelper
{
	public static final String	TAG			= "QQAuthHelper";

	/**
	 * Created eagerly; getInstance hands out this one shared object.
	 */
	private static final AuthHelper instance = new QQAuthHelper();

	public static AuthHelper getInstance()
	{
		return instance;
	}

	public int auth(final RemoteData.AuthArgs authArgs, final IRemoteCallback callback) throws RemoteException
	{
		// A missing or empty code is rejected with result code 522 before any network use. The
		// result is built here directly as an OAuthResult bundle rather than through onFailed.
		if (authArgs == null || authArgs.getCode() == null || authArgs.getCode().length() < 1) {
			RemoteData.OAuthResult oauthResult = new RemoteData.OAuthResult();
			oauthResult.setResultCode(522);
			if (callback != null)
				callback.onRemoteCallback(oauthResult.toBundle());
			return -1;
		}

		if (NetworkDash.isAvailable() == false) {
			RemoteData.OAuthResult oauthResult = new RemoteData.OAuthResult();
			oauthResult.setResultCode(519);
			if (callback != null)
				callback.onRemoteCallback(oauthResult.toBundle());
			return -1;
		}

		final String code = authArgs.getCode();
		// The numeric id paired with the code in UserId comes from TicketDB.toUin rather than
		// generateCodeId.
		final long codeId = TicketDB.toUin(code);
		final int loginType = authArgs.getLoginType();
		//store oauth client
		ConcreteOAuthClient client = new ConcreteOAuthClient();
		client.setOpenId(code);
		client.setLoginType(loginType);
		client.setUserId(new UserId(code, codeId));
		AuthManager.getInstance().addClient(code, client);

		getUniqueId(GetUidByBusiIdRequest.TYPE_OAUTH_QQ, code, codeId, new OnDataSendListener() {

			@Override
			public void onDataSendSuccess(long toUin, int serviceCmd, Object rsp, boolean piggyback)
			{
				try {
					ConcreteOAuthClient rspClient = (ConcreteOAuthClient) rsp;
					// openId is set back to the original code, so the addClient call below uses
					// the same key as the provisional entry.
					rspClient.openId = code;

					WnsLog.v(TAG, "b2ticket=" + (((B2Ticket)rspClient.getExtra("b2ticket")).getB2() != null ? "<hidden>" : "null"));

					TicketDB.saveB2Ticket(toUin, (B2Ticket)rspClient.getExtra("b2ticket"), loginType);

					if (rspClient.isRegister) {
						TicketDB.saveB2Ticket(toUin, (B2Ticket)rspClient.getExtra("b2ticket"), loginType);
					}
					else {
						// For an account that is not newly registered, the uid is the response uin
						// as a string; for example, toUin 12345 gives uid "12345".
						rspClient.setUid(String.valueOf(toUin));
						TicketDB.saveB2Ticket(toUin, (B2Ticket)rspClient.getExtra("b2ticket"), loginType);
					}
					rspClient.setUin(toUin);
					rspClient.setLoginType(loginType);
					AuthManager.getInstance().addClient(rspClient.openId, rspClient);

					// extraBusiCode is parsed from its string form, so a missing value ("null") or
					// a non-numeric value throws and ends in the 601 path.
					onSucc(callback, rspClient.getUin(), serviceCmd, rspClient.getExtra("extraBusiBuff"), Integer.valueOf(String.valueOf(rspClient.getExtra("extraBusiCode"))));
				} catch (Exception e) {
					WnsLog.e(TAG, "auth failed", e);
					// Any exception on the success path, such as a failed cast or a missing
					// b2ticket extra, is reported as code 601 with an empty message.
					onFailed(callback, toUin, 601, "");
				}
			}

			@Override
			public void onDataSendFailed(long toUin, int serviceCmd, String errorInfo)
			{
				onFailed(callback, toUin, serviceCmd, errorInfo);
			}

			@Override
			public void onDataSendProgress(long toUin, boolean lastPiece, byte[] rspData)
			{
			}

		}, loginType, null);
		// A return of 0 only means the lookup was sent; the callback carries the actual outcome.
		return 0;
	}
}
