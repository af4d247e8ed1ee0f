/*
 * Runs an account login through a WtLoginTask and returns the outcome over IPC. auth works out the
 * account name (from quick-login data when that is present) and rejects a missing name or an
 * unavailable network. It then starts an asynchronous task whose listener builds an AuthResult,
 * records the account, calls back and uploads a failure log on error, and finally reports timing
 * statistics. reportWtLogin maps the task's action to a command name and sends a single statistics
 * record.
 */
package com.tencent.wns.auth;

import android.os.RemoteException;

import com.tencent.base.debug.PerfLog;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.wtlogin.WtHelper;
import com.tencent.wns.wtlogin.WtLoginListener;
import com.tencent.wns.wtlogin.WtLoginResult;
import com.tencent.wns.wtlogin.WtLoginTask;

public class WnsAuthHelper extends AuthHelper
{
	public static final String	TAG			= "WnsAuthHelper";

	private static final AuthHelper instance = new WnsAuthHelper();

	public static AuthHelper getInstance()
	{
		return instance;
	}

	public int auth(final RemoteData.AuthArgs args, final IRemoteCallback callback) throws RemoteException
	{
		// When quick-login auth data is supplied, the account name extracted from it replaces
		// whatever name the caller passed.
		if (args != null && args.getAuthData() != null) {
			String strUin;
			strUin = WtHelper.getHelper().getUserAccountFromQuickLoginResultData(args.getAuthData());
			WnsLog.d(TAG, "getUserAccountFromQuickLoginResultData, uin = " + strUin);
			args.setNameAccount(strUin);
		}

		WnsLog.d(TAG, "WnsAuthHelper auth.args=" + args);
		// A missing name, including a null left by the quick-login extraction, fails with code 522
		// before the network check.
		if (args == null || args.getNameAccount() == null || args.getNameAccount().length() < 1) {
			RemoteData.AuthResult result = new RemoteData.AuthResult();
			result.setResultCode(522);
			if (callback != null)
				callback.onRemoteCallback(result.toBundle());
			return -1;
		}

		if (NetworkDash.isAvailable() == false) {
			RemoteData.AuthResult result = new RemoteData.AuthResult();
			result.setResultCode(519);
			if (callback != null)
				callback.onRemoteCallback(result.toBundle());
			return -1;
		}

		try {
			WtLoginTask task = new WtLoginTask(args.getNameAccount(), args.getAction(), 
					args.getData(), args.getSrcAppId(), args.getAppId(), args.getSubAppId(), args.getAuthData());
			// The start time is stamped before start(), so the listener can compute the duration
			// from it.
			task.setBeginTime(System.currentTimeMillis());

			WnsLog.i(TAG, "BEGIN Auth => " + task);
			task.setListener(new WtLoginListener() {
				@Override
				public void onWtLoginComplete(WtLoginTask task, WtLoginResult wtResult)
				{
					long beginTime = task.getBeginTime();
					long endTime = System.currentTimeMillis();
					WnsLog.i(TAG, "END Auth => " + task.getTaskId() + " => " + wtResult + ", timeCost = " + (endTime - beginTime));

					// With no callback, no result is built and no failure log is uploaded, but the
					// statistics below are still reported.
					if (callback != null) {
						try {
							RemoteData.AuthResult result = new RemoteData.AuthResult();
							AccountInfo accountInfo = null;
							if (wtResult != null) {
								accountInfo = wtResult.getAccountInfo();
								result.setResultCode(wtResult.getErrCode());
								result.setTicket(wtResult.getA2Ticket());
								result.setAccountInfo(accountInfo);
								result.setVerifyCode(wtResult.getVerifyCodeImage());
								result.setErrorMessage(wtResult.getErrMsg());
							} else {
								// A null login result is reported to the caller as code 525, with
								// no ticket or account.
								result.setResultCode(525);
							}

							if (accountInfo != null) {
								// The auth record is added whenever account info came back,
								// whatever the error code.
								WnsBinder.Instance.addAuthRecord(accountInfo.getNameAccount(), accountInfo.getLocalLoginType());
							}

							PerfLog.w("auth callback from server now");
							callback.onRemoteCallback(result.toBundle());

							if (wtResult == null || wtResult.getErrCode() != 0) {
								// Failure logs go under the account's uin, or under 10000 when
								// there is no account info; a result with code 0 skips the upload.
								uploadFailLog(accountInfo != null ? accountInfo.getUin() : 10000L);
							}
						} catch (RemoteException e) {
							// A failed callback is only logged, so statistics reporting still
							// runs.
							WnsLog.w(TAG, "auth callback failed", e);
						}
					}

					reportWtLogin(task, wtResult, beginTime, endTime);
				}
			});
			task.start();

		} catch (Exception e) {
			// Any exception while building or starting the task is rethrown as an Error rather
			// than reported through the callback.
			throw new Error(e);
		}

		return 0;
	}

	private void reportWtLogin(WtLoginTask task, WtLoginResult result, long beginTime, long endTime)
	{
		// A null result or code 519 produces no record.
		if (result == null) {
			return;
		}

		int errCode = result.getErrCode();
		switch (errCode) {
		case 519:
			return;

		default:
			break;
		}

		String cmd = null;
		String detail = null;
		// Only these four actions are reported, and any other action returns without a record. The
		// refresh and MSF-sync details also include the task's extra data.
		switch (task.getAction()) {
		case Const.WtLogin.ACTION_A2:
			cmd = "wns.internal.login.wt.refresh";
			detail = "{" + task.getExtra() + "}, " + WtHelper.getInstance().getJsonLog();
			break;

		case Const.WtLogin.ACTION_SYNC_FROM_MSF:
			cmd = "wns.internal.login.wt.qq";
			detail = "{" + task.getExtra() + "}, " + WtHelper.getInstance().getJsonLog();
			break;

		case Const.WtLogin.ACTION_VERIFY_CODE:
		case Const.WtLogin.ACTION_WT_FASTLOGIN:
			cmd = "wns.internal.login.wt";
			detail = WtHelper.getInstance().getJsonLog();
			break;

		default:
			return;
		}

		WnsLog.v(TAG, "WTLOGIN-DETAIL: " + detail);

		// implausible durations are reported with a marker value
		long timeCost = endTime - beginTime;
		// For example, a duration of 0 ms or of two hours (7200000 ms) falls outside 1 to 3600000
		// and is replaced.
		if (!(timeCost >= 1 && timeCost <= 3600000)) {
			timeCost = 1234567;
		}

		Statistic report = AccessCollector.getInstance().create();
		report.setValue(Statistic.ToUIN, task.getNameAccount());
		report.setValue(Statistic.CommandId, cmd);
		report.setValue(Statistic.TimeCost, timeCost);
		report.setValue(Statistic.ResultCode_i, result.getErrCode());
		report.setValue(Statistic.Detail, detail);
		// Sizes, server, port and sequence are fixed values, because the record is built from the
		// login task alone.
		report.setValue(Statistic.RequestSize, 0);
		report.setValue(Statistic.ResponseSize, 0);
		report.setValue(Statistic.ServerIP, "N/A");
		report.setValue(Statistic.Port, "0");
		report.setValue(Statistic.Sequence, 0);

		AccessCollector.getInstance().collect(report);
		AccessCollector.getInstance().forceDeliver();
		AccessCollector.getInstance().flush();
	}
}
