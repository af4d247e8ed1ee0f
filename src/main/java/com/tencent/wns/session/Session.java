/*
 * Runs one client session to a server over a TCP (protocol 1) or HTTP (protocol 2) connection and
 * reports its outcome to the SessionManager singleton. openSession creates and starts the
 * connection and posts MSG_CONNECT. OnMsgProc resolves the address and connects, OnConnect sends a
 * handshake, and HandShakeListener moves mCurState to available, failed or available with a
 * redirect profile. Requests are added to the RequestManager's pending list and posted as
 * MSG_HANDLE_REQUEST, then packaged and written by OnMsgProc. Received bytes go through WupBuffer
 * back into the RequestManager. Read timeouts accumulate in mReadTimeoutCount until a configured
 * threshold forces a reconnect.
 */
package com.tencent.wns.session;

import com.tencent.base.Global;
import com.tencent.base.os.info.AccessPoint;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.ServiceProvider;
import com.tencent.base.os.info.WifiDash;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.IpInfo;
import com.tencent.wns.config.IpInfoManager;
import com.tencent.wns.config.Operator;
import com.tencent.wns.data.protocol.HandShakeRequest;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.data.protocol.Request;
import com.tencent.wns.data.protocol.RequestManager;
import com.tencent.wns.data.protocol.RequestManagerSink;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.WnsCmdHandShakeRsp;
import com.tencent.wns.network.DomainManager;
import com.tencent.wns.network.HttpConnection;
import com.tencent.wns.network.IConnection;
import com.tencent.wns.network.IConnectionCallback;
import com.tencent.wns.network.TcpConnection;
import com.tencent.wns.service.WakeLockManager;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.util.TextUtil;
import com.tencent.wns.util.WupTool;

import java.util.regex.PatternSyntaxException;

public class Session implements IConnectionCallback, MsgProc {
	private final static String TAG = "Session";
	/**
	 * Message codes passed to the connection's PostMessage and dispatched back to OnMsgProc.
	 */
	private final static int MSG_CONNECT = 1;
	private final static int MSG_HANDLE_REQUEST = 2;
	private final static int MSG_CHECK_TIMEOUT = 3;
	private final static int MSG_DISCONNECT = 4;

	private IConnection mConn = null;
	private ServerProfile mServerProfile = null;
	/**
	 * Set only when a handshake response names a redirect IP different from the current profile's
	 * IP.
	 */
	private ServerProfile mRedictServerProfile = null;
	/**
	 * Sent in the handshake request; forced to false for server types 7, 8 and 9 whatever the
	 * caller passed.
	 */
	private boolean misAllowRedict = true;
	private RequestManager mReqMgr = null;
	private WupBuffer mWupBuffer = null;
	private long mUin = 0;// 登录账号

	/**
	 * Counts read timeouts since the last downstream data; any received packet or TLV resets it to
	 * 0, and so does reaching the threshold.
	 */
	private int mReadTimeoutCount = 0;// 读超时次数

	/**
	 * Stamped in MSG_CONNECT right before connect() is called; DNS wait, open cost and the connect
	 * statistic are all measured from it.
	 */
	private long mConnectStartTime = 0;// Session开启开始时间
	/**
	 * Handshake lifecycle: NO_INIT before opening or after a failure or error, INITING from
	 * openSession until the handshake result, INITED after success.
	 */
	private final static int HANDSHAKE_NO_INIT_STATE = 0;
	private final static int HANDSHAKE_INITING_STATE = 1;
	private final static int HANDSHAKE_INITED_STATE = 2;
	private int mCurState = HANDSHAKE_NO_INIT_STATE;
	/**
	 * Stamped on every request and prefixed to every log line; the RequestManager sink also
	 * reports it.
	 */
	private int mSessionNO = 0;

	private long mOpenSessionDoneTime = 0;
	private long mDnsWaitTime = 0;
	private boolean mCrossOpr = false;

    /**
     * Only read and written through isFirstHBBack/setFirstHBBack; nothing in this class sets it.
     */
    private boolean firstHBBack;
    /**
     * Updated on every handleRequest call, including handshakes and resends coming through the
     * RequestManager sink.
     */
    private long lastReqTime;

	/**
	 * mWBSink and mRMSink are field initializers, so they already hold their objects when this
	 * body passes them on. No connection exists until openSession.
	 */
	public Session() {
		mConn = null;// 连接
		mServerProfile = null;
		mReadTimeoutCount = 0;
		mSessionNO = SessionConst.generateSessionNO();
		mReqMgr = new RequestManager(mRMSink);
		// The second argument is 64 * 1024 = 65536.
		mWupBuffer = new WupBuffer(mWBSink, 64 * 1024);
		mCurState = HANDSHAKE_NO_INIT_STATE;
	}

	// connect and send handshake
	public boolean openSession(long uin, ServerProfile serverprofile,
			boolean isAllowRedict) {
		// Returns false only for a null profile or protocol 0. Otherwise it returns true even if
		// the connection could not start; that failure is reported separately.
		boolean bRet = true;
		if (serverprofile == null || serverprofile.getProtocol() == 0) {
			bRet = false;
		} else {
			mUin = uin;
			misAllowRedict = isAllowRedict;
			mReadTimeoutCount = 0;
			// On reopen, a new connection is built only when the protocol changes; with the same
			// protocol the existing connection object is reused as is.
			if (mServerProfile != null) {
				if (mServerProfile.getProtocol() != serverprofile.getProtocol()) {
					if (mConn != null) {
						mConn.stop();
					}

					if (serverprofile.getProtocol() == 1) {
						mConn = new TcpConnection(this);
					} else if (serverprofile.getProtocol() == 2) {
						mConn = new HttpConnection(this);
					}

					mServerProfile = serverprofile;
                    // In this protocol-switch path a start failure is only logged, not reported to
                    // SessionManager.
                    try {
                        if (mConn != null) {
                            mConn.start();
                        }
                    } catch (Throwable e) {
						WnsLog.e(TAG, "connection start failed", e);
                    }
				}
			} else {
				// First open: a protocol other than 1 or 2 leaves mConn null, so start() throws.
				// That exception is caught, started stays false, and error 562 is reported.
				if (serverprofile.getProtocol() == 1) {
					mConn = new TcpConnection(this);
				} else if (serverprofile.getProtocol() == 2) {
					mConn = new HttpConnection(this);
				}

				mServerProfile = serverprofile;
				boolean started = false;
                try {
                    started = mConn.start();
                } catch (Throwable e) {
					WnsLog.e(TAG, "connection start failed", e);
                }

				if (!started) {
					SessionManager.Instance().onSessionError(this, 562);
				}
			}

			mServerProfile = serverprofile;
			// These server types never follow handshake redirects.
			if (mServerProfile.getServerType() == 7
					|| mServerProfile.getServerType() == 8
					|| mServerProfile.getServerType() == 9) {
				misAllowRedict = false;// 不允许重定向
			}

			// Set before posting so isIdle and isWaiting return false while the connect and
			// handshake are in flight.
			mCurState = HANDSHAKE_INITING_STATE;
			postMessage(MSG_CONNECT, null, 0);
		}

		return bRet;
	}

	/**
	 * Times out every pending request with 515 but keeps the connection; the handshake request is
	 * removed first, so it gets no timeout notification.
	 */
	public void forceAllTImeout() {
		if (mReqMgr != null) {
			mReqMgr.removeHandshakeRequest();
			mReqMgr.forceAllTimeout(515, "forceAllTImeout");
		}
	}

	/**
	 * After mConn is nulled, postMessage fails, so later handleRequest calls return false with
	 * error 520 until openSession builds a new connection.
	 */
	public void close() {
		if (mReqMgr != null) {
			mReqMgr.removeHandshakeRequest();
			mReqMgr.forceAllTimeout(515, "close session");
		}

		if (mConn != null) {
			mConn.stop();
			mConn = null;
		}
	}

	/**
	 * Same as close() but the caller chooses the timeout reason code.
	 */
	public void close(int nReasson) {
		if (mReqMgr != null) {
			mReqMgr.removeHandshakeRequest();
			mReqMgr.forceAllTimeout(nReasson, "close session");
		}

		if (mConn != null) {
			mConn.stop();
			mConn = null;
		}
	}

	/**
	 * Asynchronous: the connection is only told to disconnect when MSG_DISCONNECT is processed,
	 * and the connection object stays in mConn.
	 */
	public void disConnect() {
		postMessage(MSG_DISCONNECT, null, 0);
	}

	public ServerProfile getServerProfile() {
		return mServerProfile;
	}

	// 返回重定向Profile
	public ServerProfile getRedictServerProfile() {
		return mRedictServerProfile;
	}

	/**
	 * With no requests nothing is posted and true is returned; otherwise the result is whether the
	 * post succeeded.
	 */
	public boolean checkRequestsTimeout() {
		boolean bRet = true;
		if (!mReqMgr.isEmpty()) {
			bRet = postMessage(MSG_CHECK_TIMEOUT, null, 0);
		}

		return bRet;
	}

	/**
	 * The timeout comes from the long setting "HandshakeTimeout" cast to int. The operator byte is
	 * the mobile provider's code, the WIFI code on Wi-Fi, or Unknown.
	 */
	private boolean sendHandShake() {
		WnsLog.d(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ "sendHandShake");
		int timeOut = (int) ConfigManager.getInstance().getSetting()
				.getLong("HandshakeTimeout");

		byte operator = Operator.Unknown.operatorCode();
		if (NetworkDash.isMobile()) {
			AccessPoint ap = NetworkDash.getAccessPoint();
			ServiceProvider provider = ap.getProvider();
			operator = Operator.getProviderCode(provider.getName());
		} else if (NetworkDash.isWifi()) {
			operator = Operator.WIFI.operatorCode();
		}

		HandShakeRequest handShakeReq = new HandShakeRequest(mUin,
				misAllowRedict, new HandShakeListener(),
				(byte) mServerProfile.getServerType(), operator, (byte) 0);
		handShakeReq.setReqeustTimeOut(timeOut);
		handShakeReq.setPriority((byte) 1);
		if (mReqMgr != null) {
			// Session id is reset to 0 so the handshake does not carry an id from an earlier
			// handshake.
			mReqMgr.setSessionId(0L);
		}
		return handleRequest(handShakeReq);
	}

	/**
	 * The request enters the pending list before being posted. OnMsgProc sends it only if it can
	 * still remove it from that list, so a request dropped from pending in between is never sent.
	 */
	public boolean handleRequest(Request request) {
		boolean ret = false;
		if (request == null) {
			WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
					+ "handleRequest request == null");
		} else {
			WnsLog.d(TAG, String.format("[Session No:%d] ", mSessionNO)
					+ String.format("[S:%d] ", request.getSeqNo())
					+ String.format("[C:%s] ", request.getCommand())
					+ "handleRequest");
              lastReqTime = System.currentTimeMillis();
			mReqMgr.addPendingRequest(request);
			request.setSessionNo(mSessionNO);
			ret = postMessage(MSG_HANDLE_REQUEST, request, 0);
			if (!ret) {
				// A full message queue or missing connection makes the request fail at once with
				// 520.
				request.notifyError(520, "wns not ready");
			}

			if (mConn != null) {
				// Called whether or not the post succeeded.
				mConn.wakeUp();
			}
		}
		return ret;
	}

	public boolean isNoRequest() {
		return mReqMgr.isEmpty();
	}

	public int getWeight() {
		return mReqMgr.getWeight();
	}

	/**
	 * Idle means no handshake is running, and once handshaken the request weight is 0. An unopened
	 * or failed session counts as idle.
	 */
	public boolean isIdle() {
		boolean bRet = false;
		switch (mCurState) {
		case HANDSHAKE_INITED_STATE:
			bRet = mReqMgr.getWeight() == 0;
			break;
		case HANDSHAKE_INITING_STATE:
			bRet = false;
			break;
		default:
			bRet = true;
			break;
		}
		return bRet;
	}

	/**
	 * Like isIdle, but once handshaken it asks whether every request has finished sending rather
	 * than whether any remain.
	 */
	public boolean isWaiting() {
		boolean bRet = false;
		switch (mCurState) {
		case HANDSHAKE_INITED_STATE:
			bRet = mReqMgr.isAllSendDone();
			break;
		case HANDSHAKE_INITING_STATE:
			bRet = false;
			break;
		default:
			bRet = true;
			break;
		}

		return bRet;
	}

	// 返回可用状态
	public boolean isAvailable() {
		// Only the handshaken state counts as available.
		boolean bRet = false;
		switch (mCurState) {
		case HANDSHAKE_INITED_STATE: {
			bRet = true;
			break;
		}
		default: {
			bRet = false;
			break;
		}
		}
		return bRet;
	}

	public boolean isCrossOpr() {
		return mCrossOpr;
	}

	// 建立Session耗时多长
	public long getOpenSessionTimecost() {
		// Example: mConnectStartTime 1000 and mOpenSessionDoneTime 1350 give 350 ms. Before the
		// first connect or result, either value may still be 0.
		return mOpenSessionDoneTime - mConnectStartTime;
	}

	public long getDnsWaitTime() {
		return mDnsWaitTime;
	}

	// Session建立好回调
	public void onOpenSessionSuccess(int retInfo) {
		// retInfo 0 means a normal open; HandShakeListener passes 1 when mRedictServerProfile was
		// just set for a redirect.
		mOpenSessionDoneTime = System.currentTimeMillis();
		mCurState = HANDSHAKE_INITED_STATE;
		SessionManager.Instance().onOpenSessionSuccess(this, retInfo);
	}

	// Session建立失败回调
	public void onOpenSessionFail(int failReason) {
		// Reasons used here: 1 for no profile, unresolved domain or connect failure; 2 for
		// handshake errors or undecodable responses; 3 for error 526 during the handshake.
		mOpenSessionDoneTime = System.currentTimeMillis();
		mCurState = HANDSHAKE_NO_INIT_STATE;
		SessionManager.Instance().onOpenSessionFail(this, failReason);
	}

	/** IConnectionCallback */
	@Override
	public boolean onStart() {
        // Names the current thread after the protocol; any other protocol leaves the name
        // unchanged.
        if (mServerProfile != null && mServerProfile.getProtocol() == 1 ) {
            Thread.currentThread().setName("TcpSession");
        } else if (mServerProfile != null && mServerProfile.getProtocol() == 2){
            Thread.currentThread().setName("HttpSession");
        }
		return true;
	}

	@Override
	public boolean OnConnect(boolean bSuccess, int nErrno) {
		// The statistic is recorded for both outcomes; a failed connect ends the open with reason
		// 1.
		if (bSuccess) {
			connectStatistic(nErrno);
			sendHandShake();
		} else {
			connectStatistic(nErrno);
			onOpenSessionFail(1);
		}
		return true;
	}

	@Override
	public boolean OnDisconnect() {
		WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ "OnDisconnect");
		// Clearing the buffer keeps a partial packet from the old connection from being joined to
		// bytes from a new one.
		mWupBuffer.reset();
		if (mReqMgr != null) {
			mReqMgr.removeHandshakeRequest();
			// Ordinary requests are handed to remainRequest; the handshake was dropped just
			// before, so a new one is sent on the next connect.
			mReqMgr.remainRequest();
		}
		return true;
	}

	@Override
	public boolean onError(int dwErrno) {
		WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ "onError socketStatus " + dwErrno);
		// After the handshake, an error drops the session to NO_INIT but keeps its requests.
		// During the handshake it becomes an open failure: 526 gives reason 3, anything else
		// reason 2. In NO_INIT it is only logged.
		switch (mCurState) {
		case HANDSHAKE_INITED_STATE: {
			mCurState = HANDSHAKE_NO_INIT_STATE;
			mReqMgr.remainRequest();
			SessionManager.Instance().onSessionError(this, dwErrno);
			break;
		}
		case HANDSHAKE_INITING_STATE: {
			mReqMgr.removeHandshakeRequest();
			if (dwErrno == 526) {
				onOpenSessionFail(3);
			} else {
				onOpenSessionFail(2);
			}
			break;
		}
		default: {
			WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
					+ "onError wrong state = " + mCurState);
			break;
		}
		}
		return true;
	}

	@Override
	public boolean OnTimeOut(int dwSeqNo, int nReason) {
		WnsLog.d(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ "OnTimeOut seqNo = " + dwSeqNo + ",reason = " + nReason);
		// 强制重连
		if (nReason == 514) {
			// The state is set before reporting so the session is no longer available when
			// SessionManager handles 514.
			mCurState = HANDSHAKE_NO_INIT_STATE;
			disConnect();
			SessionManager.Instance().onSessionError(this, 514);
		}
		// 重新发包
		else if (nReason == 527 || nReason == 515) {
			// Timeouts 527 and 515 count toward the forced-reconnect threshold. Timeout 530, which
			// comes from WupBuffer's OnAddTimeOut, is passed to addReadTimeout and not counted.
			mReqMgr.notifyReadTimeout(dwSeqNo);
			++mReadTimeoutCount;
			checkIsReadTimeOutTooMany();
		} else if (nReason == 530) {
			mReqMgr.addReadTimeout(dwSeqNo);
		}
		return true;
	}

	@Override
	public boolean OnRecv(byte[] pcBuf) {
		// Always true when mWupBuffer is null; false when appending throws.
		boolean ret = true;
		if (mWupBuffer != null) {
			int seq = -1;
			try {
				// In the background a wake lock lasting "WakeLockOnRecvLife" ms (default 1000)
				// covers parsing. The finally block releases whatever seq was obtained, or -1 if
				// none.
				if (!WnsGlobal.isForeground()) {
					seq = WakeLockManager.getInstance().acquire(Global.getContext(),
							ConfigManager.getInstance().getSetting().getLong("WakeLockOnRecvLife", 1000L));
				}

				mWupBuffer.append(pcBuf);
			} catch (WnsSocketExecption e) {
				WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
						+ "OnRecv", e);
				disConnect();
				// A socket-level parse error disconnects and is then treated like a connection
				// error carrying its own code.
				onError(e.errCode);
				ret = false;
			} catch (Exception e) {
				WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
						+ "OnRecv", e);
				ret = false;
			} finally {
				WakeLockManager.getInstance().release(seq);
			}
		}
		return ret;
	}

	@Override
	public boolean onSendBegin(int dwSeqNo) {
		return mReqMgr.onSendBegin(dwSeqNo);
	}

	@Override
	public boolean onSendEnd(int dwSeqNo) {
		boolean ret = mReqMgr.onSendEnd(dwSeqNo);
		// Once the handshake is done and every send has finished, SessionManager is told the
		// session can take more work.
		if (isWaiting()) {
			SessionManager.Instance().onIdle();
		}

		return ret;
	}

	@Override
	public void OnMsgProc(int uMsg, Object lParam, int wParam) {
		switch (uMsg) {
		case MSG_CONNECT: {
			if (mServerProfile == null) {
				WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
						+ "OnMsgProc mServerProfile == null!!!");
				onOpenSessionFail(1);
				break;
			}

			// DNS wait is the time from here to mConnectStartTime. Example: start 5000, lookup
			// done at 5040, gives mDnsWaitTime 40.
			long ndsStartTime = System.currentTimeMillis();
			String ip;
			if (TextUtil.isIpFormat(mServerProfile.getServerIP())) {
				ip = mServerProfile.getServerIP();
			} else {
				// Domain names are resolved through DomainManager; a null answer fails the open
				// with reason 1 and no connect is tried.
				ip = DomainManager.Instance().getDomainIP(
						mServerProfile.getServerIP());
				if (ip == null) {
					onOpenSessionFail(1);
					break;
				}
			}

			WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO)
					+ "connect " + mServerProfile);

			mConnectStartTime = System.currentTimeMillis();
			mDnsWaitTime = mConnectStartTime - ndsStartTime;

			// The connect timeout is the long setting "ConnectTimeout" cast to int.
			int timeOut = (int) ConfigManager.getInstance().getSetting()
					.getLong("ConnectTimeout");
			if (mConn != null) {
				mConn.connect(ip, mServerProfile.getServerPort(),
						mServerProfile.getProxyIP(),
						mServerProfile.getPorxyPort(), timeOut, 0);
			}
			break;
		}
		case MSG_HANDLE_REQUEST: {
			Request request = (Request) lParam;
			// The request is processed only if removing it from the pending list returns it.
			if (request != null && (mReqMgr == null
					|| mReqMgr.removePendingRequest(request) != null)) {
				if (mServerProfile != null
						&& mServerProfile.getProtocol() == 2) {
					// HTTP connections turn off session-id support before the request is packaged.
					mReqMgr.setSessionIdSupported(false);
				}

				byte[] sendBuf = mReqMgr.handleRequest(request);
				// If packaging fails, an ordinary request gets 526. A handshake is rebuilt once
				// with a fresh listener and session id 0, and if that also fails the original
				// handshake request gets 526.
				if (sendBuf == null) {
					if (!"wns.handshake".equals(request.getCommand())) {
						request.notifyError(526, "wns package error");
						break;
					} else {
						int timeOut = (int) ConfigManager.getInstance()
								.getSetting().getLong("HandshakeTimeout");
						byte operator = Operator.Unknown.operatorCode();
						if (NetworkDash.isMobile()) {
							AccessPoint ap = NetworkDash.getAccessPoint();
							ServiceProvider provider = ap.getProvider();
							operator = Operator.getProviderCode(provider
									.getName());
						} else if (NetworkDash.isWifi()) {
							operator = Operator.WIFI.operatorCode();
						}

						HandShakeRequest handShakeReq = new HandShakeRequest(
								mUin, misAllowRedict, new HandShakeListener(),
								(byte) mServerProfile.getServerType(),
								operator, (byte) 0);
						handShakeReq.setReqeustTimeOut(timeOut);
						if (mReqMgr != null) {
							mReqMgr.setSessionId(0L);
						}

						sendBuf = mReqMgr.handleRequest(handShakeReq);
						if (sendBuf == null) {
							request.notifyError(526, "wns package error");
							break;
						}
						// From here on the rebuilt handshake, not the failed one, is stamped and
						// sent.
						request = handShakeReq;
					}
				}

				// 更新request的debugInfo
				request.setServerIP(mConn.getServerIP());
				// These fields are taken from mConn, so mConn must be non-null when a request is
				// dispatched.
				request.setServerPort(mConn.getServerPort());
				request.setPushQueueTime(System.currentTimeMillis());
				request.setProtocol(mConn.getConnectionType());
				// The request's seq number is passed so the connection's send-begin, send-end and
				// timeout callbacks can be matched back to it.
				mConn.SendData(sendBuf, request.getSeqNo(),
						request.getSendTimeout(), request.getRecvTimeout());
			}

			break;
		}
		case MSG_CHECK_TIMEOUT: {
			// checkRequestsTimeout returns how many requests timed out; that number is added to
			// the running count before the threshold test.
			mReadTimeoutCount += mReqMgr.checkRequestsTimeout();
			checkIsReadTimeOutTooMany();
			break;
		}
		case MSG_DISCONNECT: {
			if (mConn != null) {
				mConn.disconnect();
			}
			break;
		}
		default: {
			WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
					+ "OnMsgProc unknow uMsgID = " + uMsg);
			break;
		}
		}
	}

	// 发消息内部接口
	private boolean postMessage(int uMsg, Object lParam, int wParam) {
		// Returns false when there is no connection, when PostMessage refuses the message, or when
		// it throws a NullPointerException.
		boolean ret = false;
		if (mConn == null) {
			WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
					+ "postMessage " + uMsg + " mConn == null!!!!");
		} else {
			try {
				ret = mConn.PostMessage(uMsg, lParam, wParam, this);
				if (!ret) {
					WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
							+ "mMessage must be full!!!!uMsg = " + uMsg);
				}
			} catch (java.lang.NullPointerException e) {
				// 忽略空指针异常, 返回false
			}
		}
		return ret;
	}

	// 检查读超时包是否超过阈值
	private void checkIsReadTimeOutTooMany() {
		// Example with threshold 3: counts 1 and 2 do nothing. At 3 the session disconnects, keeps
		// its requests, resets the count to 0 and reports 515.
		if (mReadTimeoutCount >= ConfigManager.getInstance().getSetting()
				.getLong("TimeoutRetryThreshold")) {
			WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
					+ "checkIsReadTimeOutTooMany mReadTimeoutCount = "
					+ mReadTimeoutCount + ",force reconnect");
			disConnect();
			mReqMgr.remainRequest();
			mReadTimeoutCount = 0;
			SessionManager.Instance().onSessionError(this, 515);
		}
	}

	/**
	 * Runs only while the network is available. For HTTP profiles only successful connects (nErrno
	 * 0) are recorded.
	 */
	private void connectStatistic(int nErrno) {
		if (NetworkDash.isAvailable()) {
			if (mServerProfile == null
					|| mServerProfile.getProtocol() != 2
					|| nErrno == 0) {
				// Cell level is used on mobile networks; otherwise the Wi-Fi level is used.
				String signalStrength = "";
				if (NetworkDash.isMobile()) {
					signalStrength += "signalStrength = "
							+ NetworkDash.getCellLevel();
				} else {
					signalStrength += "signalStrength = "
							+ WifiDash.getSignalLevel();
				}
				String detail = "connect result:[" + mServerProfile + ", "
						+ signalStrength;
				long cost = System.currentTimeMillis() - mConnectStartTime;

				int errCode = nErrno;
				// Success codes depend on server type: 1 to 6 map to 541 to 546, 8 maps to 572,
				// and every other type maps to 0.
				if (nErrno == 0) {
					switch (mServerProfile.getServerType()) {
					case 1:
						errCode = 541;
						break;
					case 2:
						errCode = 542;
						break;
					case 3:
						errCode = 543;
						break;
					case 4:
						errCode = 544;
						break;
					case 5:
						errCode = 545;
						break;
					case 6:
						errCode = 546;
						break;
					case 8:
						errCode = 572;
						break;
					default:
						errCode = 0;
						break;
					}
					WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO)
							+ detail + ",timecost = " + cost + "ms"
							+ ",errorCode = " + errCode + "]");
				} else {
					// Failure codes depend on the app's runtime state: foreground 564, background
					// 565, power saving 566. Any other state keeps the raw nErrno.
					WnsGlobal.RuntimeState runtimeState = WnsGlobal
							.getRuntimeState();
					if (runtimeState == WnsGlobal.RuntimeState.Foreground) {
						errCode = 564;
					} else if (runtimeState == WnsGlobal.RuntimeState.Background) {
						errCode = 565;
					} else if (runtimeState == WnsGlobal.RuntimeState.PowerSaving) {
						errCode = 566;
					}
					WnsLog.w(TAG, String.format("[Session No:%d] ", mSessionNO)
							+ detail + ",timecost = " + cost + "ms"
							+ ",errorCode = " + errCode + "]");
				}

				// Without a connection the statistic records an empty IP and port 0.
				String serverIP = (mConn != null) ? mConn.getServerIP() : "";
				int serverPort = (mConn != null) ? mConn.getServerPort() : 0;
				Statistic data = AccessCollector.getInstance().create();
				data.setValue(Statistic.CommandId, "wns.internal.connect");
				data.setValue(Statistic.ServerIP, serverIP);
				data.setValue(Statistic.Port, serverPort);
				data.setValue(Statistic.ToUIN, mUin);
				data.setValue(Statistic.TimeCost, cost);
				data.setValue(Statistic.ResultCode_i, errCode);
				data.setValue(Statistic.Detail, detail);
				AccessCollector.getInstance().collect(data);

				// 新APN下的首次连接统计
				if (SessionConst.isNewApn()) {
					// Same record as above, reported a second time under its own command id.
					data = AccessCollector.getInstance().create();
					data.setValue(Statistic.CommandId, "wns.internal.connect.first");
					data.setValue(Statistic.ServerIP, serverIP);
					data.setValue(Statistic.Port, serverPort);
					data.setValue(Statistic.ToUIN, mUin);
					data.setValue(Statistic.TimeCost, cost);
					data.setValue(Statistic.ResultCode_i, errCode);
					data.setValue(Statistic.Detail, detail);
					AccessCollector.getInstance().collect(data);
				}
			}
		}
	}

	// 设置WiFi下运营商
	private void setWifiOperator(String clientInfo) {
		// clientInfo is split on "/": the first item becomes the client IP and the last must parse
		// as the operator number. Example: "A/B/5" gives client IP "A" and operator 5. A
		// non-numeric last item returns after the client IP is already set.
		IpInfoManager ipInfoMgr = ConfigManager.getInstance()
				.getIpInfoManager();
		if (ipInfoMgr != null) {
			String[] itemList = null;
			try {
				itemList = clientInfo.split("/");
			} catch (PatternSyntaxException e) {
				return;
			}

			if (itemList != null && itemList.length >= 1) {
				// 设置来源Ip
				AccessCollector.getInstance().setClientIP(itemList[0]);

				// 设置运营商
				String strOperatorString = itemList[itemList.length - 1];
				int operator;
				try {
					operator = Integer.parseInt(strOperatorString);
				} catch (NumberFormatException e) {
					return;
				}

				ipInfoMgr.setOperator(operator);
				doNetMatchStatistic(operator);
			}
		}
	}

	// 进行运营商匹配统计
	private void doNetMatchStatistic(int ispFromClientInfo) {
		// Only reported off Wi-Fi. Server operator numbers 8, 5 and 3 map to the CMCC, Unicom and
		// CMCT codes; any other number stays 0.
		if (!NetworkDash.isWifi()) {
			int ispFromWns = 0;
			if (ispFromClientInfo == 8) {
				ispFromWns = Operator.CMCC.operatorCode();
			} else if (ispFromClientInfo == 5) {
				ispFromWns = Operator.Unicom.operatorCode();
			} else if (ispFromClientInfo == 3) {
				ispFromWns = Operator.CMCT.operatorCode();
			}

			int ispFromAPN = convertToIsp(NetworkDash.getProvider());
			int ispFromMCC = convertToIsp(NetworkDash.getProvider(true));

			// matchcode bit 1 is set when the server value differs from the MCC value, bit 2 when
			// it differs from the APN value, and bit 0 when APN and MCC differ. Example: server
			// differs from both while APN equals MCC, giving 2 | 4 = 6.
			int matchcode = (ispFromWns == ispFromMCC ? 0 : 1) << 1;
			matchcode |= (ispFromWns == ispFromAPN ? 0 : 1) << 2;
			matchcode |= (ispFromAPN == ispFromMCC ? 0 : 1);
			String mcc = NetworkDash.getIMSI();

			Statistic data = AccessCollector.getInstance().create();
			data.setValue(Statistic.CommandId, "wns.internal.netmatchinfo");
			data.setValue(Statistic.ResultCode_i, matchcode);
			data.setValue(Statistic.Detail,
					ispFromWns + "|" + NetworkDash.getApnName() + "|" + mcc);
			data.setValue(Statistic.ToUIN, mUin);
			AccessCollector.getInstance().collect(data);
		}
	}

	/**
	 * Maps the three named providers to 1, 2 and 3; null or any other provider gives 0.
	 */
	private int convertToIsp(ServiceProvider p) {
		int isp = 0;
		if (p != null) {
			if (p == ServiceProvider.CHINA_MOBILE) {
				isp = 1;// 移动
			} else if (p == ServiceProvider.CHINA_UNICOM) {
				isp = 2;// 联通
			} else if (p == ServiceProvider.CHINA_TELECOM) {
				isp = 3;// 电信
			}
		}

		return isp;
	}

	public int getSessionNO() {
		return mSessionNO;
	}

	// 修改SessionNO接口
	public void setSessionNO(int sessionNo) {
		mSessionNO = sessionNo;
	}

	// WupBuffer回调接口定义
	private WupBufferSink mWBSink = new WupBufferSink() {
		@Override
		public boolean OnRecvDownStream(byte[] pcBuf) {
			mReadTimeoutCount = 0;
			return mReqMgr.OnRecv(pcBuf);
		}

		@Override
		public boolean OnRecvTlv(boolean isCompressed, boolean isLast,
				int uncompressLen, byte[] pcBuf) {
			mReadTimeoutCount = 0;
			return mReqMgr.onTlvRecv(isCompressed, isLast, uncompressLen, pcBuf);
		}

		@Override
		public boolean OnAddTimeOut(int dwSeqNo) {
			// Buffer-detected timeouts go through OnTimeOut with reason 530.
			return OnTimeOut(dwSeqNo, 530);
		}
	};

	// RequestManager回调接口定义
	private RequestManagerSink mRMSink = new RequestManagerSink() {
		@Override
		public boolean isSendDone(int dwSeqNo) {
			// With no connection, no send is ever reported as done.
			return (mConn != null) ? mConn.isSendDone(dwSeqNo) : false;
		}

		@Override
		public boolean reSend(Request request) {
			// Resent requests go back through handleRequest, so they are re-added to the pending
			// list and posted again.
			return handleRequest(request);
		}

		@Override
		public int getSessionNo() {
			return mSessionNO;
		}

        @Override
        public void onSessionError(int socketStatus) {
            // Socket errors found by the RequestManager take the same state-based path as
            // connection errors.
            Session.this.onError(socketStatus);
        }
    };

	private class HandShakeListener implements OnDataSendListener {

		@Override
		public void onDataSendProgress(long senderId, boolean hashNext,
				byte[] buff) {
		}

		@Override
		public void onDataSendSuccess(long senderId, int errCode, Object data,
				boolean hasMore) {
			// A null response object is ignored and leaves the state unchanged. An empty business
			// buffer counts as success without a redirect.
			if (data != null) {
				QmfDownstream downstream = (QmfDownstream) data;
				if (downstream.BusiBuff == null
						|| downstream.BusiBuff.length == 0) {
					onOpenSessionSuccess(0);
					return;
				}

				WnsCmdHandShakeRsp handShakeRep = WupTool.decodeWup(
						WnsCmdHandShakeRsp.class, downstream.BusiBuff);
				if (handShakeRep == null) {
					onOpenSessionFail(2);
				} else {
					// 更新运营商信息
					if (handShakeRep.clientinfo != null
							&& handShakeRep.clientinfo.length() >= 1) {
						setWifiOperator(handShakeRep.clientinfo);
					}

					// Only the value 1 marks the session as cross-operator.
					mCrossOpr = (handShakeRep.cross_opr == 1);

					WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO)
							+ String.format("[S:%d] ", downstream.Seq)
							+ "HandShake success [clientinfo = "
							+ handShakeRep.clientinfo + ",uprinciple = "
							+ (int) handShakeRep.uprinciple + ",cross_opr = "
							+ (int) handShakeRep.cross_opr + "]");

					// Only the first redirect entry is used and the list is then cleared. If its
					// IP equals the current server IP, the session opens normally; otherwise a
					// redirect profile with server type 2 is stored and success is reported with
					// 1.
					if (handShakeRep.redirect != null && handShakeRep.redirect.size() > 0) {
						IpInfo ipInfo = IpInfoManager.toIpInfo(
								handShakeRep.redirect.get(0), 0);
						handShakeRep.redirect.clear();
						if (mServerProfile.getServerIP().equals(ipInfo.ip)) {
							onOpenSessionSuccess(0);
						} else {
							WnsLog.w(TAG, "HandShake need redirect ip = "
									+ ipInfo.ip + ", port = " + ipInfo.port);
							mRedictServerProfile = new ServerProfile(ipInfo.ip,
									ipInfo.port, mServerProfile.getProxyIP(),
									mServerProfile.getPorxyPort(),
									mServerProfile.getProtocol(), 2);
							onOpenSessionSuccess(1);
						}
					} else {
						onOpenSessionSuccess(0);
					}
				}
			}
		}

		@Override
		public void onDataSendFailed(long senderId, int errCode, String msg) {
			onOpenSessionFail(2);
		}

	}


    public boolean isFirstHBBack() {
        return firstHBBack;
    }

    public void setFirstHBBack(boolean firstHBBack) {
        this.firstHBBack = firstHBBack;
    }

    public long getLastReqTime() {
        return lastReqTime;
    }
}
