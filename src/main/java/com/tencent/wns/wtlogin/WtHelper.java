/*
 * Runs every login, registration and state-pass request on one worker HandlerThread and ends each
 * request when the helper reports back. The single instance creates the WtBaseHelper on that
 * thread and blocks until it exists. execute files each task in taskMap under its id and posts it
 * to the thread. The helper callbacks build a result object and pass it to endTask, which removes
 * the task by the same id and finishes it. The tasks also call endTask directly when a step ends
 * without a callback, so each task's id must match the id its callback computes.
 */
package com.tencent.wns.wtlogin;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.base.Global;
import com.tencent.base.data.Convert;
import com.tencent.base.debug.PerfLog;
import com.tencent.base.os.Native;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.service.WnsGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oicq.wlogin_sdk.request.Ticket;
import oicq.wlogin_sdk.request.WFastLoginInfo;
import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;
import oicq.wlogin_sdk.tools.LogCallBack;
import oicq.wlogin_sdk.tools.RSACrypt;
import oicq.wlogin_sdk.tools.util;

import org.json.JSONObject;

public class WtHelper implements WtBaseHelper.HelperCallback {

	/**
	 * Volatile because getInstance checks it outside the lock.
	 */
	private static volatile WtHelper instance = null;

	private Handler handler;
	private HandlerThread thread;
	/**
	 * Written on the worker thread and read by the thread blocked in init; volatile so the waiting
	 * thread sees the new reference.
	 */
	private volatile WtBaseHelper baseHelper;
	private volatile Object helperLock = new Object();
	/**
	 * Pending tasks by id, guarded by synchronized(this); there is at most one entry per id.
	 */
	private HashMap<String, WtBaseTask> taskMap;
	/**
	 * Last JSON log text from the SDK; it holds "{}" when there is none.
	 */
	private String jsonLog = "{}";

	private LogCallBack logCallBack = new LogCallBack() {

		@Override
		public void OnLog(String log) {
		}

		@Override
		public void OnLog(String tag, String log) {
			WnsLog.w(tag, log);
		}

		// A null JSON object resets the text to "{}", so getJsonLog returns object text rather
		// than null.
		@Override
		public void OnLog(JSONObject json) {
			if (json != null) {
				jsonLog = json.toString();
			} else {
				jsonLog = "{}";
			}
		}
	};

	public static WtHelper getInstance() {
		if (instance == null) {
			synchronized (WtHelper.class) {
				if (instance == null) {
					instance = new WtHelper();
				}
			}
		}
		return instance;
	}

	public static WtBaseHelper getHelper() {
		return getInstance().getBaseHelper();
	}

	/**
	 * Reads the locally stored signature for this account and app and converts it with the
	 * WUserSigInfo overload.
	 */
	public static A2Ticket createA2Ticket(String nameAccount, long appId) {
		WUserSigInfo sig = getHelper().GetLocalSig(nameAccount, appId);
		return createA2Ticket(sig);
	}

	/**
	 * Returns null for null input. Otherwise it encrypts a copy of _outA1 with the public key
	 * fetched for the client's app id and stores that as the A2. If any step throws, the error is
	 * logged and a ticket with no A2 is returned.
	 */
	public static A2Ticket createA2Ticket(WFastLoginInfo fastLoginInfo) {
		A2Ticket re;
		if(fastLoginInfo==null) {
			re = null;
		}else {
			re = new A2Ticket();
			try {
				byte []a1 = fastLoginInfo._outA1.clone();
			    byte []pubkey = util.get_cp_pubkey(Global.getContext(), WnsGlobal.getClient().getAppId(), 1L);
				RSACrypt rc = new RSACrypt(Global.getContext());
			    byte []buff = rc.EncryptData(pubkey, a1);
			    re.setA2(buff);
			}catch(Exception e) {
				WnsLog.w("WtLogin", "createA2Ticket from WFastLoginInfo fail", e);
			}
		}
		return re;
	}
	
	/**
	 * Each ticket type is looked up on its own, and a missing type leaves its field unset, so this
	 * never returns null. Type 16384 stores _sig_key as the openid and _sig as the openkey.
	 */
	public static A2Ticket createA2Ticket(WUserSigInfo userSig) {
		A2Ticket re = new A2Ticket();
		Ticket ticket;

		ticket = WtloginHelper.GetUserSigInfoTicket(userSig, 64);

		if (ticket != null) {
			re.setA2(ticket._sig);
		}

		ticket = WtloginHelper.GetUserSigInfoTicket(userSig, 4096);
		if (ticket != null) {
			re.setSkey(ticket._sig);
		}

		ticket = WtloginHelper.GetUserSigInfoTicket(userSig, 128);
		if (ticket != null) {
			re.setStSig(ticket._sig);
			re.setStKey(ticket._sig_key);
		}

		ticket = WtloginHelper.GetUserSigInfoTicket(userSig, 16384);
		if (ticket != null) {
			re.setOpenid(ticket._sig_key);
			re.setOpenkey(ticket._sig);
		}
		
		ticket = WtloginHelper.GetUserSigInfoTicket(userSig, 32);
		if (ticket != null) {
			re.setWebKey(ticket._sig);
		}
		
		ticket = WtloginHelper.GetUserSigInfoTicket(userSig, 1048576);
		if (ticket != null) {
			re.setpSkey(ticket._pskey_map);
		}

		return re;
	}

	/**
	 * Returns null only for a null account. Otherwise the name and login time are always set, and
	 * the profile fields are filled only when GetBasicUserInfo succeeds. Age and gender take the
	 * first byte, and only when the array is non-empty.
	 */
	public static AccountInfo createAccountInfo(String nameAccount, long loginTime) {
		AccountInfo accountInfo;

		if (nameAccount == null) {
			accountInfo = null;
		} else {
			accountInfo = new AccountInfo();
			accountInfo.setNameAccount(nameAccount);
			accountInfo.setLoginTime(loginTime);
			WloginSimpleInfo simpleInfo = new WloginSimpleInfo();
			boolean resu = getHelper().GetBasicUserInfo(nameAccount, simpleInfo);
			if (resu) {
				accountInfo.setUin(simpleInfo._uin);
				if (simpleInfo._age != null && simpleInfo._age.length > 0) {
					accountInfo.setAge(simpleInfo._age[0]);
				}
				if (simpleInfo._gender != null && simpleInfo._gender.length > 0) {
					accountInfo.setGender(simpleInfo._gender[0]);
				}
				accountInfo.setFaceId(Convert.bytesToShort(simpleInfo._face));
				accountInfo.setNickName(Convert.bytesToStr(simpleInfo._nick));
			} else {
				WnsLog.e("WtLogin", "获取用户基础信息失败...");
			}
		}

		return accountInfo;
	}

	private WtHelper() {
		// The map is created before init, and init blocks until the helper exists.
		taskMap = new HashMap<String, WtBaseTask>();
		init();
	}

	public A2Ticket getLocalA2Ticket(String nameAccount, long appId) {
		return createA2Ticket(nameAccount, appId);
	}

	public String getJsonLog() {
		return jsonLog == null ? "{}" : jsonLog;
	}

	/**
	 * A null ip clears the test host with mode 0. Any other value sets it with mode 1.
	 */
	public static void setDebugIP(String ip) {
		if (ip == null) {
			getHelper().SetTestHost(0, null);
		} else {
			getHelper().SetTestHost(1, ip);
		}
	}

	@Override
	public void onLoginResult(String nameAccount, long appId, long subAppId, WUserSigInfo sigInfo, WFastLoginInfo fastLoginInfo, byte[] verifyCode, int resu, boolean async, String errMsg) {
		WtLoginResult result = new WtLoginResult();

		result.setErrCode(resu);
		result.setAccountInfo(createAccountInfo(nameAccount, System.currentTimeMillis()));
		result.setA2Ticket(fastLoginInfo==null?createA2Ticket(sigInfo):createA2Ticket(fastLoginInfo));
		result.setErrMsg(errMsg);

		// 2: a verification picture is required
		if (resu == 2) {
			result.setVerifyCodeImage(getBaseHelper().GetPictureData(nameAccount));
			byte[] prompt = getHelper().GetPicturePrompt(nameAccount);
			if(prompt!=null) {
				result.setErrMsg(WtBaseHelper.getImagePrompt(nameAccount, prompt));
			}
		} else {
			result.setVerifyCodeImage(verifyCode);
		}
		String id = WtLoginTask.getId(nameAccount, appId, subAppId);
		endTask(id, result);
	}

	@Override
	public void onRegisterResult(int action, int type, int resu, String msg, int nextChkTime, int totalTimeout, long uin, byte[] superSig, String phone, String url, byte[] imageData) {
		WtRegResult result = new WtRegResult();
		result.setHasError(0);
		result.setErrCode(resu);
		result.setType(type);
		result.setAction(action);
		result.setMsg(msg);
		result.setNextChkTime(nextChkTime);
		result.setTotalTime(totalTimeout);
		result.setUin(uin);
		result.setSuperSig(superSig);
		result.setMobile(phone);
		result.setUrl(url);
		result.setPic(imageData);

		String id = WtRegTask.getId(action);
		endTask(id, result);
	}

	@Override
	public void onStatePassResult(int action, String userAccount, byte[] appName, byte[] message, long uin, int errCode, byte[][] sigTgtgt) {
		WtStatePassResult result = new WtStatePassResult();

		result.setErrCode(errCode);
		result.setAction(action);
		result.setUserAccount(userAccount);
		result.setAppName(appName);
		result.setErrMsg(message);
		result.setTime(uin);
		result.setData(sigTgtgt);

		String id = WtStatePassTask.getId(action);
		endTask(id, result);
	}

	@Override
	public void onLoginError(int error) {
		synchronized (this) {
			ArrayList<String> idList = new ArrayList<String>();
			WtLoginResult result;
			for (Map.Entry<String, WtBaseTask> task : taskMap.entrySet()) {
				if (task.getValue() instanceof WtLoginTask) {
					idList.add(task.getKey());
				}
			}
			result = new WtLoginResult();
			result.setErrCode(512);

			for (String id : idList) {
				endTask(id, result);
			}
		}

	}

	@Override
	public void onRegError(int error) {
		synchronized (this) {
			ArrayList<String> idList = new ArrayList<String>();
			WtRegResult result;
			for (Map.Entry<String, WtBaseTask> task : taskMap.entrySet()) {
				if (task.getValue() instanceof WtRegTask) {
					idList.add(task.getKey());
				}
			}
			result = new WtRegResult();
			result.setHasError(error);
			for (String id : idList) {
				endTask(id, result);
			}
		}

	}

	private void init() {
		util.LOG_LEVEL = 1;
		
		if(thread==null){
			thread = new HandlerThread("Wns.WtLogin.Helper");
		}
		
		if(!thread.isAlive()){
			thread.start();
		}
		// Tasks posted to this handler run one at a time on the worker thread's looper.
		handler = new Handler(thread.getLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				long start = System.currentTimeMillis();
				synchronized (helperLock) {
					// The native libraries are prepared before WtBaseHelper is constructed.
					Native.prepareLibForBuild("wtecdh", "txlib");
					baseHelper = new WtBaseHelper(Global.getContext(), WtHelper.this);
					// The helper is set as its own listener.
					baseHelper.SetListener(baseHelper);
					synchronized (helperLock) {
						helperLock.notifyAll();
					}
				}
				long end = System.currentTimeMillis();
				PerfLog.w("helper init=" + (end - start));
					}	
		});

		// block until the helper has been created on the worker thread
		synchronized (helperLock) {
			// The condition is checked under the lock, so a notify that came before the wait is
			// not missed, and spurious wakeups loop back.
			while (baseHelper == null) {
				try {
					helperLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * When a task with the same id is already pending, the new task is not run. Its listener is
	 * added to the old task, so one result reaches both callers.
	 */
	public void execute(WtBaseTask task) {
		synchronized (this) {
			String id = task.getTaskId();
			if (taskMap.containsKey(id)) {
				WtBaseTask oldTask = taskMap.get(id);
				if (task.getListener() != null) {
					oldTask.appendListener(task.getListener());
				}
			} else {
				taskMap.put(id, task);
				handler.post(task);
			}
		}

	}

	/**
	 * The entry is removed under the lock and finish is called outside it, unless the caller
	 * already holds the lock. An unknown or already-ended id does nothing, so a second result for
	 * the same id is dropped.
	 */
	void endTask(String id, WtBaseResult result) {

		WtBaseTask task;

		synchronized (this) {
			task = taskMap.remove(id);
		}

		if (task != null) {
			task.finish(result);
		}

	}

	public WtBaseHelper getBaseHelper() {
		return baseHelper;
	}

}
