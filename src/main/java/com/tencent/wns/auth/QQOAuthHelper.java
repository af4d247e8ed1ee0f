/*
 * Authenticates with a QQ OAuth access token. It first checks the token and its expiry, then
 * registers a provisional client that carries the token as its refresh token, and tries to build a
 * secret channel for the derived uin. If a channel is being built, its success callback saves the
 * channel ticket and only then calls getUniqueId; otherwise getUniqueId is called at once. The
 * shared listener merges the server's client with the local openId and token, saves the B2 ticket,
 * settles the uin and reports through the callback.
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
import com.tencent.wns.oauth.OAuthToken;

public class QQOAuthHelper extends OAuthHelper
{
	public static final String	TAG			= "QQOAuthHelper";

	private static final AuthHelper instance = new QQOAuthHelper();

	public static AuthHelper getInstance()
	{
		return instance;
	}

	public int auth(final RemoteData.AuthArgs authArgs, final IRemoteCallback callback) throws RemoteException
	{
		if (authArgs == null || authArgs.getToken() == null || authArgs.getToken().length() < 1 ||
				authArgs.getExpireTime() <= 0) {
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
		// The uin is derived from openId by generateCodeId. The non-register branch repeats this
		// derivation, so the stored uid matches the id used for the channel.
		long uin = generateCodeId(openId);
		client.setUserId(new UserId(openId, uin));
		String token = authArgs.getToken();
		// The expire time is multiplied by 1000; for example, 7200 becomes 7200000.
		long ttl = authArgs.getExpireTime() * 1000;
		client.setRefToken(new OAuthToken(token, ttl));
		AuthManager.getInstance().addClient(openId, client);

		// Declared before the channel is built because both the channel success path and the
		// direct path below pass it to getUniqueId.
		OnDataSendListener listener = new OnDataSendListener() {

			@Override
			public void onDataSendSuccess(long toUin, int serviceCmd, Object rsp, boolean piggyback)
			{
				try {
					ConcreteOAuthClient rspClient = (ConcreteOAuthClient) rsp;
					rspClient.openId = client.openId;
					// openId and the refresh token are copied from the provisional client onto the
					// response client, so the entry registered below keeps the token.
					rspClient.refToken = client.getRefToken();

					WnsLog.v(TAG, "b2ticket=" + (((B2Ticket)rspClient.getExtra("b2ticket")).getB2() != null ? "<hidden>" : "null"));

					TicketDB.saveB2Ticket(toUin, (B2Ticket)rspClient.getExtra("b2ticket"), loginType);

					if (rspClient.isRegister) {
						// A newly registered account keeps the uid from the response, and its
						// ticket is saved under the response's uin.
						TicketDB.saveB2Ticket(rspClient.getUin(), (B2Ticket)rspClient.getExtra("b2ticket"), loginType);
					}
					else {
						// Otherwise the uid is the generateCodeId value written as a decimal
						// string.
						rspClient.setUid(String.valueOf(generateCodeId(rspClient.openId)));
						TicketDB.saveB2Ticket(Long.valueOf(rspClient.getUid()), (B2Ticket)rspClient.getExtra("b2ticket"), loginType);
					}

					// The uin is rebuilt from the uid string, so a non-numeric uid throws and
					// falls into the 601 path.
					rspClient.setUin(Long.valueOf(rspClient.getUid()));
					rspClient.setLoginType(loginType);
					AuthManager.getInstance().addClient(rspClient.openId, rspClient);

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

		// When this returns true, the lookup waits for the channel to succeed. If the channel
		// fails, the error goes straight to the callback and no lookup is sent.
		boolean connecting = buildSecretChannel(openId, uin, new OnDataSendListener() {

			@Override
			public void onDataSendProgress(long toUin, boolean lastPiece, byte[] rspData)
			{
			}

			@Override
			public void onDataSendSuccess(long toUin, int serviceCmd, Object rsp, boolean piggyback)
			{
				B2Ticket b2Ticket = (B2Ticket) rsp;
				// The channel ticket is saved with the boolean overload before the lookup request
				// is sent.
				TicketDB.saveB2Ticket(toUin, b2Ticket, true);
				getUniqueId(GetUidByBusiIdRequest.TYPE_OAUTH_QQ, openId, uin, listener, loginType, buff);
			}

			@Override
			public void onDataSendFailed(long toUin, int serviceCmd, String errorInfo)
			{
				onFailed(callback, toUin, serviceCmd, errorInfo);
			}

		});

		// If no channel is being built, the lookup is sent immediately with the same arguments.
		if (!connecting) {
			getUniqueId(GetUidByBusiIdRequest.TYPE_OAUTH_QQ, openId, uin, listener, loginType, buff);
		}

		return 0;
	}
}
