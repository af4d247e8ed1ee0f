/*
 * Authenticates a QQ login in which the openId is itself the numeric uin and the token is kept as
 * a refresh token with a fixed lifetime. After the argument and network checks it registers a
 * provisional client. It then either builds a secret channel first or goes straight to getB2, and
 * the B2 ticket it receives is saved before success is reported. No unique-id lookup is made on
 * this path.
 */
package com.tencent.wns.auth;

import android.os.RemoteException;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.UserId;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.oauth.ConcreteOAuthClient;
import com.tencent.wns.oauth.OAuthToken;

public class TinyQQAuthHelper extends OAuthHelper
{
	public static final String	TAG			= "TinyQQAuthHelper";

	private static final AuthHelper instance = new TinyQQAuthHelper();

	//fixed refresh token lifetime of 30 days
	long REFRESH_TOKEN_TTL = 2592000000L;

	public static AuthHelper getInstance()
	{
		return instance;
	}

	public int auth(final RemoteData.AuthArgs authArgs, final IRemoteCallback callback) throws RemoteException
	{
		// Both token and openId must be non-empty; otherwise the call fails with code 522 and uin
		// 0.
		if (authArgs == null || authArgs.getToken() == null || authArgs.getToken().length() < 1 ||
				authArgs.getOpenId() == null || authArgs.getOpenId().length() < 1) {
			onFailed(callback, 0, 522, "");
			return -1;
		}

		if (NetworkDash.isAvailable() == false) {
			onFailed(callback, 0, 519, "");
			return -1;
		}

		final String openId = authArgs.getOpenId();
		final int loginType = authArgs.getLoginType();
		//store oauth client
		ConcreteOAuthClient client = new ConcreteOAuthClient();
		client.setOpenId(openId);
		client.setLoginType(loginType);
		// openId must be a decimal number. A value like "abc" makes Long.valueOf throw
		// NumberFormatException out of auth after the network check, and no callback is made.
		final long uin = Long.valueOf(openId);
		client.setUserId(new UserId(openId, uin));
		final String token = authArgs.getToken();
		// No expiry is read from authArgs; the token always gets REFRESH_TOKEN_TTL.
		client.setRefToken(new OAuthToken(token, REFRESH_TOKEN_TTL));
		AuthManager.getInstance().addClient(openId, client);

		OnDataSendListener listener = new OnDataSendListener() {

			@Override
			public void onDataSendSuccess(long toUin, int serviceCmd, Object rsp, boolean piggyback)
			{
				try {
					// rsp is cast directly to B2Ticket, so a response of any other type ends in
					// the 601 path.
					TicketDB.saveB2Ticket(toUin, (B2Ticket)rsp, loginType);

					// Success is reported with the response's toUin and no business buffer.
					onSucc(callback, toUin, serviceCmd, null, serviceCmd);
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

		boolean connecting = buildSecretChannel(openId, uin, new OnDataSendListener() {

			@Override
			public void onDataSendProgress(long toUin, boolean lastPiece, byte[] rspData)
			{
			}

			@Override
			public void onDataSendSuccess(long toUin, int serviceCmd, Object rsp, boolean piggyback)
			{
				B2Ticket b2Ticket = (B2Ticket) rsp;
				TicketDB.saveB2Ticket(toUin, b2Ticket, true);
				// The channel ticket is saved first, and then the B2 request is sent for the same
				// uin.
				getB2(uin, listener);
			}

			@Override
			public void onDataSendFailed(long toUin, int serviceCmd, String errorInfo)
			{
				onFailed(callback, toUin, serviceCmd, errorInfo);
			}

		});

		if (!connecting) {
			// If no channel is being built, getB2 is called directly.
			getB2(uin, listener);
		}

		return 0;
	}
}
