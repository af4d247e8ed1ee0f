package com.tencent.wns.session;

import QMF_PROTOCAL.mobile_get_config_rsp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Settings;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.CustomizeServer;
import com.tencent.wns.data.protocol.B2Request;
import com.tencent.wns.data.protocol.GetConfigRequest;
import com.tencent.wns.data.protocol.GetTestSpeedIpListRequest;
import com.tencent.wns.data.protocol.GetTokenRequest;
import com.tencent.wns.data.protocol.LogoffRequest;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.data.protocol.PushAck;
import com.tencent.wns.data.protocol.PushRegisterRequest;
import com.tencent.wns.data.protocol.Request;
import com.tencent.wns.data.protocol.ResponseManager;
import com.tencent.wns.data.protocol.TransferRequest;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.LANRITIX.WnsCmdSpeed4TestReq;
import com.tencent.wns.jce.LANRITIX.WnsReportTestIpInfo;
import com.tencent.wns.jce.LANRITIX.WnsSpeedTestIpInfo;
import com.tencent.wns.jce.QMF_PROTOCAL.RetryInfo;
import com.tencent.wns.service.AbstractBizServant;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsNotify;
import com.tencent.wns.speedtest.ScoreTest;
import com.tencent.wns.speedtest.SpeedTest;
import com.tencent.wns.speedtest.ThirdPartySpeedTest;
import com.tencent.wns.util.WupTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns every session of the service process, picks the servers to open them to, keeps the requests
 * that wait for a usable session and runs the session state machine:
 * <pre>
 * 0 no session  -> 1 candidates opening -> 3 master usable
 *                  1 (redirect asked)   -> 2 only the redirect target opening -> 3
 * 3 (server asks to reconnect)          -> 4 master usable, slaves opening    -> 3
 * </pre>
 * Every method that changes the state is synchronized; responses are delivered unlocked because
 * they run user callbacks.
 */
public class SessionManager {
	private static final String TAG = "SessionManager";

	public static final int NO_SESSION_STATE = 0;
	public static final int DETECT_SESSION_STATE = 1;
	public static final int REDIRECT_SESSION_STATE = 2;
	public static final int MASTER_SESSION_STATE = 3;
	public static final int MASTER_SLAVE_SESSION_STATE = 4;

	private static final long TICK_INTERVAL = 1000L;

	private static SessionManager sInstance = null;

	/**
	 * Changed only through setState, under this lock.
	 */
	private int mState = NO_SESSION_STATE;
	private long mUin = 0;
	/**
	 * Set only when a candidate or a slave finishes its handshake. isMasterAvailable still checks
	 * the state and the session itself.
	 */
	private Session mMaster = null;
	/**
	 * Sessions opening in states 1 and 2. A session is the master or in at most one of these
	 * lists.
	 */
	private final List<Session> mCandidates = new ArrayList<Session>();
	/**
	 * Sessions opening beside the master in state 4.
	 */
	private final List<Session> mSlaves = new ArrayList<Session>();
	/**
	 * Former masters, kept open until idle so their requests in flight can still be answered.
	 */
	private final List<Session> mAbandoned = new ArrayList<Session>();
	/**
	 * Requests waiting for a usable master, in arrival order.
	 */
	private final ConcurrentLinkedQueue<Request> mCache = new ConcurrentLinkedQueue<Request>();
	// the manager of the current open cycle (getNext and save go to it)
	private IServerManager mServerMgr = null;
	// built from mCustomizeServer on first use
	private IServerManager mCustomServerMgr = null;
	private CustomizeServer mCustomizeServer = null;
	private final ResponseManager mResponseMgr = new ResponseManager();
	/**
	 * A concurrent set, because registerPush and simpleLogOff change it without this lock while
	 * setState iterates over it.
	 */
	private final Set<Long> mPushUins = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
	// logoff requests sent and not yet answered; the sessions stay open for them
	private int mLogOffs = 0;
	private ScheduledExecutorService mTicker = null;

	public static synchronized SessionManager Instance() {
		if (sInstance == null) {
			sInstance = new SessionManager();
		}
		return sInstance;
	}

	private SessionManager() {
	}

	// ----------------------------------------------------------------------------
	// Opening and the state machine

	/**
	 * Opens sessions to the first servers of the current server manager, unless sessions are
	 * already open or opening.
	 */
	public synchronized boolean open(long uin) {
		// A repeated open is a no-op, and mUin keeps the value from the first call.
		if (mState != NO_SESSION_STATE) {
			return true;
		}
		mUin = uin;
		// The tick starts with the first open and keeps running after that.
		startTick();

		IServerManager mgr = currentServerManager();
		ServerProfile[] profiles = resetServerManager(mgr);
		// An unsupported or empty custom manager gives way to the default servers for this open
		// only. mCustomServerMgr is kept, so the next open tries it again.
		if (!(mgr instanceof MutiServerManager) && (!mgr.isSupport() || !hasProfile(profiles))) {
			WnsLog.w(TAG, "open: custom server not usable, use the default servers");
			mgr = MutiServerManager.Instance();
			profiles = resetServerManager(mgr);
		}
		mServerMgr = mgr;

		// Fails the waiting requests at once with 519 or 520. The state stays 0, so the next
		// cached request calls open again.
		if (!hasProfile(profiles)) {
			WnsLog.e(TAG, "open: no server to connect");
			failCache(noNetCode());
			return true;
		}

		WnsLog.i(TAG, "open uin = " + uin + ", servers = " + Arrays.toString(profiles));
		setState(DETECT_SESSION_STATE);
		openSessions(profiles, mCandidates, true);
		return true;
	}

	/**
	 * True while a session is usable or opening.
	 */
	public synchronized boolean isOpened() {
		return mState != NO_SESSION_STATE;
	}

	public synchronized void onOpenSessionSuccess(Session session, int retInfo) {
		// A redirect is followed only once: only in state 1, and the target is opened with
		// allowRedirect false.
		if (mCandidates.contains(session)) {
			ServerProfile redirect = session.getRedictServerProfile();
			if (mState == DETECT_SESSION_STATE && retInfo == 1 && redirect != null) {
				WnsLog.i(TAG, "onOpenSessionSuccess: redirect to " + redirect);
				// The session that carried the redirect is still in the list, so it is closed
				// together with the other candidates.
				closeSessions(mCandidates);
				setState(REDIRECT_SESSION_STATE);
				openSessions(new ServerProfile[] { redirect }, mCandidates, false);
				return;
			}

			// Removed before the others are closed, so the winner stays open.
			mCandidates.remove(session);
			closeSessions(mCandidates);
			setMaster(session);
			setState(MASTER_SESSION_STATE);
			flushCache();
			WnsNotify.sendEvent(Const.Event.ON_MASTER_SESSION_UPDATE);
		} else if (mSlaves.contains(session)) {
			mSlaves.remove(session);
			closeSessions(mSlaves);
			if (mMaster != null) {
				// The old master is not closed here, so its requests in flight can finish. onIdle
				// or the tick closes it once it is idle.
				mAbandoned.add(mMaster);
			}
			setMaster(session);
			// 4 -> 3 does not register push again; a heartbeat tells the server about the new
			// session instead.
			setState(MASTER_SESSION_STATE);
			for (Long uin : mPushUins) {
				AbstractBizServant servant = bizServantFor(uin);
				if (servant != null) {
					servant.onNewSession();
				}
			}
			flushCache();
			WnsNotify.sendEvent(Const.Event.ON_MASTER_SESSION_UPDATE);
		} else {
			WnsLog.w(TAG, "onOpenSessionSuccess from an unused session, close it");
			closeSession(session);
		}
	}

	/**
	 * @param failReason 1 connect or DNS, 2 handshake failed or bad reply, 3 handshake socket
	 *            error, or the session error code
	 */
	public synchronized void onOpenSessionFail(Session session, int failReason) {
		// A session found in neither list (already closed or replaced) is only closed, and nothing
		// else happens.
		boolean isCandidate = mCandidates.remove(session);
		boolean isSlave = !isCandidate && mSlaves.remove(session);
		closeSession(session);
		if (!isCandidate && !isSlave) {
			return;
		}

		WnsLog.w(TAG, "onOpenSessionFail " + session.getServerProfile() + ", reason = " + failReason);
		ServerProfile[] next = null;
		if (mServerMgr != null) {
			try {
				// A getNext that throws counts as having no servers left.
				next = mServerMgr.getNext(session.getServerProfile(), failReason);
			} catch (Exception e) {
				WnsLog.e(TAG, "getNext failed", e);
			}
		}
		if (isCandidate) {
			// Follow-ups in the redirect state keep allowRedirect off. The cycle ends only when no
			// candidate is left open.
			openSessions(next, mCandidates, mState != REDIRECT_SESSION_STATE);
			if (mCandidates.isEmpty()
					&& (mState == DETECT_SESSION_STATE || mState == REDIRECT_SESSION_STATE)) {
				setState(NO_SESSION_STATE);
				failCache(noNetCode());
			}
		} else {
			openSessions(next, mSlaves, false);
			// With no slave left, state 4 falls back to 3, and the master stays.
			if (mSlaves.isEmpty() && mState == MASTER_SLAVE_SESSION_STATE) {
				setState(MASTER_SESSION_STATE);
			}
		}
	}

	public synchronized void onSessionError(Session session, int errCode) {
		if (session != null && session == mMaster) {
			WnsLog.w(TAG, "master session error " + errCode);
			closeSession(session);
			mMaster = null;
			// Slaves still opening become candidates in state 1, and the first one to finish
			// becomes the master.
			if (!mSlaves.isEmpty()) {
				mCandidates.addAll(mSlaves);
				mSlaves.clear();
				setState(DETECT_SESSION_STATE);
			} else {
				// open works only from state 0, so the state is reset before a new cycle starts.
				setState(NO_SESSION_STATE);
				open(mUin);
			}
		} else if (mCandidates.contains(session) || mSlaves.contains(session)) {
			onOpenSessionFail(session, errCode);
		} else {
			// An abandoned or unknown session is just dropped and closed.
			mAbandoned.remove(session);
			closeSession(session);
		}
	}

	/**
	 * A session has sent everything: old masters with nothing left in flight are closed.
	 */
	public synchronized void onIdle() {
		closeIdleAbandoned();
	}

	/**
	 * The server asked for a reconnect: slaves open beside the master, and the first one to finish
	 * its handshake takes over.
	 */
	public synchronized void heartbeatReconnect(long uin) {
		// Acts only in state 3. In state 4 slaves are already opening, and in states 1 and 2 the
		// request is ignored.
		if (mState == MASTER_SESSION_STATE) {
			if (mServerMgr == null) {
				return;
			}
			ServerProfile[] profiles = null;
			try {
				// In the background, reset skips the remembered servers.
				profiles = mServerMgr.reset(!WnsGlobal.isForeground());
			} catch (Exception e) {
				WnsLog.e(TAG, "reset failed", e);
			}
			if (!hasProfile(profiles)) {
				return;
			}
			WnsLog.i(TAG, "heartbeatReconnect: open slaves " + Arrays.toString(profiles));
			setState(MASTER_SLAVE_SESSION_STATE);
			openSessions(profiles, mSlaves, false);
		} else if (mState == NO_SESSION_STATE) {
			open(uin);
		}
	}

	// ----------------------------------------------------------------------------
	// Requests

	/**
	 * Sends on the master when it is usable; otherwise the request waits in the cache (and
	 * sessions are opened if none are).
	 */
	public synchronized boolean executeRequest(Request request) {
		if (request == null) {
			return false;
		}
		if (isMasterAvailable()) {
			// Flushing first keeps the waiting requests ahead of this one.
			flushCache();
			return handleRequest(mMaster, request);
		}
		addCacheRequest(request);
		return true;
	}

	/**
	 * Queues a request until a master is usable. It is never sent from here, because the caller
	 * may be a session that is going down while it still looks usable.
	 */
	public synchronized void addCacheRequest(Request request) {
		if (request == null) {
			return;
		}
		// A handshake belongs to the session that made it, so it is dropped rather than cached.
		if ("wns.handshake".equals(request.getCommand())) {
			return;
		}
		mCache.add(request);
		// Queueing with no session open starts one for the request's uin.
		if (mState == NO_SESSION_STATE) {
			open(request.getUIN());
		}
	}

	public void onDataResponse(Object response, int type) {
		// Type 0 is a whole response and type 1 a TLV piece. Other types are ignored.
		if (type == 0) {
			mResponseMgr.handleResponse((Request) response);
		} else if (type == 1) {
			TlvResponse tlvResponse = (TlvResponse) response;
			mResponseMgr.handleTlvResponse(tlvResponse.getRequest(), tlvResponse.isLast(),
					tlvResponse.getBuffer());
		}
	}

	/**
	 * WnsCode 1915: this client version may not use the service.
	 */
	public void onDataReponseError(int wnsCode, String errMsg, String url) {
		WnsNotify.sendEvent(Const.Event.EXP_VERSION_LIMIT, wnsCode, errMsg, url);
	}

	public void onServerOverload() {
		WnsLog.w(TAG, "server overload");
	}

	public void pushAck(long uin, String cmd, int seq, long timeSec, String attach) {
		// The last argument is 0 in the foreground and 1 otherwise.
		executeRequest(new PushAck(uin, cmd, seq, timeSec, attach,
				(byte) (WnsGlobal.isForeground() ? 0 : 1)));
	}

	public void registerPush(final long uin, boolean enable, int pushFlag, short scene,
			String xiaomiId, String huaweiId) {
		mPushUins.add(uin);
		// an account logged out meanwhile (its servant gone) registers nothing
		if (bizServantFor(uin) == null) {
			mPushUins.remove(uin);
			WnsLog.i(TAG, "register push: " + uin + " is logged out");
			return;
		}
		final PushRegisterRequest request = new PushRegisterRequest(uin, enable, pushFlag,
				TicketDB.getDeviceUID(uin), scene, xiaomiId, huaweiId);
		send(request, new OnDataSendListener() {
			@Override
			public void onDataSendSuccess(long senderId, int errCode, Object data, boolean hasMore) {
				AbstractBizServant servant = bizServantFor(uin);
				if (servant != null) {
					servant.onPushRegisterResult(0, request);
				}
			}

			@Override
			public void onDataSendFailed(long senderId, int errCode, String errMsg) {
				AbstractBizServant servant = bizServantFor(uin);
				if (servant != null) {
					servant.onPushRegisterResult(errCode, request);
				}
			}

			@Override
			public void onDataSendProgress(long senderId, boolean hasNext, byte[] data) {
			}
		});
	}

	/**
	 * Gets a B2 ticket; the servant hears the result in every case, since ensureB2Login waits for
	 * it.
	 */
	public void b2Login(final long uin) {
		B2Request request = new B2Request(uin);
		request.setUID(TicketDB.getDeviceUID(uin));
		send(request, new OnDataSendListener() {
			@Override
			public void onDataSendSuccess(long senderId, int errCode, Object data, boolean hasMore) {
				// The ticket is stored only when the reply carries one. Success is reported either
				// way.
				if (data instanceof B2Ticket) {
					TicketDB.saveB2Ticket(uin, (B2Ticket) data, true);
				}
				WnsNotify.sendEvent(Const.Event.SAFE_MODE_B2_SUCC, 0, Long.valueOf(uin));
				AbstractBizServant servant = bizServantFor(uin);
				if (servant != null) {
					servant.onB2LoginResult(0);
				}
				// a logged-in account: the network tests decide by their own intervals whether to run;
				// on the main thread, whose looper SpeedTest's signal listener needs
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						ConfigManager config = ConfigManager.getInstance();
						SpeedTest.getInstance().start(uin, config.getIpInfoManager().getOperatorType());
						ThirdPartySpeedTest.getInstance().start();
						// The setting reads "flag|...", and only the part before the first '|'
						// counts. For example, "1|30" runs the score test, while "0|30" or "" does
						// not.
						if ("1".equals(String.valueOf(config.getSetting().getObject(Settings.IP_SCORE_ENABLE, "")).split("\\|")[0])) {
							new ScoreTest().start(uin);
						}
					}
				});
			}

			@Override
			public void onDataSendFailed(long senderId, int errCode, String errMsg) {
				WnsNotify.sendEvent(Const.Event.SERVER_LOGIN_FAIL, errCode, Long.valueOf(uin), errMsg);
				AbstractBizServant servant = bizServantFor(uin);
				if (servant != null) {
					servant.onB2LoginResult(errCode);
				}
			}

			@Override
			public void onDataSendProgress(long senderId, boolean hasNext, byte[] data) {
			}
		});
	}

	public void getToken(long uin, OnDataSendListener listener) {
		send(new GetTokenRequest(uin), listener);
	}

	/**
	 * Fetches the config from the server and hands it to ConfigManager.
	 */
	public void updateSetting(long uin) {
		GetConfigRequest request = new GetConfigRequest(uin);
		send(request, new OnDataSendListener() {
			@Override
			public void onDataSendSuccess(long senderId, int errCode, Object data, boolean hasMore) {
				if (data instanceof mobile_get_config_rsp) {
					mobile_get_config_rsp rsp = (mobile_get_config_rsp) data;
					ConfigManager.getInstance().onConfigUpdate(rsp.cookies, rsp.flag, rsp.configs);
				}
			}

			@Override
			public void onDataSendFailed(long senderId, int errCode, String errMsg) {
				WnsLog.w(TAG, "updateSetting failed, errCode = " + errCode + ", " + errMsg);
			}

			@Override
			public void onDataSendProgress(long senderId, boolean hasNext, byte[] data) {
			}
		});
	}

	public boolean sendData(long uin, byte[] data, String cmd, boolean isTlvAllowed,
			boolean needCompress, int encType, int timeOut, RetryInfo retryInfo, byte priority,
			OnDataSendListener listener) {
		return sendData(uin, data, cmd, isTlvAllowed, needCompress, encType, timeOut, retryInfo,
				priority, 0, listener);
	}

	/**
	 * @param tokenType 0 for the default token; 192 on the resend after error 606 (token invalid)
	 */
	public boolean sendData(long uin, byte[] data, String cmd, boolean isTlvAllowed,
			boolean needCompress, int encType, int timeOut, RetryInfo retryInfo, byte priority,
			int tokenType, OnDataSendListener listener) {
		TransferRequest request = new TransferRequest(uin, data, cmd, isTlvAllowed, needCompress,
				encType, timeOut, retryInfo, priority, tokenType, listener);
		return executeRequest(request);
	}

	/**
	 * Logs an account off. The sessions are closed once no other account that registered push
	 * still uses them and no logoff is waiting for its answer.
	 *
	 * @param tellServer send a logoff request first (only when a master is usable)
	 * @param closeSession close the sessions afterwards
	 */
	public void simpleLogOff(long uin, boolean tellServer, final boolean closeSession) {
		// Removed first, so afterLogOff no longer counts this account as using the sessions.
		mPushUins.remove(uin);
		boolean told = false;
		if (tellServer) {
			// Locked so the master cannot change between the check and the send.
			synchronized (this) {
				if (isMasterAvailable()) {
					// Counted before the send, so a callback that fires right away decrements a
					// logoff that was already counted.
					mLogOffs++;
					LogoffRequest request = new LogoffRequest(uin);
					request.setReqeustTimeOut((int) Const.IPC.LogoutAsyncTellServerTimeout);
					request.setCallback(new OnDataSendListener() {
						@Override
						public void onDataSendSuccess(long senderId, int errCode, Object data, boolean hasMore) {
							afterLogOff(closeSession, true);
						}

						@Override
						public void onDataSendFailed(long senderId, int errCode, String errMsg) {
							afterLogOff(closeSession, true);
						}

						@Override
						public void onDataSendProgress(long senderId, boolean hasNext, byte[] data) {
						}
					});
					// a request the session cannot take is failed by it, which ends in the callback
					handleRequest(mMaster, request);
					told = true;
				}
			}
		}
		// With no logoff request sent, the sessions are dealt with at once.
		if (!told) {
			afterLogOff(closeSession, false);
		}
	}

	/**
	 * The account goes offline (guest mode): treated as a log off that closes the sessions.
	 */
	public void notifyServerOffline(long uin, boolean tellServer) {
		simpleLogOff(uin, tellServer, true);
	}

	public void getTestSpeedIpList(final long uin, final byte operator) {
		GetTestSpeedIpListRequest request = new GetTestSpeedIpListRequest(uin, operator);
		send(request, new OnDataSendListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onDataSendSuccess(long senderId, int errCode, Object data, boolean hasMore) {
				if (data instanceof ArrayList) {
					SpeedTest.getInstance().test(uin, operator, (ArrayList<WnsSpeedTestIpInfo>) data);
				} else {
					SpeedTest.getInstance().updateSpeedTestState(SpeedTest.TaskState.NotDone);
				}
			}

			@Override
			public void onDataSendFailed(long senderId, int errCode, String errMsg) {
				SpeedTest.getInstance().updateSpeedTestState(SpeedTest.TaskState.NotDone);
			}

			@Override
			public void onDataSendProgress(long senderId, boolean hasNext, byte[] data) {
			}
		});
	}

	public void reportSpeedTest(long uin, ArrayList<WnsReportTestIpInfo> list) {
		byte[] body = WupTool.encodeWup(new WnsCmdSpeed4TestReq(null, list));
		TransferRequest request = new TransferRequest(uin, body, "wns.speed4test", false, false, 1,
				requestTimeout(), null, (byte) 0, 0, new OnDataSendListener() {
					@Override
					public void onDataSendSuccess(long senderId, int errCode, Object data, boolean hasMore) {
						SpeedTest.getInstance().updateSpeedTestState(SpeedTest.TaskState.Done);
					}

					@Override
					public void onDataSendFailed(long senderId, int errCode, String errMsg) {
						SpeedTest.getInstance().updateSpeedTestState(SpeedTest.TaskState.NotDone);
					}

					@Override
					public void onDataSendProgress(long senderId, boolean hasNext, byte[] data) {
					}
				});
		executeRequest(request);
	}

	// ----------------------------------------------------------------------------
	// Custom servers and state queries (WnsBinder)

	/**
	 * A debug, free-flow or no (null) custom server. A change closes the open sessions and opens
	 * new ones; waiting requests are kept and go to the new master.
	 */
	public synchronized void setCustomizeServer(CustomizeServer server) {
		// The same instance, or equal content, is no change. A null replacing null also returns
		// here.
		if (server == mCustomizeServer
				|| (server != null && mCustomizeServer != null && CustomizeServer.equals(mCustomizeServer, server))) {
			return;
		}
		WnsLog.i(TAG, "setCustomizeServer " + (server == null ? null : server.getType() + " " + server.getAccAddress()));
		mCustomizeServer = server;
		// Rebuilt from the new server on the next open.
		mCustomServerMgr = null;
		// With no session open, nothing opens now; the next request opens with the new server.
		if (mState != NO_SESSION_STATE) {
			closeAll();
			open(mUin);
		}
	}

	/**
	 * @return Const.ServerState: 0 not connected, 1 connecting, 2 connected
	 */
	public synchronized int getServerState() {
		return toServerState(mState);
	}

	/**
	 * @return Const.ServiceNetInfo.NetType of the custom server, or release for the default servers
	 */
	public synchronized int getNetType() {
		String type = customServerType();
		if (Const.Extra.WnsDebugIP.equals(type)) {
			return Const.ServiceNetInfo.NetType.NETTYPE_DEBUG;
		} else if (Const.Extra.WnsFreeFlowIp.equals(type) || Const.Extra.WnsFreeFlowDomain.equals(type)) {
			return Const.ServiceNetInfo.NetType.NETTYPE_FREEFLOW;
		}
		return Const.ServiceNetInfo.NetType.NETTYPE_RELEASE;
	}

	// ----------------------------------------------------------------------------
	// Helpers

	private void setState(int newState) {
		// The same state calls no listener and sends no event.
		if (newState == mState) {
			return;
		}
		int oldState = mState;
		mState = newState;
		WnsLog.i(TAG, "session state " + oldState + " -> " + newState);
		for (Long uin : mPushUins) {
			AbstractBizServant servant = bizServantFor(uin);
			if (servant != null) {
				servant.onSessionStateChanged(oldState, newState);
			}
		}
		int oldServerState = toServerState(oldState);
		int newServerState = toServerState(newState);
		// Only a change in the coarse server state reaches the app. For example, 3 -> 4 is
		// Connected -> Connected, so no event is sent.
		if (oldServerState != newServerState) {
			WnsNotify.sendEvent(Const.Event.SERVER_STATE_UPDATED, oldServerState,
					Integer.valueOf(newServerState));
		}
	}

	static int toServerState(int state) {
		switch (state) {
		case DETECT_SESSION_STATE:
		case REDIRECT_SESSION_STATE:
			return Const.ServerState.Connecting;
		case MASTER_SESSION_STATE:
		case MASTER_SLAVE_SESSION_STATE:
			return Const.ServerState.Connected;
		default:
			return Const.ServerState.NotConnected;
		}
	}

	private void setMaster(Session session) {
		mMaster = session;
		// Each new master is remembered by the manager of the current cycle. A failure to save is
		// only logged.
		if (mServerMgr != null) {
			try {
				mServerMgr.save(session.getServerProfile());
			} catch (Exception e) {
				WnsLog.e(TAG, "save server failed", e);
			}
		}
	}

	private boolean isMasterAvailable() {
		return (mState == MASTER_SESSION_STATE || mState == MASTER_SLAVE_SESSION_STATE)
				&& mMaster != null && mMaster.isAvailable();
	}

	/**
	 * Makes one new session per non-null profile. All of them join the list before the first one
	 * opens, because an open can fail at once and come back here through onSessionError.
	 */
	private void openSessions(ServerProfile[] profiles, List<Session> role, boolean allowRedirect) {
		if (profiles == null) {
			return;
		}
		List<Session> sessions = new ArrayList<Session>();
		List<ServerProfile> targets = new ArrayList<ServerProfile>();
		for (ServerProfile profile : profiles) {
			if (profile != null) {
				Session session = new Session();
				sessions.add(session);
				targets.add(profile);
				role.add(session);
			}
		}
		for (int i = 0; i < sessions.size(); i++) {
			Session session = sessions.get(i);
			boolean opened = false;
			try {
				opened = session.openSession(mUin, targets.get(i), allowRedirect);
			} catch (Throwable e) {
				WnsLog.e(TAG, "openSession failed", e);
			}
			// A session already removed (failed through onSessionError during openSession) is not
			// failed twice.
			if (!opened && role.contains(session)) {
				// Reason 1, the same as a connect failure.
				onOpenSessionFail(session, 1);
			}
		}
	}

	private boolean handleRequest(Session session, Request request) {
		try {
			return session.handleRequest(request);
		} catch (Throwable e) {
			// the connection may have no native side; Session then reports the error itself
			WnsLog.e(TAG, "handleRequest failed", e);
			return false;
		}
	}

	private void closeSession(Session session) {
		if (session == null) {
			return;
		}
		try {
			session.close();
		} catch (Throwable e) {
			WnsLog.e(TAG, "close session failed", e);
		}
	}

	private void closeSessions(List<Session> sessions) {
		// Copied and cleared first, so a callback triggered by close finds the session in no list
		// and only closes it.
		List<Session> copy = new ArrayList<Session>(sessions);
		sessions.clear();
		for (Session session : copy) {
			closeSession(session);
		}
	}

	private void closeIdleAbandoned() {
		Iterator<Session> it = mAbandoned.iterator();
		while (it.hasNext()) {
			Session session = it.next();
			if (session.isIdle()) {
				it.remove();
				closeSession(session);
			}
		}
	}

	private synchronized void closeAll() {
		// Cleared before the close for the same reason as the lists.
		Session master = mMaster;
		mMaster = null;
		closeSession(master);
		closeSessions(mCandidates);
		closeSessions(mSlaves);
		closeSessions(mAbandoned);
		// Set last, once every list is empty, so listeners see no session left.
		setState(NO_SESSION_STATE);
	}

	/**
	 * @param answered a logoff request sent by simpleLogOff has been answered (or failed)
	 */
	private synchronized void afterLogOff(boolean closeSession, boolean answered) {
		if (answered) {
			// Only logoffs counted in simpleLogOff are counted down here.
			mLogOffs--;
		}
		if (!closeSession) {
			return;
		}
		// The sessions stay while another push account remains or a logoff still awaits its
		// answer.
		if (!mPushUins.isEmpty() || mLogOffs > 0) {
			WnsLog.i(TAG, "log off: sessions stay open for " + mPushUins + ", logoffs pending " + mLogOffs);
			return;
		}
		closeAll();
		// Waiting requests get 520, wns not ready.
		failCache(520);
	}

	private void flushCache() {
		Request request;
		while ((request = mCache.poll()) != null) {
			// Expired requests get 515 rather than being sent late.
			if (request.isRequestTimeout()) {
				request.notifyError(515, "read time out");
			} else if (mMaster != null) {
				handleRequest(mMaster, request);
			} else {
				request.notifyError(520, "wns not ready");
			}
		}
	}

	private void failCache(int errCode) {
		String errMsg = com.tencent.wns.data.Error.getErrorMessage(errCode);
		Request request;
		while ((request = mCache.poll()) != null) {
			request.notifyError(errCode, errMsg);
		}
	}

	/**
	 * 519 when the device has no network, otherwise 520 (wns not ready).
	 */
	private static int noNetCode() {
		return NetworkDash.isAvailable() ? 520 : 519;
	}

	private void send(Request request, OnDataSendListener listener) {
		request.setReqeustTimeOut(requestTimeout());
		request.setCallback(listener);
		executeRequest(request);
	}

	private static int requestTimeout() {
		// Setting "RequestTimeout" is in ms, with a default of 60000 (60 s).
		return (int) ConfigManager.getInstance().getSetting().getLong("RequestTimeout", 60000L);
	}

	private static AbstractBizServant bizServantFor(long uin) {
		WnsBinder binder = WnsBinder.Instance;
		// Without a binder there is no servant.
		return binder == null ? null : binder.bizServantFor(uin);
	}

	private static boolean hasProfile(ServerProfile[] profiles) {
		if (profiles != null) {
			for (ServerProfile profile : profiles) {
				if (profile != null) {
					return true;
				}
			}
		}
		return false;
	}

	private static ServerProfile[] resetServerManager(IServerManager mgr) {
		try {
			// Passes true in the background, or when the manager asks for it, so remembered
			// servers are skipped.
			return mgr.reset(!WnsGlobal.isForeground() || mgr.isNeedReset());
		} catch (Exception e) {
			WnsLog.e(TAG, "reset server manager failed", e);
			return null;
		}
	}

	/**
	 * The custom server's type, or null when there is none or it has no address.
	 */
	private String customServerType() {
		if (mCustomizeServer == null || TextUtils.isEmpty(mCustomizeServer.getAccAddress())) {
			return null;
		}
		return mCustomizeServer.getType();
	}

	private IServerManager currentServerManager() {
		// Built once per custom server; setCustomizeServer clears it.
		if (mCustomServerMgr == null) {
			String type = customServerType();
			if (Const.Extra.WnsDebugIP.equals(type)) {
				mCustomServerMgr = new DebugServerManager(mCustomizeServer.getAccAddress());
			} else if (Const.Extra.WnsFreeFlowIp.equals(type)) {
				mCustomServerMgr = new FreeFlowServerManager(mCustomizeServer.getAccAddress());
			} else if (Const.Extra.WnsFreeFlowDomain.equals(type)) {
				mCustomServerMgr = new FreeFlow2ServerManager(mCustomizeServer);
			}
		}
		// With no custom server, or an unknown type, the default servers are used.
		return mCustomServerMgr != null ? mCustomServerMgr : MutiServerManager.Instance();
	}

	// ----------------------------------------------------------------------------
	// Tick: request timeouts of every session and of the cache

	private synchronized void startTick() {
		if (mTicker != null) {
			return;
		}
		mTicker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "Wns.SessionManager.Tick");
				thread.setDaemon(true);
				return thread;
			}
		});
		// Fixed delay: a slow tick pushes the next one back instead of piling up.
		mTicker.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					tick();
				} catch (Throwable e) {
					WnsLog.e(TAG, "tick failed", e);
				}
			}
		}, TICK_INTERVAL, TICK_INTERVAL, TimeUnit.MILLISECONDS);
	}

	private void tick() {
		List<Session> sessions = new ArrayList<Session>();
		List<Request> timeouts = new ArrayList<Request>();
		// Collects under the lock, then checks the sessions and fails the requests outside it,
		// because timeouts run user callbacks.
		synchronized (this) {
			if (mMaster != null) {
				sessions.add(mMaster);
			}
			sessions.addAll(mCandidates);
			sessions.addAll(mSlaves);
			sessions.addAll(mAbandoned);

			Iterator<Request> it = mCache.iterator();
			while (it.hasNext()) {
				Request request = it.next();
				if (request.isRequestTimeout()) {
					it.remove();
					timeouts.add(request);
				}
			}
			closeIdleAbandoned();
			// requests cached by a session that went down after the new master came up
			if (!mCache.isEmpty() && isMasterAvailable()) {
				flushCache();
			}
		}

		for (Session session : sessions) {
			try {
				session.checkRequestsTimeout();
			} catch (Throwable e) {
				WnsLog.e(TAG, "checkRequestsTimeout failed", e);
			}
		}
		for (Request request : timeouts) {
			request.notifyError(515, "read time out");
		}
	}

	// ----------------------------------------------------------------------------

	/**
	 * The single server given with WnsClient.setDebugIp: "host:port", or JSON {"ip", "port",
	 * "try_port"}. tcp first, then http; with try_port the other access ports (setting accPort) are
	 * tried as well. Server type 7: never redirected, never saved.
	 */
	private static class DebugServerManager extends IServerManager {
		private final List<ServerProfile> mServers = new ArrayList<ServerProfile>();
		private int mIndex = 0;

		DebugServerManager(String address) {
			String host = null;
			int port = -1;
			boolean tryPort = false;
			// The address must not be null.
			String text = address.trim();
			if (text.startsWith("{")) {
				try {
					JSONObject json = new JSONObject(text);
					host = json.optString("ip", null);
					port = json.optInt("port", -1);
					tryPort = json.optBoolean("try_port", false);
				} catch (JSONException e) {
					WnsLog.e(TAG, "debug server format error: " + address, e);
				}
			} else {
				// Splits at the last colon: "host:8080" gives host "host" and port 8080. A leading
				// colon (":8080") gives no host.
				int colon = text.lastIndexOf(':');
				if (colon > 0) {
					host = text.substring(0, colon).trim();
					try {
						port = Integer.parseInt(text.substring(colon + 1).trim());
					} catch (NumberFormatException e) {
						port = -1;
					}
				}
			}

			// An unusable address leaves the list empty, so isSupport is false and open falls back
			// to the default servers.
			if (TextUtils.isEmpty(host) || port <= 0 || port > 65535) {
				WnsLog.e(TAG, "debug server not usable: " + address);
				return;
			}
			addServer(host, port);
			if (tryPort) {
				// For example, port 8080 with accPort "80,443,8080" gives 8080 tcp, 8080 http, 80
				// tcp, 80 http, 443 tcp, 443 http.
				for (int other : accPorts()) {
					if (other != port) {
						addServer(host, other);
					}
				}
			}
		}

		private void addServer(String host, int port) {
			mServers.add(new ServerProfile(host, port, 1, 7));
			mServers.add(new ServerProfile(host, port, 2, 7));
		}

		private static List<Integer> accPorts() {
			List<Integer> ports = new ArrayList<Integer>();
			Object accPort = ConfigManager.getInstance().getSetting().getObject("accPort", null);
			if (accPort instanceof String) {
				for (String item : ((String) accPort).split(",")) {
					try {
						int port = Integer.parseInt(item.trim());
						// Out-of-range and repeated ports are dropped, and non-numeric items are
						// skipped.
						if (port > 0 && port <= 65535 && !ports.contains(port)) {
							ports.add(port);
						}
					} catch (NumberFormatException e) {
						// skip it
					}
				}
			}
			return ports;
		}

		@Override
		public synchronized ServerProfile[] reset(boolean isBackGroud) {
			// Starts again from the first server and hands out one per call. getNext returns null
			// once all of them have been tried.
			mIndex = 0;
			if (mServers.isEmpty()) {
				return new ServerProfile[0];
			}
			return new ServerProfile[] { mServers.get(mIndex++) };
		}

		@Override
		public boolean isNeedReset() {
			return false;
		}

		@Override
		public synchronized ServerProfile[] getNext(ServerProfile serverProfile, int failReason) {
			if (mIndex >= mServers.size()) {
				return null;
			}
			return new ServerProfile[] { mServers.get(mIndex++) };
		}

		@Override
		public boolean save(ServerProfile serverProfile) {
			// Debug servers are never remembered.
			return false;
		}

		@Override
		public boolean isSupport() {
			return !mServers.isEmpty();
		}
	}
}
