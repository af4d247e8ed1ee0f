/*
 * Authenticates a WeChat OAuth code. It checks the code and the network, registers a provisional
 * client keyed by the code with a numeric id from generateCodeId, and tries to build a secret
 * channel first. getUniqueId with the WeChat type is sent either from the channel's success
 * callback or at once when no channel is being built. The shared listener stores the returned B2
 * ticket, settles uid and uin, registers the server's client and reports the result.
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

public class WeChatOAuthHelper extends OAuthHelper
{
	public static final String	TAG			= "WeChatOAuthHelper";

	private static final AuthHelper instance = new WeChatOAuthHelper();

	public static AuthHelper getInstance()
	{
		return instance;
	}

	public int auth(final RemoteData.AuthArgs authArgs, final IRemoteCallback callback) throws RemoteException
	{
		// Only the code is checked; a missing or empty code fails with code 522.
		if (authArgs == null || authArgs.getCode() == null || authArgs.getCode().length() < 1) {
			onFailed(callback, 0, 522, "");
			return -1;
		}

		if (NetworkDash.isAvailable() == false) {
			onFailed(callback, 0, 519, "");
			return -1;
		}

		final String code = authArgs.getCode();
		final int loginType = authArgs.getLoginType();
		// The code also serves as the openId, and its generateCodeId value is the uin used for
		// both the channel and the lookup.
		final long codeId = generateCodeId(code);
		//store oauth client
		ConcreteOAuthClient client = new ConcreteOAuthClient();
		client.setOpenId(code);
		client.setLoginType(loginType);
		client.setUserId(new UserId(code, codeId));
		AuthManager.getInstance().addClient(code, client);

		OnDataSendListener listener = new OnDataSendListener() {

			@Override
			public void onDataSendSuccess(long toUin, int serviceCmd, Object rsp, boolean piggyback)
			{
				try {
					ConcreteOAuthClient rspClient = (ConcreteOAuthClient) rsp;

					// The log only shows whether a B2 value exists. A missing b2ticket extra
					// throws here and is reported as 601.
					WnsLog.v(TAG, "b2ticket=" + (((B2Ticket)rspClient.getExtra("b2ticket")).getB2() != null ? "<hidden>" : "null"));

					TicketDB.saveB2Ticket(toUin, (B2Ticket)rspClient.getExtra("b2ticket"), loginType);

					if (rspClient.isRegister) {
						// For a new registration, the ticket is saved under the uin carried by the
						// response, and the response's uid is kept.
						TicketDB.saveB2Ticket(rspClient.getUin(), (B2Ticket)rspClient.getExtra("b2ticket"), loginType);
					}
					else {
						// Otherwise the uid is generateCodeId of the response's openId, which this
						// listener does not overwrite with the code.
						rspClient.setUid(String.valueOf(generateCodeId(rspClient.openId)));
						TicketDB.saveB2Ticket(Long.valueOf(rspClient.getUid()), (B2Ticket)rspClient.getExtra("b2ticket"), loginType);
					}

					rspClient.setUin(Long.valueOf(rspClient.getUid()));
					rspClient.setLoginType(loginType);
					// The entry is keyed by the response's openId rather than by the code used for
					// the provisional entry.
					AuthManager.getInstance().addClient(rspClient.openId, rspClient);

					// extraBusiCode must be present and numeric; calling toString on a missing
					// value throws and leads to the 601 path.
					onSucc(callback, rspClient.getUin(), serviceCmd, rspClient.getExtra("extraBusiBuff"), Integer.valueOf(rspClient.getExtra("extraBusiCode").toString()));
				} catch (Exception e) {
					WnsLog.e(TAG, "auth failed", e);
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

		};

		final byte[] buff = authArgs.getBusiBuff();

		boolean connecting = buildSecretChannel(code, codeId, new OnDataSendListener() {

			@Override
			public void onDataSendProgress(long toUin, boolean lastPiece, byte[] rspData)
			{
			}

			@Override
			public void onDataSendSuccess(long toUin, int serviceCmd, Object rsp, boolean piggyback)
			{
				B2Ticket b2Ticket = (B2Ticket) rsp;
				TicketDB.saveB2Ticket(toUin, b2Ticket, true);
				// The lookup runs only after the channel ticket is saved. A channel failure skips
				// the lookup and reports straight to the callback.
				getUniqueId(GetUidByBusiIdRequest.TYPE_OAUTH_WECHAT, code, codeId, listener, loginType, buff);
			}

			@Override
			public void onDataSendFailed(long toUin, int serviceCmd, String errorInfo)
			{
				onFailed(callback, toUin, serviceCmd, errorInfo);
			}

		});

		if (!connecting) {
			// If no channel is in progress, the lookup is sent immediately.
			getUniqueId(GetUidByBusiIdRequest.TYPE_OAUTH_WECHAT, code, codeId, listener, loginType, buff);
		}

		return 0;
	}
}
