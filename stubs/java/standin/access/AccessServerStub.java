/*
 * Stand-in for the access server that the client library connects to, which can't be had. It speaks
 * the library's wire contract (as Request, Stream and WupBuffer build and read it) on 127.0.0.1:
 * plain TCP packets (the client's connection type 1) and the same packets as HTTP POST bodies (type
 * 2), on one ephemeral port. Every reply is made from what the request carries, with the project's
 * own JCE structs, cryptors and compressors: handshake without redirect, B2 / no-uin / anonymous
 * logins (ECDH through OpenSSLNative; ST tickets opened with the sign-in stand-in's key; a B2 login
 * without a ticket of its uin is refused with 1903), heartbeat with config, push register, config,
 * token, uid, gid (one new gid per account, for a request with a ticket), logoff, ping, speed test,
 * log report. Unknown commands are echoed, a few of its own stream the echo as TLV segments, and
 * pushes go to a connected uin. It also takes the log upload's HTTP POST (port 80 by default, as
 * the client code fixes it) and keeps what it decoded for tests.
 */
package standin.access;

import QMF_PROTOCAL.mobile_get_config_req;
import QMF_PROTOCAL.mobile_get_config_rsp;
import LANRITIX.WnsCmdGetAnonyUidExtraRsp;
import LANRITIX.WnsCmdLoginNoUinReq;
import LANRITIX.WnsCmdLoginNoUinRsp;
import LANRITIX.WnsCmdRegisterGidRsp;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.data.protocol.Stream;
import com.tencent.wns.jce.LANRITIX.TokenInfo;
import com.tencent.wns.jce.LANRITIX.UserInfo;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetAnonymousUidBusiReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetAnonymousUidBusiRsp;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetTestSpeedIpListRsp;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetTokenRsp;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetUidByBusiIdReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetUidByBusiIdRsp;
import com.tencent.wns.jce.LANRITIX.WnsCmdHandShakeReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdHandShakeRsp;
import com.tencent.wns.jce.LANRITIX.WnsCmdLoginReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdLoginRsp;
import com.tencent.wns.jce.LANRITIX.WnsCmdPushRegisterReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdPushRegisterRsp;
import com.tencent.wns.jce.LANRITIX.WnsIpInfo;
import com.tencent.wns.jce.LANRITIX.WnsSpeedTestIpInfo;
import com.tencent.wns.jce.PUSHAPI.PushReq;
import com.tencent.wns.jce.PUSHAPI.STMsg;
import com.tencent.wns.jce.QMF_LOG.WnsCmdReportLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfUpstream;
import com.tencent.wns.openssl.OpenSSLNative;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.compress.CompressionFactory;
import com.tencent.wns.util.compress.ICompression;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;
import com.tencent.wns.util.crypt.NoneCryptor;
import com.tencent.wns.util.crypt.WNSCryptor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.tools.cryptor;

public class AccessServerStub {
	/** The log upload goes to "http://" + ReportLogServer + ":80" (AuthHelper, LogUploadPush). */
	public static final int LOG_UPLOAD_PORT = 80;
	/** Own commands: the request body comes back as three TLV segments, the middle one compressed. */
	public static final String CMD_TLV = "stub.tlv";
	/** Own command: as CMD_TLV, every segment compressed. */
	public static final String CMD_TLV_ZIP = "stub.tlv.zip";
	/** WnsCode of a request the stand-in cannot read. */
	public static final int CODE_BAD_REQUEST = 1;

	private static final byte[] LOOPBACK = { 127, 0, 0, 1 };
	private static final int MAX_PACKET = 2 * 1024 * 1024;
	private static final int MAX_UPLOAD = 16 * 1024 * 1024;
	private static final int FLAG_PUSH_ACK = 0x80;
	private static final int FLAG_TLV_SEGMENTS = 0x80000;
	private static final int KEEP_RECEIVED = 1000;
	private static final Pattern CONTENT_LENGTH = Pattern.compile("content-length:\\s*(\\d+)");
	/** Seals the B2 tickets handed out: B2 = TEA(uin (8) + GT key (16)), so every B2 carries its key. */
	private static final byte[] B2_SEAL = "access.b2.seal!!".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Values sent by config and heartbeat replies, keyed "Key" (section WNSSettting) or
	 * "Section:Key"; tests may add to them.
	 */
	public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
	/** The "reconnect" value put into every heartbeat reply (1 asks the client to reconnect). */
	public volatile int heartbeatReconnect = 0;
	/** Milliseconds the stand-in waits before it takes a request of a command, as a slow network. */
	public final Map<String, Long> delays = new ConcurrentHashMap<String, Long>();
	/** Lifetime in seconds of the access tokens handed out by wns.getuid and wns.gettoken. */
	public volatile int accessTokenExpire = 7200;

	private final int logPort;
	private volatile ServerSocket server;
	private volatile ServerSocket upload;
	private final Set<Conn> conns = Collections.newSetFromMap(new ConcurrentHashMap<Conn, Boolean>());
	private final Map<Long, Conn> routes = new ConcurrentHashMap<Long, Conn>();
	private final Map<Long, String> openIds = new ConcurrentHashMap<Long, String>();
	private final Map<Long, Long> gids = new ConcurrentHashMap<Long, Long>();
	private final AtomicLong nextGid = new AtomicLong(2000000000L);
	private final Map<String, Deque<Integer>> forced = new HashMap<String, Deque<Integer>>();
	private final List<QmfUpstream> received = new ArrayList<QmfUpstream>();
	private final List<byte[]> uploads = new CopyOnWriteArrayList<byte[]>();
	private final List<WnsCmdReportLog> reportLogs = new CopyOnWriteArrayList<WnsCmdReportLog>();
	private final AtomicInteger pushSeq = new AtomicInteger(0x40000000);

	/** Takes the log upload on port 80. */
	public AccessServerStub() {
		this(LOG_UPLOAD_PORT);
	}

	/** @param logPort port of the log upload listener: 0 any free port, negative none. */
	public AccessServerStub(int logPort) {
		this.logPort = logPort;
		settings.put("ReportLogServer", "127.0.0.1");
	}

	/** Starts on an ephemeral port of 127.0.0.1. */
	public AccessServerStub start() throws IOException {
		return start(0);
	}

	/**
	 * Starts on the given port (0 = ephemeral). The speed-test list carries the port as a signed
	 * short, so a speed test reaches the stand-in only below 32768. A log upload port that cannot be
	 * bound is reported and left out (logPort() then gives -1).
	 */
	public synchronized AccessServerStub start(int port) throws IOException {
		if (server == null) {
			server = listen(port);
			accept(server, false);
			if (logPort >= 0) {
				try {
					upload = listen(logPort);
					accept(upload, true);
				} catch (IOException e) {
					System.err.println("access stand-in: log upload port " + logPort + " not bound: " + e);
				}
			}
		}
		return this;
	}

	public synchronized void stop() {
		close(server);
		close(upload);
		server = upload = null;
		for (Conn c : conns) {
			close(c.socket);
		}
	}

	/**
	 * Ends every client connection as a peer close does, at once (the listeners stay): a client
	 * reads the end before any reply to what it sends afterwards.
	 */
	public void drop() {
		for (Conn c : conns) {
			try {
				c.socket.shutdownOutput();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	public int port() {
		ServerSocket s = server;
		return s == null ? -1 : s.getLocalPort();
	}

	public int logPort() {
		ServerSocket s = upload;
		return s == null ? -1 : s.getLocalPort();
	}

	/** Answers the next request of cmd with this WnsCode alone (e.g. 1053, 1062, 1065, 1915). */
	public void answerNext(String cmd, int wnsCode) {
		synchronized (forced) {
			Deque<Integer> d = forced.get(cmd);
			if (d == null) {
				forced.put(cmd, d = new ArrayDeque<Integer>());
			}
			d.add(wnsCode);
		}
	}

	/**
	 * Waits for a request of cmd, then takes it out of received(). Its fields are as the client
	 * sent them after decryption and decompression (Qua/DeviceInfo/Token filled in from the session
	 * id cache). Null on timeout.
	 */
	public QmfUpstream await(String cmd, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			while (true) {
				for (Iterator<QmfUpstream> i = received.iterator(); i.hasNext(); ) {
					QmfUpstream up = i.next();
					if (cmd.equals(up.ServiceCmd)) {
						i.remove();
						return up;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				received.wait(left);
			}
		}
	}

	/** Requests received and not yet taken by await, oldest first. */
	public List<QmfUpstream> received() {
		synchronized (received) {
			return new ArrayList<QmfUpstream>(received);
		}
	}

	/** Raw bodies of every HTTP POST to the log upload port. */
	public List<byte[]> uploads() {
		return uploads;
	}

	/** Log reports (wns.reportlog) decoded from any port. */
	public List<WnsCmdReportLog> reportLogs() {
		return reportLogs;
	}

	/**
	 * Pushes cmd with this body to the TCP connection that last carried a request of uin, with the
	 * key of that request. With needAck the packet asks for GroupService.PushAck and carries
	 * PUSH_ATTACH "stub-" + seq. False when no connection knows the uin.
	 */
	public boolean push(long uin, String cmd, byte[] busi, boolean needAck) {
		Conn c = routes.get(uin);
		Key k = c == null ? null : c.keys.get(uin);
		if (k == null) {
			return false;
		}
		int seq = pushSeq.incrementAndGet();
		Reply r = new Reply(0, "");
		r.busi = busi;
		r.extra = needAck ? attr("PUSH_ATTACH", "stub-" + seq) : null;
		try {
			c.send(frame(k, 0, Stream.FLAG_SESSION_ID | (needAck ? FLAG_PUSH_ACK : 0), uin, 0, seq, cmd, r));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Pushes one "wns.push" message (PushReq with one STMsg) to uin. */
	public boolean pushMessage(long uin, byte[] data) {
		long now = System.currentTimeMillis() / 1000;
		STMsg m = new STMsg();
		m.setData(data);
		m.setAddTime(now);
		PushReq p = new PushReq();
		p.vMsg = new ArrayList<STMsg>(Collections.singletonList(m));
		p.ptime = now;
		p.Mark = "";
		return push(uin, "wns.push", WupTool.encodeWup(p), false);
	}

	public static void main(String[] args) throws Exception {
		AccessServerStub s = new AccessServerStub(args.length > 1 ? Integer.parseInt(args[1]) : LOG_UPLOAD_PORT);
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("access stand-in on 127.0.0.1:" + s.port() + ", log upload port " + s.logPort()
				+ " (use WnsClient.setDebugIp(\"127.0.0.1:" + s.port() + "\")); Ctrl-C stops it");
		Thread.currentThread().join();
	}

	// ---- connections ----

	private static final class Conn {
		final Socket socket;
		final byte[] ip;
		final Map<Integer, QmfUpstream> sessions = new ConcurrentHashMap<Integer, QmfUpstream>();
		final Map<Long, Key> keys = new ConcurrentHashMap<Long, Key>();

		Conn(Socket socket) {
			this.socket = socket;
			byte[] a = socket.getInetAddress().getAddress();
			this.ip = a.length == 4 ? a : new byte[4];
		}

		synchronized void send(byte[] b) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(b);
			out.flush();
		}
	}

	/** Encryption of one request, used again for its reply and for pushes to its uin. */
	private static final class Key {
		final byte enc;
		final byte[] ticket;
		final Cryptor cryptor;
		/** The uin sealed in the ticket, -1 for a request without one. */
		final long owner;

		Key(byte enc, byte[] ticket, Cryptor cryptor, long owner) {
			this.enc = enc;
			this.ticket = ticket;
			this.cryptor = cryptor;
			this.owner = owner;
		}
	}

	private static final class Reply {
		final int code;
		final String msg;
		byte[] busi;
		UniAttribute extra;
		byte[] tlv;
		boolean zipAll;

		Reply(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByAddress(LOOPBACK), port));
		return s;
	}

	private void accept(final ServerSocket ss, final boolean isUpload) {
		daemon(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						daemon(new Runnable() {
							public void run() {
								serve(s, isUpload);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "access-stand-in");
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void serve(Socket s, boolean isUpload) {
		Conn c = new Conn(s);
		conns.add(c);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			byte[] head = new byte[8];
			while (true) {
				try {
					in.readFully(head);
				} catch (EOFException e) {
					break;
				}
				if (isUpload) {
					byte[] body = httpBody(in, head);
					uploads.add(body);
					if (isWns(body)) {
						handle(c, body, true);
					}
					c.send("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					break;
				}
				boolean http = !isWns(head);
				byte[] p = http ? httpBody(in, head) : packet(in, head);
				if (!isWns(p)) {
					break;
				}
				byte[] out = handle(c, p, http);
				if (out != null) {
					c.send(http ? httpReply(out) : out);
				}
			}
		} catch (Throwable e) {
			if (server != null && !s.isClosed()) {
				System.err.println("access stand-in: connection dropped: " + e);
			}
		} finally {
			close(s);
			conns.remove(c);
			routes.values().removeAll(Collections.singleton(c));
		}
	}

	private static boolean isWns(byte[] b) {
		return b.length >= 4 && b[0] == 'w' && b[1] == 'n' && b[2] == 's' && b[3] == 0;
	}

	private static byte[] packet(DataInputStream in, byte[] head) throws IOException {
		int len = ByteBuffer.wrap(head).getInt(4);
		if (len < 32 || len > MAX_PACKET) {
			throw new IOException("bad packet length " + len);
		}
		byte[] p = Arrays.copyOf(head, len);
		in.readFully(p, head.length, len - head.length);
		return p;
	}

	/** Body of an HTTP request whose first bytes are start (Http.doRequest sends a Content-Length). */
	private static byte[] httpBody(DataInputStream in, byte[] start) throws IOException {
		StringBuilder h = new StringBuilder(new String(start, StandardCharsets.ISO_8859_1));
		while (h.length() < 4 || !h.substring(h.length() - 4).equals("\r\n\r\n")) {
			if (h.length() > 16384) {
				throw new IOException("HTTP head too long");
			}
			h.append((char) in.readUnsignedByte());
		}
		Matcher m = CONTENT_LENGTH.matcher(h.toString().toLowerCase(Locale.ROOT));
		int n = m.find() ? Integer.parseInt(m.group(1)) : 0;
		if (n > MAX_UPLOAD) {
			throw new IOException("HTTP body too long " + n);
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/**
	 * The reply packets as one HTTP response, written at once. SpeedTest's HTTP probe reads 216
	 * bytes before it looks at the reply, so a short reply gets a padding header.
	 */
	private static byte[] httpReply(byte[] body) {
		String head = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: keep-alive\r\n"
				+ "Content-Length: " + body.length + "\r\n";
		int pad = 216 - head.length() - 2 - body.length - 9;
		if (pad >= 0) {
			char[] z = new char[pad];
			Arrays.fill(z, '0');
			head += "X-Pad: " + new String(z) + "\r\n";
		}
		byte[] h = (head + "\r\n").getBytes(StandardCharsets.US_ASCII);
		byte[] out = Arrays.copyOf(h, h.length + body.length);
		System.arraycopy(body, 0, out, h.length, body.length);
		return out;
	}

	// ---- packets ----

	/**
	 * Reads one upstream packet (as Stream.encode builds it) and returns the reply bytes, or null
	 * for none.
	 */
	private byte[] handle(Conn c, byte[] p, boolean http) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(p);
		b.position(8);
		int version = b.get();
		byte enc = b.get();
		int flags = b.getInt();
		b.getInt();
		long uin = b.getLong();
		byte[] ticket = new byte[b.getShort() & 0xFFFF];
		b.get(ticket);
		if ((flags & Stream.FLAG_PING) != 0) {
			// the ping comes back as it is, with the client's IPv4 address at byte 18
			byte[] r = p.clone();
			System.arraycopy(c.ip, 0, r, 18, 4);
			return r;
		}
		int sid = b.getInt();
		int seq = version > 2 ? b.getInt() : 0;
		byte[] body = Arrays.copyOfRange(p, b.position(), p.length);

		// session ids are offered on TCP only (the client drops them over HTTP)
		int base = http ? 0 : Stream.FLAG_SESSION_ID;
		Key k = key(enc, ticket);
		byte[] plain = k == null ? null : k.cryptor.decrypt(body);
		if (plain == null) {
			Key plainKey = new Key((byte) 2, null, new EmptyCryptor(), -1);
			return frame(plainKey, 0, base, uin, sid, seq, "", new Reply(enc == 3 ? 1903 : 1065, "ticket not accepted"));
		}
		if ((flags & Stream.FLAG_COMPRESS) != 0) {
			plain = compression(flags).decompress(plain);
		}
		QmfUpstream up = WupTool.decodeWup(QmfUpstream.class, plain);
		if (up == null) {
			return frame(k, 0, base, uin, sid, seq, "", new Reply(CODE_BAD_REQUEST, "bad request"));
		}
		if (sid != 0 && !http) {
			// a request with an unchanged session id leaves Qua/DeviceInfo/Token out
			boolean full = notEmpty(up.Qua) || notEmpty(up.DeviceInfo) || up.Token != null;
			QmfUpstream cached = c.sessions.get(sid);
			if (full) {
				c.sessions.put(sid, up);
			} else if (cached == null) {
				return frame(k, flags, base, uin, sid, seq, up.ServiceCmd, new Reply(1053, "unknown session id"));
			} else {
				up.Qua = cached.Qua;
				up.DeviceInfo = cached.DeviceInfo;
				up.Token = cached.Token;
			}
		}
		if (!http) {
			c.keys.put(uin, k);
			routes.put(uin, c);
		}
		Long delay = delays.get(up.ServiceCmd);
		if (delay != null) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (received) {
			received.add(up);
			if (received.size() > KEEP_RECEIVED) {
				received.remove(0);
			}
			received.notifyAll();
		}
		Reply r = forced(up.ServiceCmd);
		if (r == null) {
			r = answer(c, k, uin, up, flags);
		}
		return r == null ? null : frame(k, flags, base, uin, sid, seq, up.ServiceCmd, r);
	}

	/** The cryptor of a request: enc 1 = B2 (opened with B2_SEAL), 3 = ST ticket, 2 = plain. */
	private static Key key(byte enc, byte[] ticket) {
		if (enc == 1 || enc == 3) {
			byte[] seal = enc == 1 ? B2_SEAL : WtloginHelper.STUB_ST_KEY;
			byte[] t = ticket.length == 0 ? null : cryptor.decrypt(ticket, 0, ticket.length, seal);
			return t == null || t.length != 24 ? null
					: new Key(enc, ticket, new WNSCryptor(enc, Arrays.copyOfRange(t, 8, 24)), ByteBuffer.wrap(t).getLong());
		}
		return new Key(enc, null, enc == 2 ? new EmptyCryptor() : new NoneCryptor(), -1);
	}

	private static ICompression compression(int flags) {
		return CompressionFactory.createCompression((flags & Stream.FLAG_ZIP) != 0 ? CompressionFactory.METHOD.ZIP
				: (flags & Stream.FLAG_SNAPPY) != 0 ? CompressionFactory.METHOD.SNAPPY : CompressionFactory.METHOD.NONE);
	}

	/**
	 * One downstream packet (as WupBuffer reads it) with the request's key and compression,
	 * followed by its TLV segments when the reply streams.
	 */
	private static byte[] frame(Key k, int reqFlags, int extraFlags, long uin, int sid, int seq, String cmd, Reply r)
			throws IOException {
		QmfDownstream d = new QmfDownstream();
		d.Seq = seq;
		d.Uin = uin;
		d.WnsCode = (short) r.code;
		d.WnsErrorMsg = r.msg;
		d.ServiceCmd = cmd == null ? "" : cmd;
		d.BusiBuff = r.busi;
		d.Extra = r.extra == null ? null : r.extra.encode();
		byte[] body = WupTool.encodeWup(d);
		int flags = extraFlags;
		if ((reqFlags & Stream.FLAG_COMPRESS) != 0) {
			body = compression(reqFlags).compress(body);
			flags |= reqFlags & (Stream.FLAG_COMPRESS | Stream.FLAG_SNAPPY | Stream.FLAG_ZIP);
		}
		if (r.tlv != null) {
			flags |= Stream.FLAG_TLV | FLAG_TLV_SEGMENTS;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Stream.encode(k.enc, flags, uin, k.ticket, sid, seq, k.cryptor.encrypt(body)));
		if (r.tlv != null) {
			int third = r.tlv.length / 3;
			for (int i = 0; i < 3; i++) {
				byte[] chunk = Arrays.copyOfRange(r.tlv, i * third, i == 2 ? r.tlv.length : (i + 1) * third);
				boolean zip = r.zipAll || i == 1;
				byte[] payload = k.cryptor.encrypt(zip ? compression(Stream.FLAG_ZIP).compress(chunk) : chunk);
				int hdr = zip ? 10 : 6;
				ByteBuffer seg = ByteBuffer.allocate(hdr + payload.length + 1);
				seg.put((byte) '(').putInt(seg.capacity()).put((byte) ((i == 2 ? 1 : 0) | (zip ? 2 : 0)));
				if (zip) {
					seg.putInt(chunk.length);
				}
				out.write(seg.put(payload).put((byte) ')').array());
			}
		}
		return out.toByteArray();
	}

	private Reply forced(String cmd) {
		synchronized (forced) {
			Deque<Integer> d = forced.get(cmd);
			Integer code = d == null ? null : d.poll();
			return code == null ? null : new Reply(code, "stand-in answer " + code);
		}
	}

	// ---- commands ----

	private Reply answer(Conn c, Key k, long uin, QmfUpstream up, int flags) {
		String cmd = up.ServiceCmd == null ? "" : up.ServiceCmd;
		byte[] in = up.BusiBuff;
		Reply r = new Reply(0, "");
		switch (cmd) {
			case "wns.handshake": {
				WnsCmdHandShakeReq q = WupTool.decodeWup(WnsCmdHandShakeReq.class, in);
				byte apn = q == null || q.mgr_info == null ? 0 : q.mgr_info.apnType;
				String client = (c.ip[0] & 0xFF) + "." + (c.ip[1] & 0xFF) + "." + (c.ip[2] & 0xFF) + "." + (c.ip[3] & 0xFF);
				r.busi = WupTool.encodeWup(new WnsCmdHandShakeRsp(0, new ArrayList<WnsIpInfo>(), (byte) 0, client + "/" + apn, (byte) 0));
				break;
			}
			case "wns.login": {
				// only with a ticket of this uin (ST or B2); 1903 sends the client to renew it
				if (k.owner != uin) {
					return new Reply(1903, "no ticket of " + uin);
				}
				WnsCmdLoginReq q = WupTool.decodeWup(WnsCmdLoginReq.class, in);
				// a client with no device UID yet gets one, which its later requests carry
				r.busi = WupTool.encodeWup(q != null && q.UID != null && q.UID.length > 0 ? issue(uin, q.UID, q.sUID)
						: issue(uin, ascii(String.valueOf(uin)), String.valueOf(uin)));
				break;
			}
			case "wns.loginnouin": {
				WnsCmdLoginNoUinReq q = WupTool.decodeWup(WnsCmdLoginNoUinReq.class, in);
				byte[][] dh = q == null ? null : agree(q.public_clientkey, q.nouin_id);
				if (dh == null) {
					return new Reply(CODE_BAD_REQUEST, "key exchange failed");
				}
				// the channel uin is the request's (the caller keeps the ticket under it)
				long id = uin != 0 ? uin : 20000L + (q.nouin_id.hashCode() & 0x3FFFFFFF);
				r.extra = attr("wns.loginnouin", new WnsCmdLoginNoUinRsp(dh[0], (int) id, id));
				r.busi = seal(WupTool.encodeWup(issue(id, ascii(q.nouin_id), q.nouin_id)), dh[1]);
				break;
			}
			case "wns.getuid": {
				WnsCmdGetUidByBusiIdReq q = WupTool.decodeWup(WnsCmdGetUidByBusiIdReq.class, in);
				if (q == null) {
					return new Reply(CODE_BAD_REQUEST, "bad request");
				}
				long id = uin != 0 ? uin : 20000L + ((q.type + ":" + q.code).hashCode() & 0x3FFFFFFF);
				String openId = notEmpty(q.code) ? q.code : openIds.containsKey(id) ? openIds.get(id) : String.valueOf(id);
				openIds.put(id, openId);
				UserInfo user = new UserInfo();
				user.nickname = "user" + id;
				r.busi = WupTool.encodeWup(new WnsCmdGetUidByBusiIdRsp(1, openId, String.valueOf(id), token("rt"), 30L * 86400,
						issue(id, ascii(String.valueOf(id)), String.valueOf(id)), user, q.extra, token("at"), accessTokenExpire));
				break;
			}
			case "wns.getanonymousuid": {
				WnsCmdGetAnonymousUidBusiReq q = WupTool.decodeWup(WnsCmdGetAnonymousUidBusiReq.class, in);
				if (q == null) {
					return new Reply(CODE_BAD_REQUEST, "bad request");
				}
				WnsCmdGetAnonymousUidBusiRsp a = new WnsCmdGetAnonymousUidBusiRsp();
				// a client that already has an anonymous id sends it as its token (type 2)
				a.anonymousId = up.Token != null && up.Token.Type == 2 && up.Token.getKey() != null
						? new String(up.Token.getKey(), StandardCharsets.UTF_8) : token("anony");
				a.secret_key = issue(uin, ascii(a.anonymousId), a.anonymousId);
				a.extra = q.extra;
				byte[] plain = WupTool.encodeWup(a);
				if (q.method == 1) {
					r.busi = plain;
					break;
				}
				byte[][] dh = agree(q.public_clientkey, String.valueOf(uin));
				if (dh == null) {
					return new Reply(CODE_BAD_REQUEST, "key exchange failed");
				}
				r.extra = attr(cmd, new WnsCmdGetAnonyUidExtraRsp(dh[0]));
				r.busi = seal(plain, dh[1]);
				break;
			}
			case "wns.registergid":
				// the account is the ticket's owner; its gid is handed out once
				if (k.owner < 0) {
					return new Reply(1903, "no ticket");
				}
				Long gid = gids.computeIfAbsent(k.owner, o -> nextGid.getAndIncrement());
				r.busi = WupTool.encodeWup(new WnsCmdRegisterGidRsp(1, String.valueOf(gid)));
				break;
			case "wns.heartbeat":
			case "wns.anony.heartbeat":
				r.extra = heartbeat(up.Extra);
				break;
			case "wns.push.register":
			case "wns.anony.register": {
				WnsCmdPushRegisterReq q = WupTool.decodeWup(WnsCmdPushRegisterReq.class, in);
				r.busi = WupTool.encodeWup(q == null ? new WnsCmdPushRegisterRsp(null, "") : new WnsCmdPushRegisterRsp(q.UID, q.sUID));
				break;
			}
			case "wns.logoff":
			case "wns.anony.logoff":
				c.keys.remove(uin);
				routes.remove(uin, c);
				break;
			case "wns.getconfig":
				r.busi = WupTool.encodeWup(config());
				break;
			case "wns.gettoken": {
				TokenInfo t = new TokenInfo();
				t.type = 0xc1;
				t.token = ascii(token("at"));
				t.expire_in = accessTokenExpire;
				WnsCmdGetTokenRsp g = new WnsCmdGetTokenRsp();
				g.tokens = new ArrayList<TokenInfo>(Collections.singletonList(t));
				r.busi = WupTool.encodeWup(g);
				break;
			}
			case "wns.gettestip": {
				WnsCmdGetTestSpeedIpListRsp s = new WnsCmdGetTestSpeedIpListRsp();
				s.test_ip_info = new ArrayList<WnsSpeedTestIpInfo>(Collections.singletonList(
						new WnsSpeedTestIpInfo(ByteBuffer.wrap(LOOPBACK).getInt(), "", (short) port())));
				r.busi = WupTool.encodeWup(s);
				break;
			}
			case "wns.speed4test":
				break;
			case "wns.reportlog": {
				WnsCmdReportLog l = WupTool.decodeWup(WnsCmdReportLog.class, in);
				if (l != null) {
					reportLogs.add(l);
				}
				break;
			}
			case "wns.logupload":
			case "wns.pushrsp":
			case "GroupService.PushAck":
				// acknowledgements: nothing is answered
				return null;
			case CMD_TLV:
			case CMD_TLV_ZIP:
				if ((flags & Stream.FLAG_TLV) != 0) {
					r.tlv = in == null ? new byte[0] : in;
					r.zipAll = CMD_TLV_ZIP.equals(cmd);
					break;
				}
				r.busi = in;
				break;
			default:
				r.busi = in;
				break;
		}
		return r;
	}

	/** Extra of a heartbeat reply: the config when the client's cookies differ, and "reconnect". */
	private UniAttribute heartbeat(byte[] extra) {
		UniAttribute x = attr("reconnect", heartbeatReconnect);
		try {
			UniAttribute in = attr(null, null);
			in.decode(extra);
			Object req = in.containsKey("conf_info_req") ? in.get("conf_info_req") : null;
			if (req instanceof mobile_get_config_req && !cookie().equals(((mobile_get_config_req) req).cookies)) {
				x.put("conf_info_rsp_len", 0);
				x.put("conf_info_rsp", WupTool.encodeWup(config()));
			}
		} catch (RuntimeException e) {
			// an unreadable Extra gets no config
		}
		return x;
	}

	private mobile_get_config_rsp config() {
		Map<String, UniAttribute> sections = new HashMap<String, UniAttribute>();
		sections.put("WNSSettting", attr(null, null));
		for (Map.Entry<String, String> e : settings.entrySet()) {
			int at = e.getKey().indexOf(':');
			String section = at < 0 ? "WNSSettting" : e.getKey().substring(0, at);
			sections.computeIfAbsent(section, n -> attr(null, null)).put(e.getKey().substring(at + 1), e.getValue());
		}
		mobile_get_config_rsp r = new mobile_get_config_rsp();
		r.configs = new HashMap<String, byte[]>();
		for (Map.Entry<String, UniAttribute> e : sections.entrySet()) {
			r.configs.put(e.getKey(), e.getValue().encode());
		}
		r.cookies = cookie();
		r.flag = 0;
		return r;
	}

	private String cookie() {
		return "stub-" + Integer.toHexString(new TreeMap<String, String>(settings).hashCode());
	}

	/** A B2 ticket for uin with a fresh GT key, sealed so that the ticket alone gives the key back. */
	private static WnsCmdLoginRsp issue(long uin, byte[] uid, String suid) {
		byte[] gt = new byte[16];
		RANDOM.nextBytes(gt);
		byte[] plain = ByteBuffer.allocate(24).putLong(uin).put(gt).array();
		return new WnsCmdLoginRsp(gt, cryptor.encrypt(plain, 0, plain.length, B2_SEAL), uid, suid == null ? "" : suid);
	}

	/** ECDH as the client does it (OpenSSLNative): {server public key, shared key}, or null. */
	private static byte[][] agree(byte[] clientKey, String id) {
		if (clientKey == null || clientKey.length == 0) {
			return null;
		}
		OpenSSLNative dh = new OpenSSLNative();
		byte[] pub = dh.generatePubKeyPro(id);
		byte[] key = pub == null ? null : dh.generatePriKeyPro(clientKey, id);
		return key == null ? null : new byte[][] { pub, key };
	}

	private static byte[] seal(byte[] plain, byte[] key) {
		return cryptor.encrypt(plain, 0, plain.length, key);
	}

	private static UniAttribute attr(String name, Object value) {
		UniAttribute a = new UniAttribute();
		a.setEncodeName("UTF-8");
		if (name != null) {
			a.put(name, value);
		}
		return a;
	}

	private static String token(String prefix) {
		byte[] b = new byte[12];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder(prefix);
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private static byte[] ascii(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
