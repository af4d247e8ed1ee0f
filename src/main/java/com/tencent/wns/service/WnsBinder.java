/*
 * Serves the app's IPC calls in the service process. invoke() turns each command's Bundle into
 * typed args and hands it to the auth, WtLogin, session, upload or servant code; the results go
 * back through IRemoteCallback. The servants map and loginUser are the state shared by all calls.
 * login, logout and the push and guest setters change the map or a servant and then call
 * protectBizServants(), and recover() reads that saved text back. WnsMain should call
 * onServiceCreate before onServiceStart. A counter under loginLock lets push registration wait
 * until logins and recoveries have finished.
 */
package com.tencent.wns.service;

import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tencent.wns.account.AccountDB;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.auth.AuthManager;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.CustomizeServer;
import com.tencent.wns.data.Option;
import com.tencent.wns.data.UserId;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.data.protocol.RegisterGidRequest;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.IWnsService;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.service.upload.UploadCallback;
import com.tencent.wns.service.upload.WnsTraceUpload;
import com.tencent.wns.service.upload.WnsUploader;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.timer.WnsTimerCenter;
import com.tencent.wns.util.DeviceInfos;
import com.tencent.wns.wtlogin.WtBaseListener;
import com.tencent.wns.wtlogin.WtBaseResult;
import com.tencent.wns.wtlogin.WtBaseTask;
import com.tencent.wns.wtlogin.WtHelper;
import com.tencent.wns.wtlogin.WtRegResult;
import com.tencent.wns.wtlogin.WtRegTask;
import com.tencent.wns.wtlogin.WtStatePassResult;
import com.tencent.wns.wtlogin.WtStatePassTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service side of IWnsService, one per service process. It keeps one biz servant per
 * logged-in account, keyed by uin, and saves them (with the app's Client) into Option so a
 * restarted service can recover them.
 */
public class WnsBinder extends IWnsService.Stub {
	private static final String TAG = "WnsBinder";

	/**
	 * The single binder shared by the whole process; WnsAlarm reaches the servants through it, and
	 * the private constructor stops a second one being made.
	 */
	public static final WnsBinder Instance = new WnsBinder();

	/**
	 * Anonymous account, see Const.Login.
	 */
	private static final long ANONYMOUS_UIN = 999L;

	/**
	 * Code of a call that has no servant to run on; the same code AnonyAuthHelper uses.
	 */
	private static final int NO_BIZ_SERVANT = 533;

	/**
	 * A ConcurrentHashMap lets logout, the alarm tick and the listeners iterate while other
	 * threads add or remove entries. Where a lookup and a put must act as one step, as in login
	 * and loginAnonymousFromService, they run under synchronized (servants).
	 */
	private final ConcurrentHashMap<Long, AbstractBizServant> servants = new ConcurrentHashMap<Long, AbstractBizServant>();

	/**
	 * Set by login and cleared by logout when that servant goes. It is volatile so that the
	 * readers, which take no lock, see the last write.
	 */
	private volatile AbstractBizServant loginUser = null;

	/**
	 * Stays -1 until onServiceStart records the first start source.
	 */
	private volatile int startSource = -1;

	/**
	 * Guarded by this; it lets onServiceStart run its body only once per process.
	 */
	private boolean serviceStarted = false;

	/**
	 * Guarded by this; it keeps the observer and runtime-state listeners from being added again
	 * when the service is created a second time.
	 */
	private boolean serviceCreated = false;

	/**
	 * Number of logins (and recoveries) running. Push registration waits on the biz thread until
	 * it is back to 0, so it never runs against a half-built servant table.
	 */
	private int loginsRunning = 0;

	/**
	 * Monitor for loginsRunning: beginLogin, endLogin and waitLoginFinish all synchronize on it.
	 */
	private final Object loginLock = new Object();

	private WnsBinder() {
	}

	// ------------------------------------------------------------------------------------------
	// members used by the servants, the auth helpers, EmptyService and RequestManager
	// ------------------------------------------------------------------------------------------

	public AbstractBizServant bizServantFor(long uin) {
		// Returns null when no account with that uin is logged in; the anonymous account is keyed
		// by 999.
		return servants.get(uin);
	}

	/**
	 * The account that logged in last while it is still logged in, else any non-anonymous account.
	 */
	public AbstractBizServant getLoginUser() {
		// Reads the volatile field once, so the check and the return use the same servant even if
		// another thread changes loginUser in between.
		AbstractBizServant user = loginUser;
		// The servant must still be in the map, so an account that logout removed is never
		// returned.
		if (user != null && servants.containsValue(user)) {
			return user;
		}
		// The fallback takes the first non-anonymous servant in map iteration order, which is not
		// defined, so with several accounts the choice is arbitrary.
		for (AbstractBizServant s : servants.values()) {
			if (!s.isAnonymous()) {
				return s;
			}
		}
		// Null when no account is logged in, or when only the anonymous one is.
		return null;
	}

	public int getStartSource() {
		return startSource;
	}

	public void waitLoginFinish() {
		synchronized (loginLock) {
			// The loop checks the count again after every wake, because notifyAll wakes every
			// waiter and a wait can also return spuriously.
			while (loginsRunning > 0) {
				try {
					loginLock.wait();
				} catch (InterruptedException e) {
					// 被中断时继续等待
				}
			}
		}
	}

	/**
	 * Every call is paired with endLogin in a finally block. Without that pairing the count would
	 * never fall back to 0, and waitLoginFinish would block forever.
	 */
	private void beginLogin() {
		synchronized (loginLock) {
			loginsRunning++;
		}
	}

	private void endLogin() {
		synchronized (loginLock) {
			loginsRunning--;
			// Wakes every waiter once the count drops; each one checks the count again before it
			// goes on.
			loginLock.notifyAll();
		}
	}

	/**
	 * Saves every servant so that a restarted service can recover it; see protection().
	 */
	public synchronized void protectBizServants() {
		// One line per servant, joined by '\n', which is the separator recover() splits on.
		StringBuilder sb = new StringBuilder();
		for (AbstractBizServant s : servants.values()) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			// Each line comes from the servant's toString(); recover() gives each line to
			// instanceFactory to rebuild that servant.
			sb.append(s.toString());
		}
		if (sb.length() > 0) {
			// The method is synchronized, so two saves cannot interleave their commits. An empty
			// map removes the key, and recover() then finds nothing to rebuild.
			Option.putString(Const.Protection.Account, sb.toString()).commit();
		} else {
			Option.remove(Const.Protection.Account).commit();
		}
	}

	/**
	 * The saved form of a servant: account;guest;pushEnabled;pushFlag;xiaomiId;huaweiId;serial.
	 * fromSavedInstance reads the first six fields, and instanceFactory picks the class by serial.
	 */
	static String protection(AbstractBizServant s, int serial) {
		// The fields are joined as they are. Example: account "abc", not a guest, push enabled,
		// flag 0, both ids "" and serial 2 give "abc;false;true;0;;;2".
		return s.getNameAccount() + ";" + s.isGuest() + ";" + s.isPushEnabled() + ";" + s.getPushFlag()
				+ ";" + s.xiaomiId + ";" + s.huaweiId + ";" + serial;
	}

	public int loginAnonymousFromService(boolean pushEnabled) throws RemoteException {
		// Uses the same lock as login(), so the presence check and the put cannot race with a
		// login that creates the anonymous servant.
		synchronized (servants) {
			if (!servants.containsKey(ANONYMOUS_UIN)) {
				// The anonymous servant is created with guest false and push flag 0.
				AbstractBizServant s = AbstractBizServant.instanceFactory(this, Const.Login.AnonymousAccount,
						false, pushEnabled, 0, Const.LoginType.ANONYMOUS);
				if (s != null) {
					servants.put(ANONYMOUS_UIN, s);
					protectBizServants();
				}
			}
			// Returns 0 if the anonymous servant exists, whether new or already present, and -1
			// only when the factory returned null.
			return servants.containsKey(ANONYMOUS_UIN) ? 0 : -1;
		}
	}

	/**
	 * Keeps a signed-in account in the shared account DB, where the app reads its account list.
	 */
	public void addAuthRecord(String nameAccount, int loginType) {
		// A null AccountInfo, which AuthManager may return for third-party types, means nothing is
		// saved.
		AccountInfo account = accountInfoOf(nameAccount, loginType);
		if (account != null) {
			account.setLocalLoginType(loginType);
			AccountDB.saveAccountInfo(nameAccount, account);
		}
	}

	private static AccountInfo accountInfoOf(String nameAccount, int loginType) {
		// Third-party and A2 types take their stored AccountInfo from AuthManager. Anonymous gets
		// a fresh record for uin 999. Any other type is built by WtHelper.
		switch (loginType) {
			case Const.LoginType.OAUTH_WECHAT:
			case Const.LoginType.OAUTH_QQ:
			case Const.LoginType.AUTH_QQ_DIRECT:
			case Const.LoginType.TINY_QQ:
			case Const.LoginType.Temp_A2:
				return AuthManager.getInstance().getAccountInfo(nameAccount, loginType);
			case Const.LoginType.ANONYMOUS: {
				AccountInfo account = new AccountInfo();
				account.setUin(ANONYMOUS_UIN);
				account.setNameAccount(Const.Login.AnonymousAccount);
				return account;
			}
			default:
				// The current time is passed to WtHelper along with the name.
				return WtHelper.createAccountInfo(nameAccount, System.currentTimeMillis());
		}
	}

	private static boolean matches(AbstractBizServant s, RemoteData.LogoutArgs args) {
		// A uin of 0 or less never matches by uin, so such args match by account name only.
		return (args.getUin() > 0 && s.getAccountUin() == args.getUin())
				|| (args.getNameAccount() != null && args.getNameAccount().equals(s.getNameAccount()));
	}

	/**
	 * Logs out the matching accounts, or in except mode every account that does not match.
	 */
	public int logout(RemoteData.LogoutArgs args, IRemoteCallback callback) throws RemoteException {
		WnsLog.i(TAG, "Logout " + args);
		// Removing entries while iterating is allowed on ConcurrentHashMap, whose iterators are
		// weakly consistent.
		for (AbstractBizServant s : servants.values()) {
			// In normal mode non-matching servants are skipped; in except mode the matching ones
			// are. Example: except mode with uin 100 logs out every account except 100.
			if (matches(s, args) == args.isExceptMode()) {
				continue;
			}
			// The two-argument remove takes the entry out only while it still maps to this
			// servant, so a servant a concurrent login put under the same uin stays.
			servants.remove(s.getAccountUin(), s);
			if (loginUser == s) {
				loginUser = null;
			}
			// A failing servant logout is logged, and the loop goes on to the remaining accounts.
			try {
				s.removeAllPendingPushReg();
				s.logout(args.isTellServer());
			} catch (RuntimeException e) {
				WnsLog.e(TAG, "logout of " + s.getAccountUin() + " failed", e);
			}
		}
		// Saved once after the loop, whether or not any servant was removed.
		protectBizServants();
		if (callback != null) {
			RemoteData.LogoutResult result = new RemoteData.LogoutResult();
			result.setResultCode(0);
			// The result code is always 0. A RemoteException from the callback propagates to the
			// caller, because this method does not go through reply().
			callback.onRemoteCallback(result.toBundle());
		}
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// service life cycle, called by WnsMain and WnsAlarm
	// ------------------------------------------------------------------------------------------

	void onServiceCreate() {
		// The flag is checked under this, so two creates cannot both add the listeners.
		synchronized (this) {
			// The binder outlives a service instance; the listeners are added once.
			if (serviceCreated) {
				// A later create only merges in the saved servants and returns.
				recover();
				return;
			}
			serviceCreated = true;
		}
		ConfigManager.getInstance().addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// Null and Serializable args are sent as they are; any other arg is cast to Map
				// and copied into a HashMap, which is Serializable.
				WnsNotify.sendEvent(Const.Event.CONFIG_UPDATED, 0, arg instanceof Serializable || arg == null
						? arg : new HashMap<Object, Object>((Map<?, ?>) arg));
			}
		});
		WnsGlobal.addRuntimeStateListener(new WnsGlobal.RuntimeStateListener() {
			@Override
			public void onRuntimeStateListener(WnsGlobal.RuntimeState lastState, WnsGlobal.RuntimeState nowState) {
				// Only Foreground and Background reach the servants; other states do nothing.
				for (AbstractBizServant s : servants.values()) {
					if (nowState == WnsGlobal.RuntimeState.Foreground) {
						s.onEnterForeground();
					} else if (nowState == WnsGlobal.RuntimeState.Background) {
						s.onEnterBackground();
					}
				}
			}
		});
		recover();
	}

	/**
	 * Rebuilds the Client and the servants saved by an earlier run of the service.
	 */
	private void recover() {
		// Counts as a login, so push registration waits until the saved servants are back.
		beginLogin();
		try {
			String client = Option.getString(Const.Protection.Client, "");
			// A Client already set in memory, for example by setClientInfo, is kept, and the saved
			// one is not parsed.
			if (!TextUtils.isEmpty(client) && WnsGlobal.getClient() == null) {
				WnsGlobal.setClient(new Client(client));
			}
			String saved = Option.getString(Const.Protection.Account, "");
			if (!TextUtils.isEmpty(saved)) {
				for (String line : saved.split("\n")) {
					// Lines that isAvailableProtection rejects are skipped, and the remaining
					// lines are still read.
					if (!AbstractBizServant.isAvailableProtection(line)) {
						continue;
					}
					AbstractBizServant s = AbstractBizServant.instanceFactory(this, line);
					// A uin already in the map keeps its servant, so one created by an earlier
					// login wins over the saved copy.
					if (s != null && !servants.containsKey(s.getAccountUin())) {
						servants.put(s.getAccountUin(), s);
						WnsLog.i(TAG, "Recovered " + s.getAccountUin());
					}
				}
			}
			// Picks a recovered account, if any, as the current login user.
			loginUser = getLoginUser();
		} catch (Exception e) {
			WnsLog.e(TAG, "Recovery failed", e);
		} finally {
			endLogin();
		}
	}

	/**
	 * The first call wins. Later starts neither change startSource nor send reportWhenStart again.
	 */
	void onServiceStart(int source) {
		AbstractBizServant user = null;
		synchronized (this) {
			if (serviceStarted) {
				return;
			}
			serviceStarted = true;
			startSource = source;
			// The user is chosen under the lock, but reportWhenStart runs after the lock is
			// released.
			user = getLoginUser();
		}
		if (user != null) {
			user.reportWhenStart();
		}
	}

	/**
	 * Returns the live values view, not a copy, so callers see servants added or removed while
	 * they iterate.
	 */
	Collection<AbstractBizServant> servants() {
		return servants.values();
	}

	// ------------------------------------------------------------------------------------------
	// IWnsService
	// ------------------------------------------------------------------------------------------

	@Override
	public boolean ping() throws RemoteException {
		return true;
	}

	@Override
	public int setClientInfo(Bundle clientInfo) throws RemoteException {
		if (clientInfo != null) {
			// The class loader must be set before getParcelable, or the service cannot unmarshal
			// Client and Messenger.
			clientInfo.setClassLoader(WnsBinder.class.getClassLoader());
			Client client = clientInfo.getParcelable(Const.IPC.ClientInfo);
			Messenger messenger = clientInfo.getParcelable(Const.IPC.ClientNotifier);
			WnsLog.i(TAG, "setClientInfo from " + clientInfo.getString(Const.IPC.ClientProcName) + " : " + client);
			if (client != null) {
				WnsGlobal.setClient(client);
				// The Client is saved so that recover() can rebuild it after the service restarts.
				Option.putString(Const.Protection.Client, client.toString()).commit();
			}
			// Called even when the messenger is null, so whatever the Bundle carried replaces the
			// previous one.
			WnsNotify.setMessenger(messenger);
		}
		// The event carries the milliseconds since service startup. The service's pid is returned
		// to the app.
		WnsNotify.sendEvent(Const.Event.SERVICE_CONNECTED, 0, Long.valueOf(System.currentTimeMillis() - WnsGlobal.startupTimespan()));
		return android.os.Process.myPid();
	}

	@Override
	public int invoke(int cmd, Bundle args, IRemoteCallback callback) throws RemoteException {
		WnsLog.i(TAG, "invoke cmd = " + cmd);
		// Each case wraps the Bundle in its typed args class. The return value is the immediate
		// status, and the real result arrives through the callback.
		switch (cmd) {
			case Const.IPC.Auth:
				return AuthManager.getInstance().auth(new RemoteData.AuthArgs(args), callback);
			case Const.IPC.Register:
				return register(new RemoteData.RegArgs(args), callback);
			case Const.IPC.StatePass:
				return statePass(new RemoteData.StatePassArgs(args), callback);
			case Const.IPC.Login:
				return login(new RemoteData.LoginArgs(args), callback);
			case Const.IPC.Transfer: {
				RemoteData.TransferArgs transferArgs = new RemoteData.TransferArgs(args);
				// When the uin is missing but a uid is given, the uin is looked up from the uid,
				// so a third-party account can still find its servant.
				if (transferArgs.getAccountUin() <= 0 && transferArgs.getUid() != null) {
					transferArgs.setAccountUin(AuthManager.getInstance().getUin(transferArgs.getUid()));
				}
				return transfer(bizServantFor(transferArgs.getAccountUin()), transferArgs, callback);
			}
			case Const.IPC.Logout:
				return logout(new RemoteData.LogoutArgs(args), callback);
			case Const.IPC.RegGid:
				return regGid(new RemoteData.RegGidArgs(args), callback);
			case Const.IPC.ReportLog:
				return reportLog(new RemoteData.ReportLogArgs(args), callback);
			case Const.IPC.TransferAnony: {
				RemoteData.TransferArgs anonyArgs = new RemoteData.TransferArgs(args);
				// The uin is always forced to 999, whatever the Bundle carried.
				anonyArgs.setAccountUin(ANONYMOUS_UIN);
				return transfer(bizServantFor(ANONYMOUS_UIN), anonyArgs, callback);
			}
			case Const.IPC.UploadFile:
				return uploadFile(new RemoteData.ReportLogArgs(args), callback);
			default:
				// An unknown command gets -1 and no callback.
				WnsLog.w(TAG, "unknown cmd " + cmd);
				return -1;
		}
	}

	/**
	 * A RemoteException, for example from a client process that has died, is logged and not passed
	 * on.
	 */
	private static void reply(IRemoteCallback callback, RemoteData result) {
		if (callback != null) {
			try {
				callback.onRemoteCallback(result.toBundle());
			} catch (RemoteException e) {
				WnsLog.e(TAG, "reply failed", e);
			}
		}
	}

	private int register(final RemoteData.RegArgs args, final IRemoteCallback callback) {
		WtRegTask task = new WtRegTask(args.getNameAccount(), args.getAppId(), args.getAction(), args.getType(),
				args.getMobile(), args.getAppName(), args.getAppVersion(), args.getCountry(), args.getLanguage(),
				args.getSigPicType(), args.getCheckMsg(), args.getCgiMsg(), args.getPassword());
		task.setListener(new WtBaseListener() {
			@Override
			public void onTaskComplete(WtBaseTask t, WtBaseResult r) {
				// An outcome that is not a WtRegResult becomes an empty result carrying only its
				// error code, or -1 when the outcome is null.
				WtRegResult w = r instanceof WtRegResult ? (WtRegResult) r : new WtRegResult();
				if (!(r instanceof WtRegResult)) {
					w.setErrCode(r == null ? -1 : r.getErrCode());
				}
				// The action comes from the call: a synchronous outcome carries none, and 230 is
				// answered by the SDK as 220.
				int action = args.getAction();
				reply(callback, new RemoteData.RegResult(action, w.getHasError(), w.getErrCode(), w.getType(),
						w.getMsg(), w.getNextChkTime(), w.getTotalTime(), w.getUin(), w.getSuperSig(),
						w.getMobile(), w.getUrl(), w.getPic()));
			}
		});
		task.start();
		return 0;
	}

	private int statePass(final RemoteData.StatePassArgs args, final IRemoteCallback callback) {
		WtStatePassTask task = new WtStatePassTask(args.getNameAccount(), args.getAppId(), args.getAction(),
				args.isClose(), args.getCode(), args.getVersion());
		task.setListener(new WtBaseListener() {
			@Override
			public void onTaskComplete(WtBaseTask t, WtBaseResult r) {
				WtStatePassResult w = r instanceof WtStatePassResult ? (WtStatePassResult) r : new WtStatePassResult();
				if (!(r instanceof WtStatePassResult)) {
					w.setErrCode(r == null ? -1 : r.getErrCode());
				}
				// Unlike register, the action here is taken from the task's result and not from
				// the call.
				reply(callback, new RemoteData.StatePassResult(w.getAction(), w.getUserAccount(), w.getAppName(),
						w.getErrMsg(), w.getErrCode()));
			}
		});
		task.start();
		return 0;
	}

	/**
	 * Creates the account's servant (or updates the existing one) and answers at once. The server
	 * login happens later on the servant's thread and reaches the app as events.
	 */
	private int login(RemoteData.LoginArgs args, IRemoteCallback callback) throws RemoteException {
		String name = args.getNameAccount();
		// An empty or null account name is rejected before any servant is looked up.
		if (TextUtils.isEmpty(name)) {
			reply(callback, new RemoteData.LoginResult(Const.Login.InvalidParams));
			return -1;
		}
		// A third-party sign-in past its lifetime (set by config for WeChat and QQ) has to be
		// done again.
		int type = args.getLoginType();
		if ((type == Const.LoginType.OAUTH_WECHAT || type == Const.LoginType.OAUTH_QQ)
				&& !AuthManager.getInstance().isRefTokenAvailable(name)) {
			int code = AbstractBizServant.CODE_LOGIN_CHECK;
			reply(callback, new RemoteData.LoginResult(code, null, com.tencent.wns.data.Error.getLoginMessage(code)));
			return -1;
		}
		// Counted before the servant lock is taken. The returns inside the try still pass through
		// the finally block, which ends the count.
		beginLogin();
		AbstractBizServant s;
		try {
			synchronized (servants) {
				// The anonymous servant is found by uin 999; any other account by a linear scan by
				// name.
				s = args.getLoginType() == Const.LoginType.ANONYMOUS ? bizServantFor(ANONYMOUS_UIN) : servantOf(name);
				if (s == null) {
					s = AbstractBizServant.instanceFactory(this, name, args.isGuest(), args.isPushEnabled(),
							args.getPushflag(), args.getLoginType());
					if (s == null) {
						WnsLog.e(TAG, "cannot create bizServant for " + name);
						reply(callback, new RemoteData.LoginResult(Const.Login.InvalidParams));
						return -1;
					}
					// Keyed by the uin the new servant reports, not by the name that was passed
					// in.
					servants.put(s.getAccountUin(), s);
					// A new servant registers nothing by itself.
					if (!args.isGuest()) {
						s.registerPush(true, Const.PushRegScene.AFTER_AUTH);
					}
				} else {
					// An existing servant keeps its state; only the guest flag and the push
					// arguments change.
					s.setGuest(args.isGuest());
					s.setPushArgs(args.isPushEnabled(), args.getPushflag());
				}
				// The servant just logged in becomes the default for getLoginUser.
				loginUser = s;
			}
			// Saved inside the login count but outside the servants lock.
			protectBizServants();
		} finally {
			endLogin();
		}
		WnsLog.i(TAG, "Login of " + s.getAccountUin() + " done");
		// The reply comes after endLogin. The account info is added only when the caller asked for
		// it.
		reply(callback, new RemoteData.LoginResult(Const.Login.Success,
				args.isNeedAcc() ? accountInfoOf(name, args.getLoginType()) : null));
		return 0;
	}

	private AbstractBizServant servantOf(String nameAccount) {
		for (AbstractBizServant s : servants.values()) {
			// With several servants under the same name, the first in iteration order is returned.
			if (nameAccount.equals(s.getNameAccount())) {
				return s;
			}
		}
		return null;
	}

	private int transfer(AbstractBizServant s, RemoteData.TransferArgs args, IRemoteCallback callback) {
		if (s != null) {
			// The servant answers the callback itself.
			s.transfer(args, callback);
			return 0;
		}
		WnsLog.w(TAG, "no bizServant for transfer of " + args.getAccountUin());
		RemoteData.TransferResult result = new RemoteData.TransferResult();
		// The callback still gets a reply, with code 533 and a message, so the app's request does
		// not hang.
		result.setWnsCode(NO_BIZ_SERVANT);
		result.setBizMsg("no bizServant");
		reply(callback, result);
		return -1;
	}

	/**
	 * The openid travels in the command field, the account name in nameAccount.
	 */
	private int regGid(final RemoteData.RegGidArgs args, final IRemoteCallback callback) {
		final String openId = args.getCommand();
		// The uin is looked up from the openid before the request is sent.
		long uin = AuthManager.getInstance().getUin(openId);
		RegisterGidRequest req = new RegisterGidRequest(args.getNameAccount(), uin, args.getLoginType(), openId);
		req.setCallback(new OnDataSendListener() {
			@Override
			public void onDataSendSuccess(long uin, int errCode, Object obj, boolean hasMore) {
				// Whatever object the server returned is turned into its string form as the gid.
				String gid = obj == null ? null : String.valueOf(obj);
				if (!TextUtils.isEmpty(gid)) {
					// Maps the openid to the new gid and a uin from toUin. Example: gid "12345"
					// gives uin 12345, and gid "ab12" keeps the callback's uin.
					AuthManager.getInstance().setUid(openId, new UserId(gid, toUin(gid, uin)));
				}
				RemoteData.RegGidResult result = new RemoteData.RegGidResult();
				result.setWnsCode(0);
				result.setBizCode(errCode);
				result.setBizMsg(gid);
				// 0 marks success here; onDataSendFailed sets 1.
				result.setHasError(0);
				reply(callback, result);
			}

			@Override
			public void onDataSendFailed(long uin, int errCode, String errMsg) {
				RemoteData.RegGidResult result = new RemoteData.RegGidResult();
				result.setWnsCode(errCode);
				result.setBizMsg(errMsg);
				result.setHasError(1);
				reply(callback, result);
			}

			@Override
			public void onDataSendProgress(long uin, boolean hasNext, byte[] data) {
			}
		});
		// Returns 0 when SessionManager took the request, else -1.
		return SessionManager.Instance().executeRequest(req) ? 0 : -1;
	}

	/**
	 * A numeric gid becomes the account's uin; otherwise the uin stays.
	 */
	private static long toUin(String gid, long uin) {
		try {
			// Parses the whole gid as a long. A value out of the long range also throws
			// NumberFormatException and falls back to the uin.
			return Long.parseLong(gid);
		} catch (NumberFormatException e) {
			return uin;
		}
	}

	private static String reportServerUrl() {
		return "http://" + ConfigManager.getInstance().getSetting().getObject("ReportLogServer",
				Const.Debug.REPORT_DEFAULT_SVR) + ":80";
	}

	private static UploadCallback uploadReply(final IRemoteCallback callback) {
		return new UploadCallback() {
			@Override
			public void onComplete(boolean success) {
				if (callback != null) {
					Bundle b = new Bundle();
					// The app receives 0 for success and -1 for failure under the report-log
					// result key.
					b.putInt(RemoteCallback.ReportLogCallback.RESULT_CODE, success ? 0 : -1);
					try {
						callback.onRemoteCallback(b);
					} catch (RemoteException e) {
						WnsLog.e(TAG, "reply failed", e);
					}
				}
			}
		};
	}

	private int reportLog(RemoteData.ReportLogArgs args, IRemoteCallback callback) {
		long uin = args.getAccountUin();
		// Only a uin of exactly 0 is resolved from the uid; a negative uin is passed on as it is.
		if (uin == 0 && args.getUid() != null) {
			uin = AuthManager.getInstance().getUin(args.getUid());
		}
		// The extern map has no slot in the upload and is not sent.
		WnsTraceUpload.send(uin, reportServerUrl(), null, args.getStartTime(), args.getEndTime(), 0,
				args.getTitle(), args.getContent(), 0, args.getCategory(), 0L, args.getInfo(), uploadReply(callback));
		return 0;
	}

	private int uploadFile(RemoteData.ReportLogArgs args, IRemoteCallback callback) {
		String path = args.getInfo();
		// With no path, the failure callback is sent at once and no upload starts.
		if (TextUtils.isEmpty(path)) {
			uploadReply(callback).onComplete(false);
			return -1;
		}
		// The file path travels in the info field of the report-log args.
		boolean queued = WnsUploader.uploadFileAsync(args.getAccountUin(), reportServerUrl(), new File(path),
				args.getTitle(), args.getContent(), args.getCategory(), null, uploadReply(callback));
		return queued ? 0 : -1;
	}

	@Override
	public Map<Long, String> getLoginedAccounts() throws RemoteException {
		// A snapshot copy, so later logins and logouts do not change the map the app receives.
		HashMap<Long, String> accounts = new HashMap<Long, String>();
		for (AbstractBizServant s : servants.values()) {
			accounts.put(s.getAccountUin(), s.getNameAccount());
		}
		return accounts;
	}

	@Override
	public A2Ticket getA2Ticket(String nameAccount) throws RemoteException {
		return TicketDB.getLocalA2Ticket(nameAccount);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map getA2TicketList(String[] nameAccounts) throws RemoteException {
		HashMap<AccountInfo, A2Ticket> tickets = new HashMap<AccountInfo, A2Ticket>();
		if (nameAccounts != null) {
			for (String name : nameAccounts) {
				A2Ticket ticket = TicketDB.getLocalA2Ticket(name);
				// Names without a local A2 ticket are left out of the result.
				if (ticket == null) {
					continue;
				}
				AccountInfo account = AccountDB.getAccountInfo(name);
				if (account == null) {
					// When the account DB has no record, a minimal one is built from the name and
					// the uin TicketDB derives from it.
					account = new AccountInfo();
					account.setNameAccount(name);
					account.setUin(TicketDB.toUin(name));
				}
				tickets.put(account, ticket);
			}
		}
		return tickets;
	}

	@Override
	public B2Ticket getB2Ticket(long uin) throws RemoteException {
		return TicketDB.getLocalB2Ticket(uin);
	}

	@Override
	public void setPushState(long uin, boolean enable, int type) throws RemoteException {
		AbstractBizServant s = bizServantFor(uin);
		// An unknown uin is ignored and nothing is saved.
		if (s != null) {
			s.setPushArgs(enable, type);
			protectBizServants();
		}
	}

	@Override
	public void setExtraInfos(String sourceName, Bundle info) throws RemoteException {
		if (Const.IPC.ServerInfo.equals(sourceName)) {
			CustomizeServer server = null;
			if (info != null) {
				info.setClassLoader(CustomizeServer.class.getClassLoader());
				server = info.getParcelable(Const.IPC.ServerInfo);
			}
			// A null server is passed on when the Bundle is missing.
			setCustomizeServer(server);
		} else {
			WnsLog.i(TAG, "setExtraInfos ignored: " + sourceName);
		}
	}

	private void setCustomizeServer(CustomizeServer server) {
		WnsLog.i(TAG, "customizeServer = " + server);
		SessionManager.Instance().setCustomizeServer(server);
	}

	@Override
	public void setExtraParams(String key, String value) throws RemoteException {
		WnsLog.i(TAG, "setExtraParams " + key + " = " + value);
		// A null key does nothing; keys that no branch matches are only logged.
		if (key == null) {
			return;
		}
		if (Const.Extra.BackgroundMode.equals(key)) {
			// Boolean.parseBoolean gives true only for "true" in any case; anything else, null
			// included, gives false.
			WnsGlobal.setBackground(Boolean.parseBoolean(value));
		} else if (Const.Extra.SuicideEnabled.equals(key)) {
			WnsSuicide.setEnabled(Boolean.parseBoolean(value));
		} else if (Const.Extra.SuicideTimespan.equals(key)) {
			try {
				// A value that is not a number is logged and the timespan is left unchanged.
				WnsSuicide.setTimespan(Long.parseLong(value));
			} catch (NumberFormatException e) {
				WnsLog.e(TAG, "bad suicide timespan " + value, e);
			}
		} else if (Const.Extra.SetExtraDeviceinfos.equals(key)) {
			DeviceInfos.getInstance().setExtraDeviceinfos(value);
		} else if (Const.Extra.WnsFreeFlowIp.equals(key)) {
			// The free-flow address is wrapped as a CustomizeServer of that type and installed
			// like a server from setExtraInfos.
			CustomizeServer server = new CustomizeServer();
			server.setType(Const.Extra.WnsFreeFlowIp);
			server.setAccAddress(value);
			setCustomizeServer(server);
		} else if (Const.Extra.CLEAR_LOGIN_DATA.equals(key)) {
			// An empty value clears nothing; otherwise both the stored ticket and WtLogin's data
			// for that account are deleted.
			if (!TextUtils.isEmpty(value)) {
				AccountDB.deleteLocalTicket(value);
				WtHelper.getHelper().ClearUserLoginData(value, Const.WtLogin.APPID_WNS);
			}
		} else if (Const.Extra.WtLoginTestIP.equals(key)) {
			WtHelper.setDebugIP(value);
		}
	}

	@Override
	public void setExtraParamsMemKV(String group, String key, String value) throws RemoteException {
		// Groups other than the extra device infos are ignored.
		if (Const.Extra.SetExtraDeviceinfos.equals(group)) {
			DeviceInfos.getInstance().setExtraDeviceinfosMemKV(key, value);
		}
	}

	@Override
	public void setGuestMode(long uin, boolean guestMode) throws RemoteException {
		AbstractBizServant s = bizServantFor(uin);
		if (s != null) {
			s.setGuest(guestMode);
			// Entering guest mode takes the servant offline; leaving it does not bring the servant
			// back online here.
			if (guestMode) {
				s.offline();
			}
			protectBizServants();
		}
	}

	@Override
	public int getServerState() throws RemoteException {
		return SessionManager.Instance().getServerState();
	}

	@Override
	public Map<String, Map<String, Object>> getConfig() throws RemoteException {
		return ConfigManager.getInstance().getConfig();
	}

	@Override
	public int setTimer(String id, long start, long end, boolean wifiOnly) throws RemoteException {
		return WnsTimerCenter.getInstance().setTimer(id, start, end, wifiOnly);
	}

	@Override
	public int removeTimer(String id) throws RemoteException {
		return WnsTimerCenter.getInstance().removeTimer(id);
	}

	@Override
	public boolean checkTimer(String id) throws RemoteException {
		return WnsTimerCenter.getInstance().checkTimer(id);
	}

	/**
	 * Null is passed on as "", because the push registration reply compares the ids.
	 */
	@Override
	public boolean setXiaoMiId(long uin, String xmId) throws RemoteException {
		AbstractBizServant s = bizServantFor(uin);
		if (s != null) {
			s.setXiaomiId(xmId == null ? "" : xmId);
			protectBizServants();
		}
		// False when no servant exists for the uin, in which case nothing is stored.
		return s != null;
	}

	@Override
	public boolean setHuaweiId(long uin, String id) throws RemoteException {
		AbstractBizServant s = bizServantFor(uin);
		if (s != null) {
			s.setHuaweiId(id == null ? "" : id);
			protectBizServants();
		}
		return s != null;
	}

	/**
	 * "wns.net.info" always carries "net.type", which the app unboxes.
	 */
	@Override
	public Map<String, Object> getServiceInfos(String key) throws RemoteException {
		// Any other key gets null.
		if (!Const.ServiceInfo.WnsNetInfo.equals(key)) {
			return null;
		}
		HashMap<String, Object> infos = new HashMap<String, Object>();
		infos.put(Const.ServiceNetInfo.netType, Integer.valueOf(SessionManager.Instance().getNetType()));
		return infos;
	}

	/**
	 * The app has handled the pushes up to time, so the cached copies are dropped; ttl is only
	 * logged.
	 */
	@Override
	public void ackPush(long time, long ttl) throws RemoteException {
		WnsLog.i(TAG, "ackPush time = " + time + ", ttl = " + ttl);
		// The push data older than the given time is deleted for every logged-in account, the
		// anonymous one included.
		for (AbstractBizServant s : servants.values()) {
			TicketDB.getStorage().delOldPushDataByTime(s.getAccountUin(), time);
		}
	}
}
