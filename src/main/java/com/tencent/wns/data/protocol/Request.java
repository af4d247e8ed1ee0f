/*
 * Packs one request for the access server and tracks it until its result. The constructor fixes
 * the seq, start time, timeout and, for the anonymous uin, the anonymous id. executeRequest takes
 * the body from getBusiData, asks getCryptor for the cipher (which may also fill b2ticket), picks
 * the encryption type and header ticket, builds a QmfUpstream, WUP-encodes it, optionally zips,
 * encrypts and hands the bytes to Stream.encode. Callers then record server, timing and size
 * through setters and report back through requestSuccess, requestFailed or requestTlvSuccess,
 * while onRequestComplete and statistic log and report what was recorded.
 */
package com.tencent.wns.data.protocol;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.auth.AuthManager;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.WnsCmdMap;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfTokenInfo;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfUpstream;
import com.tencent.wns.jce.QMF_PROTOCAL.RetryInfo;
import com.tencent.wns.oauth.OAuthToken;
import com.tencent.wns.service.AnonymousBizServant;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.util.DeviceInfos;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.compress.CompressionFactory;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;
import com.tencent.wns.util.crypt.WNSCryptor;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to the access server. A subclass gives the command, the body (getBusiData) and what
 * to do with the reply; executeRequest packs it into a WNS packet (see Stream).
 */
public abstract class Request {
	private static final String TAG = "Request";
	/** Seq values start at 1; the parser treats a seq below 1 as unset. */
	private static final AtomicInteger SEQ = new AtomicInteger(0);
	/** Token kind of the refresh token (the access token is 0xc1). */
	private static final int TOKEN_TYPE_REFRESH = 0xc0;

	/**
	 * With no listener set, failures and TLV chunks are dropped without notice.
	 */
	protected OnDataSendListener mCallback = null;
	protected int mSessionNO = 0;
	protected boolean mHasTlv = false;
	protected A2Ticket a2ticket = null;
	protected B2Ticket b2ticket = null;
	protected String anonymousId = null;
	protected QmfDownstream stream = null;

	/** Set by TransferRequest: allows a TLV reply, retry info and the token kind to send. */
	boolean tlvAllowed = false;
	RetryInfo retryInfo = null;
	int tokenType = 0;

	/**
	 * Taken once in the constructor, so every packing of this object carries the same seq.
	 */
	private final int seqNo;
	private String command = null;
	private long uin;
	/**
	 * Starts equal to uin; setResponseUin changes only the uin the listener is told, not the one
	 * packed.
	 */
	private long responseUin;
	private int loginType = 0;
	private String openId = null;
	private boolean needResponse = true;
	private boolean needCompress = false;
	private byte priority = 0;
	/**
	 * Milliseconds; the config "RequestTimeout" value, 60000 when unset, cast to int.
	 */
	private int requestTimeout;
	/**
	 * Grows with each addTimeOut call and is added to requestTimeout by isRequestTimeout.
	 */
	private long addedTimeout = 0;
	private boolean hasAddTimeout = false;
	/**
	 * Base for the timeout check, the logged cost and the reported TimeCost.
	 */
	private final long initTime;

	private String serverIP = null;
	private int serverPort = 0;
	private long pushQueueTime = 0;
	private int protocol = 0;
	private long sendBeginTime = 0;
	private long sendEndTime = 0;
	private long recvBeginTime = 0;
	private long recvTime = 0;
	private long recvEndTime = 0;
	/**
	 * volatile, so a write by sent() on one thread is seen by isSent() on another without a lock.
	 */
	private volatile boolean sent = false;

	private int requestSize = 0;
	private int responseSize = 0;
	private int tlvLength = 0;
	private int resultCode = 0;
	private long completeTime = 0;

	public Request(long uin) {
		this.uin = uin;
		this.responseUin = uin;
		// incrementAndGet makes the first request seq 1, the next 2, with no two threads getting
		// the same value.
		this.seqNo = SEQ.incrementAndGet();
		this.initTime = System.currentTimeMillis();
		this.requestTimeout = (int) ConfigManager.getInstance().getSetting().getLong("RequestTimeout", 60000L);
		// every packet of the anonymous account carries its anonymous id
		if (uin == Const.Login.AnonymousUin) {
			try {
				// Any failure here only logs: the request goes on without an anonymous id, and
				// getTokenInfo then uses the login-type path.
				AnonymousBizServant servant = (AnonymousBizServant) WnsBinder.Instance.bizServantFor(Const.Login.AnonymousUin);
				if (servant != null) {
					anonymousId = servant.getAnonymousId();
				}
			} catch (Exception e) {
				WnsLog.w(TAG, "no anonymous id", e);
			}
		}
	}

	abstract void requestSuccess(QmfDownstream rsp);

	/**
	 * Default: the failure goes to the listener (GetUidAnonyRequest relies on it).
	 */
	void requestFailed(int errCode, String errMsg) {
		if (mCallback != null) {
			mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
		}
	}

	abstract byte[] getBusiData();

	/**
	 * Default packet cipher: TEA with the account's B2 GT key when a whole B2 ticket is stored,
	 * otherwise plain.
	 */
	protected Cryptor getCryptor() {
		return getB2Cryptor();
	}

	/**
	 * The default rule, also open to subclasses whose own getCryptor differs.
	 */
	final Cryptor getB2Cryptor() {
		// Side effect that executeRequest relies on: the looked-up ticket is left in b2ticket, and
		// its B2 bytes become the header ticket.
		b2ticket = TicketDB.getLocalB2Ticket(getUIN());
		// All three parts are needed; a ticket with B2 but no GT key falls back to plain packets,
		// which executeRequest marks as type 2.
		if (b2ticket != null && b2ticket.getB2() != null && b2ticket.getB2Gt() != null) {
			return new WNSCryptor((byte) 1, b2ticket.getB2Gt());
		}
		return new EmptyCryptor();
	}

	protected void buildExtraData(UniAttribute attr) {
	}

	protected boolean requestSessionIdSupported() {
		return true;
	}

	void requestTlvSuccess(boolean isLast, byte[] tlvBuf) {
		if (mCallback != null) {
			mCallback.onDataSendProgress(getResponseUin(), !isLast, tlvBuf);
		}
	}

	/**
	 * Packs the request. With a session id that has not changed, QUA, device info and token are
	 * left out: the server keeps them under the id. Returns null on any failure.
	 */
	public byte[] executeRequest(long sessionId, boolean sessionIdChanged) {
		try {
			byte[] busi = getBusiData();
			// A null body is sent as an empty one rather than failing.
			if (busi == null) {
				busi = new byte[0];
			}

			// Cleared before getCryptor so a ticket from an earlier packing is never put in this
			// header; only what getCryptor sets now is used.
			a2ticket = null;
			b2ticket = null;
			Cryptor cryptor = getCryptor();
			if (cryptor == null) {
				WnsLog.e(TAG, String.format("[S:%d] ", seqNo) + "no cryptor");
				return null;
			}
			byte encType = 0;
			byte[] ticket = null;
			// Example: a B2 cipher of type 1 sends the B2 bytes; type 3 sends the ST sig from
			// a2ticket; a plain cipher gives type 2 and no ticket; any other Cryptor leaves type 0
			// and no ticket.
			if (cryptor instanceof WNSCryptor) {
				encType = ((WNSCryptor) cryptor).getEncType();
				if (encType == 1 && b2ticket != null) {
					ticket = b2ticket.getB2();
				} else if (encType == 3 && a2ticket != null) {
					// the ST ticket carries the ST key for the server
					ticket = a2ticket.getStSig();
				}
			} else if (cryptor instanceof EmptyCryptor) {
				encType = 2;
			}

			// A subclass that turns session ids off always sends 0; the cast keeps the low 32 bits
			// of the id.
			int sid = requestSessionIdSupported() ? (int) sessionId : 0;
			// Example: sid 0 gives a full packet, and so does sid 7 with sessionIdChanged true;
			// sid 7 with false gives the lean one.
			boolean full = sid == 0 || sessionIdChanged;

			UniAttribute attr = new UniAttribute();
			attr.setEncodeName("utf-8");
			buildExtraData(attr);

			QmfUpstream up = new QmfUpstream();
			up.Seq = seqNo;
			up.Appid = getAppID();
			up.Uin = getUIN();
			up.ServiceCmd = WnsCmdMap.instance().enableShortCommand()
					? WnsCmdMap.instance().getShortCommand(getCommand()) : getCommand();
			up.BusiBuff = busi;
			// An attribute set left empty by buildExtraData sends no Extra at all.
			up.Extra = attr.isEmpty() ? null : attr.encode();
			// null unless TransferRequest set it.
			up.Retry = retryInfo;
			if (full) {
				up.Qua = getQUA();
				up.DeviceInfo = DeviceInfos.getInstance().getSimpleDeviceInfos(false);
				up.Token = getTokenInfo();
			}

			int flags = 0;
			byte[] body = WupTool.encodeWup(up);
			if (needCompress) {
				byte[] zipped = CompressionFactory.createCompression(CompressionFactory.METHOD.ZIP).compress(body);
				// If zipping gives null the plain body is sent and no compress flags are set, so
				// the flags always match the bytes.
				if (zipped != null) {
					body = zipped;
					flags |= Stream.FLAG_COMPRESS | Stream.FLAG_ZIP;
				}
			}
			// Encryption runs after compression, so the receiver must decrypt before unzipping.
			byte[] encrypted = cryptor.encrypt(body);
			if (encrypted == null) {
				WnsLog.e(TAG, String.format("[S:%d] ", seqNo) + "encrypt failed");
				return null;
			}
			if (tlvAllowed) {
				flags |= Stream.FLAG_TLV;
			}
			if (sid != 0) {
				flags |= Stream.FLAG_SESSION_ID;
			}
			byte[] packet = Stream.encode(encType, flags, getUIN(), ticket, sid, seqNo, encrypted);
			// Kept for the completion log and the statistic.
			requestSize = packet.length;
			return packet;
		} catch (Exception e) {
			WnsLog.e(TAG, String.format("[S:%d] ", seqNo) + "executeRequest failed", e);
			return null;
		}
	}

	public int getSeqNo() {
		return seqNo;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String cmd) {
		this.command = cmd;
	}

	public long getUIN() {
		return uin;
	}

	public void setUIN(long uin) {
		this.uin = uin;
	}

	public long getResponseUin() {
		return responseUin;
	}

	public void setResponseUin(long uin) {
		this.responseUin = uin;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int type) {
		this.loginType = type;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setCallback(OnDataSendListener cb) {
		this.mCallback = cb;
	}

	public static String getQUA() {
		return WnsGlobal.getClient().getQUA();
	}

	public static int getAppID() {
		return WnsGlobal.getClient().getAppId();
	}

	/**
	 * The account's credential: the anonymous id, the OAuth access token (the refresh token when
	 * the refresh kind is asked for) or the stored refresh token; null when there is none.
	 */
	public QmfTokenInfo getTokenInfo() {
		// The anonymous id wins over any OAuth or stored token and is sent with kind 2.
		if (anonymousId != null) {
			return new QmfTokenInfo((byte) 2, anonymousId.getBytes(StandardCharsets.UTF_8));
		}
		String key = String.valueOf(getUIN());
		int lt = AuthManager.getInstance().getLoginType(key);
		OAuthToken token = null;
		if (lt == Const.LoginType.OAUTH_WECHAT || lt == Const.LoginType.OAUTH_QQ) {
			// An openId set on the request is preferred; otherwise the name comes from the uin,
			// and no name means no token.
			String name = openId != null ? openId : AuthManager.getInstance().getNameAccount(getUIN());
			if (name != null) {
				token = tokenType == TOKEN_TYPE_REFRESH ? AuthManager.getInstance().getRefreshToken(name)
						: AuthManager.getInstance().getAccessToken(name);
			}
		} else if (lt == Const.LoginType.TINY_QQ || lt == Const.LoginType.Temp_A2) {
			// These kinds look up the refresh token by the uin string, not by a name.
			token = AuthManager.getInstance().getRefreshToken(key);
		}
		if (token == null || token.getToken() == null) {
			return null;
		}
		// The kind byte is tokenType when set, else the login type; 0xc0 becomes the Java byte
		// -64, the same bits.
		return new QmfTokenInfo((byte) (tokenType != 0 ? tokenType : lt),
				token.getToken().getBytes(StandardCharsets.UTF_8));
	}

	public boolean isNeedResponse() {
		return needResponse;
	}

	public void setNeedResponse(boolean b) {
		this.needResponse = b;
	}

	public void setNeedCompress(boolean b) {
		this.needCompress = b;
	}

	public void setPriority(byte p) {
		this.priority = p;
	}

	public int getReqeustTimeOut() {
		return requestTimeout;
	}

	public void setReqeustTimeOut(int ms) {
		this.requestTimeout = ms;
	}

	public long getInitTime() {
		return initTime;
	}

	public boolean isRequestTimeout() {
		// Example: initTime 1000, requestTimeout 60000 and 5000 added gives true once the clock
		// passes 66000.
		return System.currentTimeMillis() - initTime > requestTimeout + addedTimeout;
	}

	public boolean hasAddTimeOut() {
		// addTimeOut does not set this flag; callers track it with setHasAddTimeout.
		return hasAddTimeout;
	}

	public void setHasAddTimeout(boolean b) {
		this.hasAddTimeout = b;
	}

	public void addTimeOut(long ms) {
		this.addedTimeout += ms;
	}

	public int getSendTimeout() {
		// Read on each call, so a config change affects later sends; 20000 ms when unset.
		return (int) ConfigManager.getInstance().getSetting().getLong("SendTimeout", 20000L);
	}

	public int getRecvTimeout() {
		return (int) ConfigManager.getInstance().getSetting().getLong("RecvTimeout", 20000L);
	}

	public void setSessionNo(int no) {
		this.mSessionNO = no;
	}

	public void setServerIP(String ip) {
		this.serverIP = ip;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}

	public void setPushQueueTime(long t) {
		this.pushQueueTime = t;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int p) {
		this.protocol = p;
	}

	public void setSendBeginTime(long t) {
		this.sendBeginTime = t;
	}

	public void setSendEndTime(long t) {
		this.sendEndTime = t;
	}

	public void setRecvBeginTime(long t) {
		this.recvBeginTime = t;
	}

	public void setRecvTime(long t) {
		this.recvTime = t;
	}

	public void setRecvEndTime(long t) {
		this.recvEndTime = t;
	}

	public void sent(boolean b) {
		this.sent = b;
	}

	public boolean isSent() {
		return sent;
	}

	public boolean getHasTlv() {
		return mHasTlv;
	}

	public void setHasTlv(boolean b) {
		this.mHasTlv = b;
	}

	public QmfDownstream getStream() {
		return stream;
	}

	public void setStream(QmfDownstream s) {
		this.stream = s;
	}

	public void notifyError(int errCode, String msg) {
		// Routes through requestFailed, so a subclass override sees these errors too.
		requestFailed(errCode, msg);
	}

	public void onRequestComplete(int errCode) {
		resultCode = errCode;
		completeTime = System.currentTimeMillis();
		// Times never set stay 0, so a send or recv of 0ms can also mean the stage was not
		// recorded.
		WnsLog.i(TAG, String.format("[S:%d] [C:%s] ", seqNo, command) + "complete code = " + errCode
				+ ", cost = " + (completeTime - initTime) + "ms, send = " + (sendEndTime - sendBeginTime)
				+ "ms, recv = " + (recvEndTime - recvBeginTime) + "ms, req = " + requestSize + ", rsp = "
				+ responseSize + ", queue = " + pushQueueTime + ", priority = " + priority);
	}

	public void onRequestComplete(QmfDownstream rsp) {
		// A null reply logs code 0.
		onRequestComplete(rsp == null ? 0 : rsp.WnsCode);
	}

	public void addTlvLengthAndStatistic(int len) {
		tlvLength += len;
		// TLV bytes count toward both the chunk total and the response size.
		responseSize += len;
	}

	public void resetTlvInfo() {
		WnsLog.d(TAG, String.format("[S:%d] ", seqNo) + "tlv chunk length = " + tlvLength);
		// Only the chunk counter is reset; responseSize keeps its total for the statistic.
		tlvLength = 0;
	}

	protected void statistic(String cmd, QmfDownstream rsp, String detail) {
		statistic(cmd, rsp == null ? 0 : rsp.WnsCode, detail);
	}

	protected void statistic(String cmd, int errCode, String detail) {
		Statistic data = AccessCollector.getInstance().create();
		data.setValue(Statistic.ToUIN, getUIN());
		data.setValue(Statistic.CommandId, cmd);
		data.setValue(Statistic.ResultCode_i, errCode);
		// Time since construction, not since sending.
		data.setValue(Statistic.TimeCost, System.currentTimeMillis() - initTime);
		data.setValue(Statistic.RequestSize, requestSize);
		data.setValue(Statistic.ResponseSize, responseSize);
		data.setValue(Statistic.ServerIP, serverIP);
		data.setValue(Statistic.Port, serverPort);
		data.setValue(Statistic.Detail, detail);
		data.setValue(Statistic.Sequence, seqNo);
		AccessCollector.getInstance().collect(data);
	}
}
