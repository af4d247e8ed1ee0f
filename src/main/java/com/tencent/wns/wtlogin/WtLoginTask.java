/*
 * Carries one login request, run on WtHelper's worker thread, and chooses the SDK call by its
 * action. The task id joins the account, app id and sub app id, and the helper's login callback
 * rebuilds it from the same values. Verify-code actions set the app id to 0 and a negative sub app
 * id, giving them ids apart from normal logins. A code other than 257 ends the task at once; 257
 * leaves it pending until the callback arrives.
 */
package com.tencent.wns.wtlogin;

import android.content.Intent;

import com.tencent.base.Global;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;

public class WtLoginTask extends WtBaseTask implements Const.WtLogin {

	public static final long SPECIAL_TASK		= 0;

	/**
	 * Used as the sub app id of submit-verify-code tasks, so their id differs from both the
	 * refresh task and any real login.
	 */
	public static final long SUBMIT_VERIFY_CODE = -1;

	public static final long REFRESH_VERIFY_CODE= -2;

	private int action;
	private long subAppId;
	private byte[] param;
	/**
	 * Defaults to the WNS app id when the constructor does not set it.
	 */
	private long sourceAppId = APPID_WNS;
	private Object extra;
	private Intent authData;

	/**
	 * For example, ("user1", 0, -1) gives "Login#user1#0#-1".
	 */
	public static String getId(String nameAccount, long appId, long subAppId) {
		return "Login#" + nameAccount + "#" + appId + "#" + subAppId;
	}

	
	public WtLoginTask() {
	}

	public WtLoginTask(String nameAccount, int action,byte[]param,long sourceAppId, long appId, long subAppId,Intent authData) {

		setNameAccount(nameAccount);
		setAction(action);
		setSourceAppId(sourceAppId);
		setParam(param);
		setAuthData(authData);

		// For verify-code actions the passed appId and subAppId are ignored.
		if (action == ACTION_REFRESH_VERIFY_CODE) {
			setAppId(0);
			setSubAppId(WtLoginTask.REFRESH_VERIFY_CODE);
		}else if (action == ACTION_VERIFY_CODE) {
			setAppId(0);
			setSubAppId(WtLoginTask.SUBMIT_VERIFY_CODE);
		}else {
			setAppId(appId);
			setSubAppId(subAppId);
		}

	}
	
	@Override
	public void run() {
		int resu = run(getAction());
		// 257: the result is delivered asynchronously through the helper callback
		if (resu != 257) {
			WtLoginResult result = new WtLoginResult();
			result.setErrCode(resu);
			// The id is recomputed from the current fields, which run(int) may have reset, so it
			// matches the map key.
			WtHelper.getInstance().endTask(getTaskId(), result);
		}
	}

	@Override
	public String getTaskId() {
		return getId(getNameAccount(), getAppId(), getSubAppId());
	}
	
	/**
	 * Returns the SDK's immediate code. 257 means the result will come through a callback.
	 */
	public int run(int action) {

		WtBaseHelper helper = WtHelper.getHelper();

		int resu;

		switch (action) {
			case ACTION_A2:
				resu = helper.login(getNameAccount(), getSourceAppId(), getSubAppId(), getAppId());
				break;
			case ACTION_SYNC_FROM_MSF:
				MobileQQSync.MobileQQSyncHelper mobileQQSyncHelper = new MobileQQSync.MobileQQSyncHelper();				
				WnsLog.i("WtBaseTask", "task begin " + this);
				// The sync finishes later. It stores extraData in extra, then passes the account's
				// A2, D2 and A2Key to the helper, or all nulls when no account came back.
				mobileQQSyncHelper.sync(Global.getContext(), (int)getSourceAppId(), getNameAccount(), new MobileQQSync.OnSyncAccountCompleteListener() {
					
					@Override
					public void onSyncAccountComplete(MobileQQSync.MobileQQAccount account, String extraData) {
						WnsLog.i("WtBaseTask", "task begin complete ,account=" + account + ", extraData=" + extraData);						
						setExtra(extraData);
						if(account == null) {
							WtHelper.getHelper().sync(getNameAccount(), getAppId(), getSubAppId(), null, null, null);
						} else {
							WtHelper.getHelper().sync(getNameAccount(), getAppId(), getSubAppId(), account.A2 , account.D2, account.A2Key);	
						}					
					}
				});
				resu = 257;
				
				break;
			case ACTION_LOCAL:
				WUserSigInfo sigInfo = helper.GetLocalSig(getNameAccount(), getAppId());
				// Passes the local signature with null fast-login info, so the callback builds the
				// ticket from the signature.
				helper.onLoginResult(getNameAccount(), getAppId(), getSubAppId(), sigInfo, null, 0, false, null);
				resu = 257;
				break;
			case ACTION_VERIFY_CODE:
				// Fixes the id fields even for tasks built with the no-argument constructor, so
				// the callback's id matches.
				setAppId(0);
				setSubAppId(WtLoginTask.SUBMIT_VERIFY_CODE);
				resu = helper.login(getNameAccount(), getParam());
				break;
			case ACTION_REFRESH_VERIFY_CODE:
				setAppId(0);
				setSubAppId(WtLoginTask.REFRESH_VERIFY_CODE);
				resu = helper.refresh(getNameAccount());
				break;
			case ACTION_OPEN_PLATFORM:
				resu = helper.open(getNameAccount(), getSourceAppId(), getSubAppId());
				break;
			case ACTION_WT_FASTLOGIN:
				resu = helper.login(getAppId(), getSubAppId(),getAuthData());
				break;
			default:
				// An unknown action gives 522, which run() delivers at once.
				resu = 522;
		}

		return resu;

	}

	/**
	 * Builds quick-login parameters from the given ids, a fixed sig map and one extra domain.
	 */
	public WtloginHelper.QuickLoginParam getQuickLoginParam(long appid, long subAppId) {

		WtloginHelper.QuickLoginParam param = new WtloginHelper.QuickLoginParam();

		param.appid = appid;
		param.subAppid = subAppId;

		param.sigMap = 0x1090E0;
		param.userSigInfo._domains.add("game.qq.com");
		
		return param;

	}
	
	@Override
	public String toString() {
		// param is shown only as present or absent, so its bytes never reach the log.
		return "WtLoginTask [action=" + action + ", sourceAppId=" + sourceAppId
				+ ",appId=" + getAppId() + ", subAppId="
				+ subAppId + ", param=" + (param == null ? "<NULL>" : "<OK>")
				+ ", extra=" + extra + "]";
	}
	
	public int getAction() {
		return action;
	}
	
	public void setAction(int action) {
		this.action = action;
	}
	
	public long getSourceAppId() {
		return sourceAppId;
	}
	
	public void setSourceAppId(long sourceAppId) {
		this.sourceAppId = sourceAppId;
	}
	
	public long getSubAppId() {
		return subAppId;
	}
	
	public void setSubAppId(long subAppId) {
		this.subAppId = subAppId;
	}
	
	public byte[] getParam() {
		return param;
	}
	
	public void setParam(byte[] param) {
		this.param = param;
	}
	
	public Object getExtra() {
		return extra;
	}
	
	public void setExtra(Object extra) {
		this.extra = extra;
	}


	public Intent getAuthData() {
		return authData;
	}


	public void setAuthData(Intent authData) {
		this.authData = authData;
	}

	

}
