/*
 * Runs the anonymous login: when a stored anonymous id and a local ticket both exist it reuses
 * them, otherwise it sends a request for a new id and stores what comes back. On either path it
 * makes sure a biz servant exists for the anonymous uin, gives it the id, protects the servants,
 * reports success through the remote callback and then registers push. The id saved under anony_id
 * and the B2 ticket in TicketDB carry state from one run to the next. onSucc and onFail turn each
 * outcome into an AuthResult bundle for the caller.
 */
package com.tencent.wns.auth;

import android.os.RemoteException;
import android.text.TextUtils;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.Option;
import com.tencent.wns.data.UserId;
import com.tencent.wns.data.protocol.GetUidAnonyRequest;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.service.AnonymousBizServant;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.session.SessionManager;

public class AnonyAuthHelper extends AuthHelper {
	private static final AuthHelper instance = new AnonyAuthHelper();
	private static final String KEY_ANONYID = "anony_id";
	
	public static AuthHelper getInstance(){
		return instance;
	}
	
	@Override
	public int auth(RemoteData.AuthArgs arg, final IRemoteCallback callback) throws RemoteException {
		// A null argument is reported with code 522 and an empty message, and no request is sent.
		if (arg == null){
			onFail(0, 522, "", callback);
			return -1;
		}
	
		// 判断是否已经有了B2 , 如果有则不用再尝试登录
		String anonyId = Option.getString(KEY_ANONYID, "");
		// The fast path needs both a stored id and a local ticket whose getB2 and getB2Gt are
		// non-null; anything less falls through to the network request.
		if (!TextUtils.isEmpty(anonyId)) {
			B2Ticket b2 = TicketDB.getLocalB2Ticket(Const.Login.AnonymousUin);
			if (b2 != null && b2.getB2() != null && b2.getB2Gt() != null) {
				// 已经有一个匿名业务servant, 说明已经注册过了， 直接push回调通知权限成功即可。
				AnonymousBizServant bizServant = (AnonymousBizServant) WnsBinder.Instance
						.bizServantFor(Const.Login.AnonymousUin);
				// loginAnonymousFromService is expected to create the servant; its RemoteException
				// is swallowed, so the lookup below is the only check.
				if (bizServant == null) {
					try {
						WnsBinder.Instance.loginAnonymousFromService(true);
					} catch (RemoteException e) {
					}
				}

				// The servant is looked up again because the call above may have created it; if it
				// is still null, control falls through to the network path instead of failing.
				bizServant = (AnonymousBizServant) WnsBinder.Instance.bizServantFor(Const.Login.AnonymousUin);
				if (bizServant != null) {
					bizServant.setAnonymousId(anonyId);
					WnsBinder.Instance.protectBizServants();
					// This path always reports code 0 with no biz buffer, and the callback is sent
					// before push registration is requested.
					onSucc(Const.Login.AnonymousUin, 0, null, callback);
					bizServant.registerPush(true, (short) 1);
					return 0;
				}
			}
		}
	
		// The network is checked only after the cached path, so a stored login succeeds offline;
		// no network gives code 519.
		if (!NetworkDash.isAvailable()){
			onFail(0, 519, "", callback);
			return -1;
		}
		GetUidAnonyRequest req = new GetUidAnonyRequest(Const.Login.AnonymousUin, arg.getBusiBuff());
		req.setCallback(new OnDataSendListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onDataSendSuccess(long uin, int errCode, Object obj, boolean more) {
				if(obj != null) {
					// The response is read as an array holding the data bytes, the anonymous id
					// and the ticket at positions 0, 1 and 2.
					Object[] os = (Object[]) obj;
					byte[] data = (byte[]) os[0];
					final String aid = (String) os[1];
					B2Ticket b2 = (B2Ticket) os[2];
					// The ticket is saved before the servant is checked, so it stays stored even
					// when the 533 failure below follows.
					TicketDB.saveB2Ticket(uin, b2);	
										
					// 如果没有业务servant， 先创建一个
					AnonymousBizServant bizServant = (AnonymousBizServant) WnsBinder.Instance.bizServantFor(uin);
					if(bizServant == null){
						try {
							WnsBinder.Instance.loginAnonymousFromService(true);
						} catch (RemoteException e) {
						}
					}
					
					// 把访客id设置给 业务servant, 以后这个匿名账号的包(包括 推送), 都会带上anny id
					bizServant = (AnonymousBizServant) WnsBinder.Instance.bizServantFor(uin);
					if(bizServant == null){
						onFail(uin, 533, "cannot create bizServant", callback);
						return;
					}
					bizServant.setAnonymousId(aid);
					WnsBinder.Instance.protectBizServants();
					
					// The id is persisted only after the servant accepted it; on the 533 path it
					// is not written.
					Option.putString(KEY_ANONYID, aid).commit();
					
					onSucc(uin, errCode, data, callback);
					bizServant.registerPush(true, (short)1);
				}else{
					// A null response object is reported as 601.
					onFail(uin, 601, " rsp is invalid", callback);
				}				
			}
			
			@Override
			public void onDataSendProgress(long uin, boolean hasNext, byte[] data) {
				
			}
			@Override
			public void onDataSendFailed(long uin, int errCode, String errMsg) {
				onFail(uin, errCode, errMsg, callback);
			}
		});
		// Returns 0 when the session manager accepts the request and -1 otherwise; the login
		// result itself arrives later through the listener.
		return SessionManager.Instance().executeRequest(req) ? 0 : -1;
	}
	
	/**
	 * The account always carries the anonymous uin and name "999", whatever uin is passed; the
	 * user id is set only when a servant is found for uin.
	 */
	private void onSucc(long uin, int errCode, byte[] data, IRemoteCallback callback){
		if (callback != null) {			
			RemoteData.AuthResult result = new RemoteData.AuthResult();
			result.setResultCode(errCode);
			result.setBizBuffer(data);
			// account info
			AccountInfo account = new AccountInfo();
			account.setUin(Const.Login.AnonymousUin);
			account.setNameAccount("999");
			AnonymousBizServant bizServant = (AnonymousBizServant) WnsBinder.Instance.bizServantFor(uin);
			if (bizServant != null) {
				account.setUserId(new UserId(bizServant.getAnonymousId(), Const.Login.AnonymousUin));
			}
			result.setAccountInfo(account);
			try {
				callback.onRemoteCallback(result.toBundle());
			} catch (RemoteException e) {
				WnsLog.e(TAG, "", e);
			}
		}
	}

	
	/**
	 * The result is built even with a null callback, in which case nothing is sent; a
	 * RemoteException from the callback is only logged.
	 */
	private void onFail(long uin, int errCode, String errMsg, IRemoteCallback callback) {
		RemoteData.AuthResult result = new RemoteData.AuthResult();
		result.setResultCode(errCode);
		result.setErrorMessage(errMsg);
		if (callback != null) {
			try {
				callback.onRemoteCallback(result.toBundle());
			} catch (RemoteException e) {
				WnsLog.e(TAG, "", e);
			}
		}
	}
}
