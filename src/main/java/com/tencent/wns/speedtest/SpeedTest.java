/*
 * Measures connect and round-trip times to server endpoints and reports one result record per
 * endpoint. start() checks mState and the stored time and outcome of the last run, then asks
 * SessionManager for the endpoint list. test() receives that list, turns it into
 * WnsReportTestIpInfo records and probes them in order on one WnsThreadPool task, then passes all
 * records to SessionManager.reportSpeedTest. A probe sends sPingPackage over raw TCP, then inside
 * an HTTP POST, then through a proxy, keeping a result code and four timings. updateSpeedTestState
 * records the outcome that isTimeExpired reads on the next start().
 */
package com.tencent.wns.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.base.Global;
import com.tencent.base.data.Convert;
import com.tencent.base.os.WnsThreadPool;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Settings;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.LANRITIX.WnsReportTestIpInfo;
import com.tencent.wns.jce.LANRITIX.WnsSpeedLatencyInfo;
import com.tencent.wns.jce.LANRITIX.WnsSpeedTestIpInfo;
import com.tencent.wns.session.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Process-wide singleton reached through getInstance(). The constructor calls Global.getContext(),
 * so that context must be set before the first call.
 */
public class SpeedTest {

	/**
	 * Created lazily under getInstance()'s lock, so the phone-state listener is registered once
	 * per process.
	 */
	private static SpeedTest sTest = null;
	String TAG = SpeedTest.class.getName();

	public final String TIME_FORMAT = "yyyy-MM-dd";
	/**
	 * Defaults for isTimeExpired when settings give no positive interval: one day is 86,400,000 ms
	 * and one hour is 3,600,000 ms.
	 */
	private long ONE_DAY = 1000 * 60 * 60 * 24;
	private long ONE_HOUR = 1000 * 60 * 60;

	// 测速的连接和读取超时时间
	private long testSpeedConnTime = 30 * 1000;
	/**
	 * test() replaces both timeouts from settings on every call and keeps 30 s and 20 s when a
	 * value is missing or not positive. It also replaces maxPacketSize, and that setting's default
	 * is 2 MiB, not the 10 MiB set here.
	 */
	private long testSpeedReqTimeOut = 20 * 1000;

	// 测速允许的最大包长度
	private long maxPacketSize = 10 * 1024 * 1024;

	// 返回包头的长度
	private int HEADER_LENGTH = 26;
	/**
	 * Offsets inside a WNS reply: the packet length is the int at byte 4 and clientip is the int
	 * at byte 18. With HEADER_LENGTH 26, both lie inside the header the TCP path reads first.
	 */
	private int WNS_HEAD_LENGTH = 4;
	private int WNS_HEAD_TO_UIN_LENGTH = 18;

	// 读取回包允许的最多次数
	private int SOCKET_REWRITE_TIMES = 3;

	/**
	 * Applied only to the HTTP socket; the TCP probe keeps the platform buffer sizes.
	 */
	private int SOCKET_RECV_BUFFER = 100 * 1024;
	private int SOCKET_SEND_BUFFER = 100 * 1024;

	/**
	 * volatile because updateSpeedTestState is not synchronized but still writes this field, and
	 * start() reads it under the lock.
	 */
	private volatile TaskState mState = TaskState.NotDone;

	/**
	 * Values stored with setRetCmd. Positive values name the transport that worked, negative
	 * values name the stage that failed. test() sets HSCode_UNKNOWN before any probe runs.
	 */
	private static final short HSCode_UNKNOWN = 0;
	private static final short HSCode_TCP_SUCC = 1;
	private static final short HSCode_HTTP_SUCC = 2;
	private static final short HSCode_WriteError = -1001;
	private static final short HSCode_ReadError = -1002;
	private static final short HSCode_ConnTimeout = -1003;
	private static final short HSCode_ErrContentLen = -1005;
	private static final short HSCode_NotHttp = -1004;
	private static final short HSCode_HandleStreamErr = -1006;
	private static final short HSCode_UrlError = -1007;

	/**
	 * handleRead first reads these 8 bytes to detect an HTTP reply, then fills a 224-byte (216 +
	 * 8) buffer that must hold the headers and the start of the WNS packet.
	 */
	private int TCP_PACKAGE_HEADER_LENGTH = 8;

	private int HTTP_PACKAGE_HEADER_LENGTH = 216;

	/**
	 * Written on the telephony callback thread and read by getSignalInfo; holds the GSM signal
	 * strength as reported.
	 */
	private int currentASU = 0;

	/**
	 * Name of the preferences file and its keys for the last run's time in ms and its success
	 * flag.
	 */
	String speedTest = "speed_test";
	String speedTestDate = "speed_test_date";
	String speedTestResult = "speed_test_date_result";
	private TelephonyManager mTelephonyMgr = null;
	/**
	 * Registered in the constructor and never unregistered; its only job is to keep currentASU up
	 * to date.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@SuppressLint("NewApi")
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			currentASU = signalStrength.getGsmSignalStrength();
			super.onSignalStrengthsChanged(signalStrength);
		}
	};

	/**
	 * theOldDate defaults to 0 when nothing is stored, so the first isTimeExpired sees a huge
	 * elapsed time and allows a run. theTestResult defaults to true.
	 */
	public SpeedTest() {
		mTelephonyMgr = (TelephonyManager) Global.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		SharedPreferences preferences = Global.getContext().getSharedPreferences(speedTest, Context.MODE_PRIVATE);
		theOldDate = preferences.getLong(speedTestDate, 0);
		theTestResult = preferences.getBoolean(speedTestResult, true);
	}

	public static synchronized SpeedTest getInstance() {
		if (sTest == null) {
			sTest = new SpeedTest();
		}
		return sTest;
	}

	private int HONEYCOMB = 11;

	/**
	 * Does nothing while a run is InProgress, and marks Done when the interval has not passed. It
	 * sets InProgress before requesting the list. Only updateSpeedTestState moves the state out of
	 * InProgress, so until it is called every later start() returns early.
	 */
	public synchronized void start(final long uin, final byte operator) {
		if (mState == TaskState.InProgress) {
			WnsLog.i(TAG, "ip list is testing");
			return;
		} else if (!isTimeExpired()) {
			mState = TaskState.Done;
			WnsLog.i(TAG, "ip test no time expired");
			return;
		}
		mState = TaskState.InProgress;
		SessionManager.Instance().getTestSpeedIpList(uin, operator);
	}

	public synchronized void test(final long uin, final byte apn, final ArrayList<WnsSpeedTestIpInfo> theList) {

		// Settings are read again on every run, so changed timeouts and sizes take effect on the
		// next test() call.
		Settings settings = ConfigManager.getInstance().getSetting();
		if (settings != null) {

			testSpeedConnTime = settings.getLong("TestSpeedConnTime", 30 * 1000);
			testSpeedConnTime = testSpeedConnTime > 0 ? testSpeedConnTime : 30 * 1000;
						
			testSpeedReqTimeOut = settings.getLong("TestSpeedReqTimeOut", 20 * 1000);
			testSpeedReqTimeOut = testSpeedReqTimeOut > 0 ? testSpeedReqTimeOut : 20 * 1000;
			
			maxPacketSize = settings.getLong("MaxPacketSize", 2 * 1024 * 1024);
			maxPacketSize = maxPacketSize > 0 ? maxPacketSize : (2 * 1024 * 1024);			
		} 

		final ArrayList<WnsReportTestIpInfo> listReportTestIpInfo = new ArrayList<WnsReportTestIpInfo>();
		try {
			WnsReportTestIpInfo testIpInfo;
			// If building a record throws, the loop stops, but records built so far are still
			// probed and reported.
			for (WnsSpeedTestIpInfo info : theList) {
				testIpInfo = new WnsReportTestIpInfo();

				testIpInfo.setRetCmd(HSCode_UNKNOWN);
				testIpInfo.setApn(apn);
				testIpInfo.setDomain(info.getDomain());
				testIpInfo.setIp(info.getIp());
				testIpInfo.setPort(info.getPort());
				testIpInfo.setSignal(getSignalInfo());
				testIpInfo.latencyInfo = new WnsSpeedLatencyInfo(0, 0, 0, 0);

				listReportTestIpInfo.add(testIpInfo);
			}
		} catch (Exception e) {
			WnsLog.e(TAG, "init WnsReportTestIpInfo fail", e);
		}
		// The caller's list is emptied synchronously; the background task works only on its own
		// copied records.
		theList.clear();
		// All records are probed one after another on a single task. With default timeouts, an
		// endpoint that times out at connect on TCP and on direct HTTP can hold the task for about
		// 60 s before the third attempt.
		WnsThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "speed test begin size = " + listReportTestIpInfo.size());
				for (WnsReportTestIpInfo info : listReportTestIpInfo) {
					try {
						// A probe's exceptions are swallowed so later records still run and the
						// report is still sent.
						testServer(info);
					} catch (Exception e) {
						WnsLog.d(TAG, "speed test fail");
					}
				}
				Log.i(TAG, "speed test end and report speed test result ");
				// Sent whatever the outcomes; failures travel as retCmd values inside the records.
				SessionManager.Instance().reportSpeedTest(uin, listReportTestIpInfo);
				listReportTestIpInfo.clear();
			}
		});
	}

	/**
	 * Sent unchanged as the TCP payload and as the HTTP body, so its 32-byte length becomes the
	 * HTTP Content-Length. Its first four bytes are the same marker that isWNSHead and handleRead
	 * look for in replies.
	 */
	static byte[] sPingPackage = new byte[] { 0x77, 0x6E, 0x73, 0x00, // WNS标识
			0x0, 0x0, 0x0, 0x20, // 包长度
			0x02, // 打包方式
			0x00, // 服务命令字长度
			0x0, 0x0, 0x1, 0x0, 0x0, 0x1, 0x0, 0x02,
			0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, };

	// 先试 TCP，再试 HTTP 直连，最后走代理
	private void testServer(WnsReportTestIpInfo ipinfo) {

		// Each attempt overwrites the record's retCmd and latencies, so the report holds the last
		// attempt's values. Off WAP, getProxyInfo returns null, and the third call repeats a
		// direct HTTP try.
		if (ipinfo == null) {
			return;
		}
		if (testServerForTcp(ipinfo, buildPingPackage())) {
			return;
		}
		if (!testServerForHttp(ipinfo, buildPingPackage(), null)) {
			testServerForHttp(ipinfo, buildPingPackage(), getProxyInfo());
		}
		return;
	}

	/**
	 * Returns true only after a whole WNS reply of the stated length is read. conect times the
	 * connect, upstream times write plus flush, accepy runs to the last header read, and downstram
	 * runs from the first read to the end of the body.
	 */
	private boolean testServerForTcp(WnsReportTestIpInfo info, byte[] ping) {

		TestState currentState = TestState.UNKNOW;
		Socket socket = new Socket();
		// The socket exists already, so it is closed before returning.
		if (ping == null) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					WnsLog.e(TAG, "close socket fail", e);
				}
			}
			return false;
		}
		try {
			String ip = Convert.IPv4ToStr(Convert.intToBytes(info.ip));
			WnsLog.i(TAG, "speed test IP = " + ip + " Domain = " + info.domain + " port = " + info.port);
			InetSocketAddress socketAddress;

			long start = System.currentTimeMillis();
			// A nonzero ip is used directly once its dotted form passes isIpFormat. Zero means the
			// domain is resolved, which can throw UnknownHostException and give HSCode_UrlError.
			if (info.ip != 0) {
				if (!isIpFormat(ip)) {
					return false;
				}
				socketAddress = new InetSocketAddress(InetAddress.getByAddress(Convert.intToBytes(info.ip)), info.port);
			} else {
				socketAddress = new InetSocketAddress(InetAddress.getByName(info.domain), info.port);
			}
			// currentState records the stage, so a SocketException or IOException can be mapped to
			// a code by handleError.
			currentState = TestState.CONNECT;
			socket.connect(socketAddress, (int) testSpeedConnTime);
			info.latencyInfo.conect = System.currentTimeMillis() - start;
			socket.setSoTimeout((int) testSpeedReqTimeOut);
			OutputStream os = socket.getOutputStream();
			currentState = TestState.WRITE;
			start = System.currentTimeMillis();
			os.write(ping);
			os.flush();
			info.latencyInfo.upstream = System.currentTimeMillis() - start;
			int headLength = 0;
			int readCount = 0;
			int ret = 0;
			byte[] headerBuffer = new byte[HEADER_LENGTH];
			InputStream is = socket.getInputStream();
			start = System.currentTimeMillis();
			// readCount is shared with the body loop and checked before it is incremented, so the
			// fifth read overall fails the probe with HSCode_ReadError.
			do {
				currentState = TestState.READ;
				ret = is.read(headerBuffer, headLength, HEADER_LENGTH - headLength);
				info.latencyInfo.accepy = System.currentTimeMillis() - start;
				if (ret < 0 || readCount > SOCKET_REWRITE_TIMES) {
					WnsLog.e(TAG, "handleRead read package length = " + ret);
					info.setRetCmd(HSCode_ReadError);
					return false;
				}
				readCount++;
				headLength += ret;
			} while (headLength < HEADER_LENGTH);

			// A reply that starts with HTTP and a reply without the marker both count as read
			// errors, so testServer goes on to the HTTP attempts.
			if (isHttpHead(headerBuffer)) {
				info.setRetCmd(HSCode_ReadError);
				return false;
			} else if (!isWNSHead(headerBuffer)) {
				info.setRetCmd(HSCode_ReadError);
				return false;
			}

			// bodySize is the full packet length read from bytes 4..7. It is checked against
			// maxPacketSize before the buffer is allocated.
			int bodySize = Convert.bytesToInt(headerBuffer, WNS_HEAD_LENGTH);
			if (bodySize > this.maxPacketSize) {
				info.setRetCmd(HSCode_ErrContentLen);
				return false;
			}

			info.clientip = Convert.bytesToInt(headerBuffer, WNS_HEAD_TO_UIN_LENGTH);
			// The buffer holds the whole packet, and the 26 header bytes are copied in first. For
			// bodySize 100, the body loop reads the remaining 74 bytes from offset 26.
			byte[] totalBuffer = new byte[bodySize];
			System.arraycopy(headerBuffer, 0, totalBuffer, 0, headLength);

			do {
				ret = is.read(totalBuffer, headLength, bodySize - headLength);
				if (ret < 0 || readCount > SOCKET_REWRITE_TIMES) {
					WnsLog.e(TAG, "handleRead read package length = " + ret);
					info.setRetCmd(HSCode_ReadError);
					return false;
				}
				readCount++;
				headLength += ret;
			} while (headLength < bodySize);
			info.latencyInfo.downstram = System.currentTimeMillis() - start;
			info.setRetCmd(HSCode_TCP_SUCC);
			// Set to null after closing so the finally block does not close it again.
			socket.close();
			socket = null;
		} catch (UnknownHostException e) {
			info.setRetCmd(HSCode_UrlError);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (SocketTimeoutException e) {
			info.setRetCmd(HSCode_ConnTimeout);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (SocketException e) {
			handleError(info, currentState);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (IOException e) {
			handleError(info, currentState);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (Exception e) {
			info.setRetCmd(HSCode_UNKNOWN);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (OutOfMemoryError e) {
			info.setRetCmd(HSCode_ReadError);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					WnsLog.e(TAG, "close socket fail", e);
				}
			}
		}
		return true;
	}

	/**
	 * Turns the stage where an I/O exception happened into a code. Any failure during CONNECT,
	 * including a refusal, is reported as HSCode_ConnTimeout.
	 */
	private void handleError(WnsReportTestIpInfo info, TestState currentState) {

		switch (currentState) {
		case CONNECT:
			info.setRetCmd(HSCode_ConnTimeout);
			break;
		case WRITE:
			info.setRetCmd(HSCode_WriteError);
			break;
		case READ:
			info.setRetCmd(HSCode_ReadError);
			break;
		default:
			info.setRetCmd(HSCode_UNKNOWN);
			break;
		}
	}

	/**
	 * With proxyInfo, this connects to the proxy and names the target in x-online-host; otherwise
	 * it connects to the target directly. host is the numeric address string written into the
	 * request. Success requires handleRead to return more than 0.
	 */
	private boolean testServerForHttp(WnsReportTestIpInfo info, byte[] ping, ProxyInfo proxyInfo) {

		TestState currentState = TestState.UNKNOW;
		Socket sk = new Socket();
		try {

			String host;

			long start = System.currentTimeMillis();
			String ip;
			if (proxyInfo != null) {
				WnsLog.i(TAG, "SendData open socket(HTTP) : mProxyIP = " + proxyInfo.mIP + " Domain = " + info.domain
						+ " mProxyPort =" + proxyInfo.mPort);
				if (info.ip != 0) {
					host = InetAddress.getByAddress(Convert.intToBytes(info.ip)).getHostAddress();
				} else {
					host = InetAddress.getByName(info.domain).getHostAddress();
				}
				currentState = TestState.CONNECT;
				sk.connect(new InetSocketAddress(InetAddress.getByName(proxyInfo.mIP), proxyInfo.mPort), (int) testSpeedConnTime);
			} else {
				InetAddress inetAddress;
				ip = Convert.IPv4ToStr(Convert.intToBytes(info.ip));
				WnsLog.i(TAG, "SendData open socket(HTTP) : mServerIP = " + ip + " Domain = " + info.domain
						+ " mServerPort =" + info.port);
				if (info.ip != 0) {
					if (!isIpFormat(ip)) {
						return false;
					}
					inetAddress = InetAddress.getByAddress(Convert.intToBytes(info.ip));
					host = inetAddress.getHostAddress();
				} else {
					inetAddress = InetAddress.getByName(info.domain);
					host = inetAddress.getHostAddress();
				}
				currentState = TestState.CONNECT;
				sk.connect(new InetSocketAddress(inetAddress, info.port), (int) testSpeedConnTime);
			}
			info.latencyInfo.conect = System.currentTimeMillis() - start;
			// The read timeout covers each blocking read inside handleRead.
			sk.setSoTimeout((int) testSpeedReqTimeOut);

			sk.setSendBufferSize(SOCKET_SEND_BUFFER);
			sk.setReceiveBufferSize(SOCKET_RECV_BUFFER);

			OutputStream out = sk.getOutputStream();
			InputStream in = sk.getInputStream();
			// The buffer was allocated to the exact request size and flipped, so array() holds
			// exactly the request bytes.
			ByteBuffer writeBuffer = httpPack(ping, host, info.port, proxyInfo);
			byte[] buf = writeBuffer.array();
			currentState = TestState.WRITE;
			start = System.currentTimeMillis();
			out.write(buf, 0, buf.length);
			out.flush();
			info.latencyInfo.upstream = System.currentTimeMillis() - start;
			currentState = TestState.READ;
			// handleRead sets retCmd itself on failure, so this line only returns.
			int ret = handleRead(in, info);
			if (ret <= 0) {
				return false;
			}
			sk.close();
			sk = null;
			WnsLog.i(TAG, "SendData close socket (HTTP)");
			info.setRetCmd(HSCode_HTTP_SUCC);
		} catch (UnknownHostException e) {
			info.setRetCmd(HSCode_UrlError);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (SocketTimeoutException e) {
			info.setRetCmd(HSCode_ConnTimeout);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (SocketException e) {
			handleError(info, currentState);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (IOException e) {
			handleError(info, currentState);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (Exception e) {
			info.setRetCmd(HSCode_UNKNOWN);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} catch (OutOfMemoryError e) {
			info.setRetCmd(HSCode_ReadError);
			WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
			return false;
		} finally {
			if (sk != null) {
				try {
					sk.close();
				} catch (IOException e) {
					WnsLog.e(TAG, "close socket fail", e);
				}
			}
		}
		return true;
	}

	private byte[] buildPingPackage() {
		return sPingPackage;
	}

	/**
	 * Compares the first four characters of the decoded bytes with HTTP, ignoring case. Callers
	 * pass 26- and 224-byte buffers.
	 */
	boolean isHttpHead(byte[] head) {
		boolean isHttpHead = false;
		if (head != null) {
			String s = new String(head);

			if (!TextUtils.isEmpty(s)) {
				String temp = s.substring(0, 4);
				String upperCase = temp.toUpperCase();

				if (upperCase.charAt(0) == 'H' && upperCase.charAt(1) == 'T' && upperCase.charAt(2) == 'T'
						&& upperCase.charAt(3) == 'P') {
					isHttpHead = true;
				}
			}
		}
		return isHttpHead;
	}

	/**
	 * UNKNOW covers failures before the connect starts, such as building the address; handleError
	 * maps it to HSCode_UNKNOWN.
	 */
	public enum TestState {
		UNKNOW, CONNECT, WRITE, READ,
	}

	/**
	 * InProgress is set by start(). Done or another state is set through updateSpeedTestState, and
	 * start() also sets Done when no run is due.
	 */
	public enum TaskState {
		NotDone, InProgress, Done;
	}

	public class ProxyInfo {
		public String mIP;
		public int mPort;

		public ProxyInfo(String ip, int port) {
			this.mIP = ip;
			this.mPort = port;
		}
	}

	/**
	 * Below HONEYCOMB this reads android.net.Proxy's default host, otherwise the http.proxyHost
	 * system property, which may be null.
	 */
	public String getProxyIp() {
		if (Build.VERSION.SDK_INT < HONEYCOMB) {
			return Proxy.getDefaultHost();
		} else {
			return System.getProperty("http.proxyHost");
		}
	}

	/**
	 * Returns -1 when the http.proxyPort property is absent or not numeric, because
	 * Integer.parseInt throws NumberFormatException for both.
	 */
	public int getProxyPort() {

		if (Build.VERSION.SDK_INT < HONEYCOMB) {
			return Proxy.getDefaultPort();
		} else {
			try {
				return Integer.parseInt(System.getProperty("http.proxyPort"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * A proxy is used only on WAP networks; otherwise the result is null and the third attempt
	 * goes direct.
	 */
	private ProxyInfo getProxyInfo() {

		if (NetworkDash.isWap()) {
			return new ProxyInfo(getProxyIp(), getProxyPort());
		}
		return null;
	}

	/**
	 * Builds a POST /upload request. Through a proxy, Host carries the proxy IP and x-online-host
	 * carries address:port; otherwise Host is the address. For sPingPackage, Content-Length is 32
	 * and the 32 bytes follow the blank line.
	 */
	private ByteBuffer httpPack(byte[] wupBuffer, String address, int port, ProxyInfo proxyInfo) {

		WnsLog.d(TAG, "httpPack address = " + address);
		StringBuilder build = new StringBuilder();
		build.append(new StringBuilder().append("POST ").append("/upload").append(" HTTP/1.1")
				.append("\r\n").append("User-Agent: Mozilla/4.0").append("\r\n").append("Connection:keep-alive")
				.append("\r\n").append("Host:"));

		if (proxyInfo != null) {
			build.append(proxyInfo.mIP).append("\r\n").append("x-online-host:").append(address).append(":")
					.append(port);
		} else {
			build.append(address);
		}

		build.append("\r\n").append("Content-Length:").append(wupBuffer.length).append("\r\n")
				.append("\r\n");
		byte[] bHead = build.toString().getBytes();
		ByteBuffer buf = ByteBuffer.allocate(bHead.length + wupBuffer.length);
		buf.put(bHead);
		buf.put(wupBuffer);
		buf.flip();
		return buf;
	}

	/**
	 * Returns the number of bytes read, or 0 after setting retCmd. It reads 8 bytes and requires
	 * HTTP, then reads to at least 216 bytes. It finds and parses Content-Length, finds the WNS
	 * marker, checks that both lengths agree, and takes clientip.
	 */
	private int handleRead(InputStream in, WnsReportTestIpInfo info) throws IOException {

		int has_len = 0;
		int ret = 0;
		byte[] headBuf = new byte[this.HTTP_PACKAGE_HEADER_LENGTH + this.TCP_PACKAGE_HEADER_LENGTH];
		long start = System.currentTimeMillis();
		do {
			ret = in.read(headBuf, has_len, this.TCP_PACKAGE_HEADER_LENGTH - has_len);
			has_len += ret;
			info.latencyInfo.accepy = System.currentTimeMillis() - start;
			if (ret < 0) {
				WnsLog.w(TAG, "handleRead read package length = " + ret);
				info.setRetCmd(HSCode_ReadError);
				return 0;
			}
		} while (has_len < this.TCP_PACKAGE_HEADER_LENGTH);

		if (isHttpHead(headBuf)) {
			do {
				ret = in.read(headBuf, has_len, this.HTTP_PACKAGE_HEADER_LENGTH + this.TCP_PACKAGE_HEADER_LENGTH
						- has_len);
				has_len += ret;
				if (ret < 0) {
					WnsLog.w(TAG, "handleRead read package length = " + ret);
					info.setRetCmd(HSCode_ReadError);
					return 0;
				}
			} while (has_len < this.HTTP_PACKAGE_HEADER_LENGTH);

			// findFormByte returns the index just after the colon, so readContentLength starts at
			// the value.
			byte[] bSearch = new byte["Content-Length:".length()];
			copy(bSearch, 0, "Content-Length:".getBytes(), 0, "Content-Length:".length());
			int postBodyLenPos = findFormByte(headBuf, bSearch);
			if (postBodyLenPos < 0) {
				info.setRetCmd(HSCode_ErrContentLen);
				WnsLog.i(
						TAG,
						"HTTP CONTENT : "
								+ Convert.bytesToASCIIString(headBuf,
										headBuf.length > 512 ? 512 : headBuf.length));
				return 0;
			}
			int postBodyLen = readContentLength(headBuf, postBodyLenPos);

			byte[] bWnsFlag = new byte[] { 0x77, 0x6E, 0x73, 0x00 };
			int wnsHeadPos = findFormByte(headBuf, bWnsFlag);

			// findFormByte returns the index just past the match, so subtracting the 4-byte marker
			// length gives its start: a marker at 200..203 yields 204, then 200. The 4-byte length
			// after the marker must lie inside headBuf too.
			wnsHeadPos -= WNS_HEAD_LENGTH;
			if (wnsHeadPos <= -1
					|| this.HTTP_PACKAGE_HEADER_LENGTH + this.TCP_PACKAGE_HEADER_LENGTH < wnsHeadPos + WNS_HEAD_LENGTH + 4) {
				info.setRetCmd(HSCode_ErrContentLen);
				return 0;
			}

			int wnsHeadLen = readHead(headBuf, wnsHeadPos);

			// Both fields describe the same body. With Content-Length: 32 and a WNS length of 32
			// the check passes; any difference rejects the reply.
			if (postBodyLen != wnsHeadLen) {
				info.setRetCmd(HSCode_ErrContentLen);
				return 0;
			}

			// Needs 4 bytes at wnsHeadPos + 18: for a marker at 200 that is 222 ≤ 224, so clientip
			// is read.
			if (headBuf.length >= wnsHeadPos + 4 + WNS_HEAD_TO_UIN_LENGTH) {
				info.clientip = Convert.bytesToInt(headBuf, wnsHeadPos + WNS_HEAD_TO_UIN_LENGTH);
			}

			info.latencyInfo.downstram = System.currentTimeMillis() - start;
			return has_len;
		} else {
			WnsLog.w(TAG, "no http header");
			info.setRetCmd(HSCode_NotHttp);
		}

		return 0;
	}

	/**
	 * Slides a window that ends at i over the whole array, comparing bytes with isEqualByte. It
	 * returns i + 1, the index after the match, or -1. A 4-byte pattern at 10..13 gives 14.
	 */
	private int findFormByte(byte[] bOrg, byte[] bSerach) {

		WnsLog.d(TAG, "findFormByte recvData");
		int searchLength = bSerach.length - 1;
		int len = bOrg.length;
		boolean bCompResult = true;
		for (int i = searchLength; i < len; i++) {
			bCompResult = true;

			int bSerachSize = bSerach.length;
			for (int j = 0; j < bSerachSize; j++) {

				if (!isEqualByte(bOrg[i - bSerachSize + j + 1], bSerach[j])) {
					bCompResult = false;
				}
			}

			if (bCompResult) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Bytes match if equal, or if both are letters 32 apart, which is the ASCII case gap: 'c' (99)
	 * matches 'C' (67).
	 */
	boolean isEqualByte(byte a, byte b) {

		if (a == b) {
			return true;
		} else if (Character.isLetter((char) a) && Character.isLetter((char) b)) {
			if (Math.abs(a - b) == 32) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects bytes from pos up to the first carriage return (13) and skips spaces (32): ' 32\r'
	 * gives 32. Non-digit text throws NumberFormatException, which testServerForHttp records as
	 * HSCode_UNKNOWN.
	 */
	public int readContentLength(byte[] recvData, int pos) {

		StringBuilder content = new StringBuilder();
		int postBodyLen = 0;
		int endText = 13;
		for (int i = 0; endText != recvData[pos + i]; i++) {

			if (32 != recvData[pos + i]) {
				content.append((char) recvData[pos + i]);
			}
		}
		postBodyLen = Integer.valueOf(content.toString());
		return postBodyLen;
	}

	/**
	 * Copies thelength bytes one at a time; offset is a local copy, so the caller's value is
	 * unchanged.
	 */
	private void copy(byte[] bor, int offset, byte[] oldBor, int oldOffset, int thelength) {

		for (int k = 0; k < thelength; k++) {
			bor[offset++] = oldBor[oldOffset + k];
		}
	}

	/**
	 * Reads the int at pos + 4 as the packet length. It returns 0 when the buffer is shorter than
	 * 224 bytes, or the length is 0 or above maxPacketSize, so a 0 fails the Content-Length
	 * comparison.
	 */
	public int readHead(byte[] recvData, int pos) {

		WnsLog.d(TAG, "readHead recvData");
		int packetLen = 0;
		if (recvData.length < this.TCP_PACKAGE_HEADER_LENGTH + this.HTTP_PACKAGE_HEADER_LENGTH) {
			return packetLen;
		}

		packetLen = Convert.bytesToInt(recvData, pos + WNS_HEAD_LENGTH);
		if (packetLen == 0 || packetLen > maxPacketSize) {
			return 0;
		}
		return packetLen;
	}

	/** 上次测速的结果和时间 */
	private boolean theTestResult = true;
	/**
	 * Time in ms when the last run ended; only a successful run is written to preferences.
	 */
	private long theOldDate = 0;

	/**
	 * Past the success interval, a run is always due. Otherwise a run is due only after a failure,
	 * once the failure interval has passed. Example with defaults: a failure 2 h ago is under one
	 * day but over one hour, so this returns true. Math.abs lets a clock set backwards also count
	 * as elapsed time.
	 */
	boolean isTimeExpired() {
		long timeSucExpired = ONE_DAY;
		long timeFailExpired = ONE_HOUR;

		Settings settings = ConfigManager.getInstance().getSetting();
		if (settings != null) {
			
			timeSucExpired = settings.getLong("TraceSucReportInterval");
			timeSucExpired = timeSucExpired > 0 ? timeSucExpired : ONE_DAY;
			
			timeFailExpired = settings.getLong("TraceFailReportInterval");
			timeFailExpired = timeFailExpired > 0 ? timeFailExpired : ONE_HOUR;
		} 
		
		if (Math.abs(System.currentTimeMillis() - theOldDate) > timeSucExpired) {
			WnsLog.i(TAG, "IP test [time expired]");
			return true;
		}
		WnsLog.i(TAG, "IP test [NO expired]");

		if (theTestResult) {
			return false;
		} else {
			return (Math.abs(System.currentTimeMillis() - theOldDate) > timeFailExpired);
		}
	}

	/**
	 * Done saves the time and success to preferences. Any other state records a failure in memory
	 * only, so after a restart the last stored success is used.
	 */
	public void updateSpeedTestState(TaskState state) {
		if (state == TaskState.Done) {
			SharedPreferences preferences = Global.getContext().getSharedPreferences(speedTest, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			theTestResult = true;
			theOldDate = System.currentTimeMillis();
			editor.putLong(speedTestDate, theOldDate);
			editor.putBoolean(speedTestResult, theTestResult);
			editor.commit();
			mState = TaskState.Done;
			WnsLog.i(TAG, "IP test success");
		} else {
			mState = state;
			theTestResult = false;
			theOldDate = System.currentTimeMillis();
			WnsLog.i(TAG, "IP test fail");
		}
	}

	/**
	 * On Wi-Fi this returns getWifiInfo's summary; otherwise it returns the last strength the
	 * listener received, 0 if none arrived yet.
	 */
	String getSignalInfo() {
		if (NetworkDash.isWifi()) {
			return getWifiInfo();
		} else {
			return "[ MOBILE SIGNAL = " + currentASU + "]";
		}
	}

	/**
	 * The level comes from calculateSignalLevel with 5 levels, so 0 to 4, giving for example [3,
	 * <ssid>, 72 Mbps]. It returns [-] when the manager or connection info is missing.
	 */
	public String getWifiInfo() {
		WifiManager tWifiManager = (WifiManager) Global.getContext().getSystemService(Context.WIFI_SERVICE);
		if (tWifiManager == null) {
			return "[-]";
		}

		WifiInfo tWifiInfo = tWifiManager.getConnectionInfo();
		if (tWifiInfo == null) {
			return "[-]";
		}
		String ssid = tWifiInfo.getSSID();
		String signal = String.valueOf(WifiManager.calculateSignalLevel(tWifiInfo.getRssi(), 5));
		String speed = String.valueOf(tWifiInfo.getLinkSpeed()) + " Mbps";

		StringBuffer buffer = new StringBuffer();
		buffer.append('[').append(signal).append(", ").append(ssid).append(", ").append(speed).append(']');
		return buffer.toString();
	}

	public boolean isIpFormat(String param) {

		String reg = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
		return param.matches(reg);
	}

	/**
	 * The first three characters must equal W, N, S ignoring case, and the fourth must be the NUL
	 * character.
	 */
	boolean isWNSHead(byte[] head) {

		boolean isHeadFormat = false;
		if (head != null) {
			String temp = new String(head).substring(0, 4);
			String upperCase = temp.toUpperCase();
			if (head != null && // 包头为字符串"WNS"
					upperCase.charAt(0) == 'W' && upperCase.charAt(1) == 'N' && upperCase.charAt(2) == 'S') {

				if (upperCase.charAt(3) == 0) {
					isHeadFormat = true;
				}
			}
		}
		return isHeadFormat;

	}
}
