/*
 * Shared steps for OAuth login helpers. buildSecretChannel, getUniqueId and getB2 each build one
 * request, set its timeout from the RequestTimeout setting (default 60,000 ms), attach the
 * caller's listener and hand it to SessionManager, so results arrive later through that listener.
 * onSucc turns a finished login into an OAuthResult taken from the account AuthManager stores for
 * the uin, while onFailed reports an error code and may upload a fail log.
 */
package com.tencent.wns.auth;

import android.os.RemoteException;

import com.tencent.wns.account.TicketDB;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.UserInfoObj;
import com.tencent.wns.data.protocol.GetUidByBusiIdRequest;
import com.tencent.wns.data.protocol.NoUinRequest;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.data.protocol.oAuthGetB2Request;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.openssl.OpenSSLNative;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.session.SessionManager;

public abstract class OAuthHelper extends AuthHelper {

	protected boolean buildSecretChannel(
			String openid, long uin, OnDataSendListener
			callback) {
		WnsLog.i(TAG, "buildSecretChannel with id=" + openid);
		// Without the native library nothing is sent and false is returned; true only means the
		// request was handed over, since the executeRequest result is ignored.
		if (OpenSSLNative.isLoaded()) {
			int timeout = (int) ConfigManager.getInstance().getSetting()
					.getLong("RequestTimeout", 60 * 1000);
			NoUinRequest req = new NoUinRequest(openid, uin);
			req.setReqeustTimeOut(timeout);
			req.setCallback(callback);
			SessionManager.Instance().executeRequest(req);
			return true;
		}
		return false;
	}
	
	protected void getUniqueId(int type, String acc, long uin, OnDataSendListener
			callback, int loginType, byte[] busiBuff) {
		GetUidByBusiIdRequest req = new GetUidByBusiIdRequest(type,
				acc, uin, loginType, busiBuff);
		req.setReqeustTimeOut((int) ConfigManager.getInstance().getSetting()
				.getLong("RequestTimeout", 60 * 1000));
		req.setCallback(callback);
		SessionManager.Instance().executeRequest(req);
	}

	protected void getB2(long uin, OnDataSendListener callback) {
		oAuthGetB2Request req = new oAuthGetB2Request(uin);
		req.setReqeustTimeOut((int) ConfigManager.getInstance().getSetting()
				.getLong("RequestTimeout", 60*1000));
		req.setCallback(callback);
		SessionManager.Instance().executeRequest(req);
	}
	
	//返回用户信息给应用层
	protected void onSucc(IRemoteCallback callback, long uin, int errCode,
			Object obj, int bizCode) {
		try {
			if (callback != null) {
				// The account is looked up by the uin's string form; with no matching client the
				// caller gets 581 and a fixed message instead of account data.
				AccountInfo info = AuthManager.getInstance().getAccountInfo(
						String.valueOf(uin));
				RemoteData.OAuthResult result = new RemoteData.OAuthResult();
				if (info != null) {
					result.setBizResultCode(bizCode);
					result.setAccountInfo(info);
					result.setResultCode(errCode);
					// The A2 ticket is read by the account's uid.
					result.setTicket(TicketDB.getLocalA2Ticket(info.getUid()));
					WnsLog.i(TAG, "auth result:" + info.toString());
					UserInfoObj userInfo = AuthManager.getInstance()
							.getUserInfo(String.valueOf(uin));
					result.setExtraObj(userInfo);
					// A non-null obj must be a byte array, since it is cast directly.
					result.setBizBuffer(obj == null ? null : (byte[]) obj);
					//最近一次登陆成功的帐户 getNameAccount, AuthManager设置的
					WnsBinder.Instance.addAuthRecord(info.getNameAccount(),
							info.getLocalLoginType());
					WnsLog.i(TAG, "auth result userInfo:"
							+ (userInfo != null ? userInfo.toString() : null)
							+"," +
							"bizCode="+bizCode);
				} else {
					result.setResultCode(581);
					result.setErrorMessage("wtf");
				}
				callback.onRemoteCallback(result.toBundle());
			}
		} catch (RemoteException e) {
			WnsLog.w(TAG, "", e);
		}
	}
	
	protected void onFailed(IRemoteCallback callback, long uin, int errCode, String errMsg) {
		// With a null callback nothing happens, including the fail-log upload.
		if (callback != null) {
			try {
				WnsLog.w(TAG, "auth failed, errCode=" + errCode + ", errMsg=" + errMsg);
				RemoteData.OAuthResult result = new RemoteData.OAuthResult();
				result.setResultCode(errCode);
				// The message comes from the error code; errMsg appears only in the log line.
				result.setErrorMessage(com.tencent.wns.data.Error.getLoginMessage(errCode));
				callback.onRemoteCallback(result.toBundle());
				
				// Runs only after the callback returns normally; a RemoteException skips the
				// upload.
				uploadFailLog(uin);
			} catch (RemoteException e) {
				WnsLog.w(TAG, "", e);
			}
		}
	}
}
