// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had. It accepts
// sign-ins, registration and state-pass steps and hands back tickets through the listener's
// callbacks, which run on the calling thread before the call returns -1001 ("pending"). The one
// sign-in it refuses is a quick login of a registered account whose A1 does not match the password
// given at registration (code 1, see quickLoginResultData).
package oicq.wlogin_sdk.request;

import android.content.Context;
import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;
import oicq.wlogin_sdk.tools.ErrMsg;
import oicq.wlogin_sdk.tools.cryptor;

public class WtloginHelper {

	/**
	 * Key that seals the ST key inside the ST ticket, shared with the access-server stand-in. The
	 * ST ticket (type 128) is {@code _sig = cryptor.encrypt(uin (8 bytes, big-endian) + stKey (16
	 * bytes), STUB_ST_KEY)} and its {@code _sig_key} is the stKey itself, so a server that is handed
	 * the ST ticket decrypts it with this key and gets the uin and the TEA key of the packet.
	 */
	public static final byte[] STUB_ST_KEY = "wtlogin.st.seal!".getBytes(StandardCharsets.US_ASCII);

	/** Returned by every asynchronous call: the outcome arrives through the listener. */
	private static final int PENDING = -1001;

	private static final long DEFAULT_APPID = 549000910L;
	private static final int DEFAULT_SIGMAP = 37088;

	private static final int SIG_WEBKEY = 32;
	private static final int SIG_A2 = 64;
	private static final int SIG_ST = 128;
	private static final int SIG_SKEY = 4096;
	private static final int SIG_OPEN = 16384;
	private static final int SIG_D2 = 0x8000;
	private static final int SIG_PSKEY = 0x100000;

	private static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

	// Shared by every instance so that sign-ins outlive a helper re-creation.
	private static final Object LOCK = new Object();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Long> uins = new HashMap<String, Long>();
	private static final Set<Long> known = new HashSet<Long>();
	private static final Map<Long, Map<Long, WUserSigInfo>> store = new HashMap<Long, Map<Long, WUserSigInfo>>();
	private static final Map<String, long[]> lastRequest = new HashMap<String, long[]>();
	private static final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private static final Map<Long, byte[]> passwords = new HashMap<Long, byte[]>();
	private static long nextRegisterUin = 1500000000L;

	private final Context context;
	private volatile WtloginHelper listener = this;

	public static class QuickLoginParam {

		public long appid;

		public long subAppid;

		public int sigMap;

		public WUserSigInfo userSigInfo = new WUserSigInfo();

		public QuickLoginParam() {
		}
	}

	public WtloginHelper(Context context) {
		this.context = context;
	}

	public void SetListener(WtloginHelper l) {
		listener = l == null ? this : l;
	}

	public void SetTimeOut(int ms) {
	}

	public void SetTestHost(int on, String ip) {
	}

	// ---------------------------------------------------------------- sign-in

	public int GetStWithoutPasswd(String acc, long srcAppId, long dstAppId, long dstAppPri, int sigMap, long subDstAppId,
			long[] subAppIds, WUserSigInfo sig, byte[][] reserve, byte[][] tlv) {
		issue(acc, dstAppId, sigMap, sig);
		listener.OnGetStWithoutPasswd(acc, srcAppId, dstAppId, sigMap, subDstAppId, sig, 0, null);
		return PENDING;
	}

	/**
	 * Signs in again with the last request's app and ticket set for this account.
	 */
	public int CheckPictureAndGetSt(String acc, byte[] input, WUserSigInfo sig) {
		long[] last;
		synchronized (LOCK) {
			last = lastRequest.get(acc);
		}
		issue(acc, last == null ? DEFAULT_APPID : last[0], last == null ? DEFAULT_SIGMAP : (int) last[1], sig);
		listener.OnCheckPictureAndGetSt(acc, null, sig, 0, null);
		return PENDING;
	}

	public int RefreshPictureData(String acc, WUserSigInfo sig) {
		byte[] picture = PICTURE.clone();
		synchronized (LOCK) {
			pictures.put(acc, picture);
		}
		listener.OnRefreshPictureData(acc, sig, picture, 0, null);
		return PENDING;
	}

	public byte[] GetPictureData(String acc) {
		synchronized (LOCK) {
			return pictures.get(acc);
		}
	}

	public byte[] GetPicturePrompt(String acc) {
		return null;
	}

	public int GetA1WithA1(String acc, long srcAppId, long srcSubAppId, byte[] dstAppName, long dstSsoVer, long dstAppId,
			long dstSubAppId, byte[] dstAppVer, byte[] dstAppSign, WUserSigInfo sig, WFastLoginInfo fast) {
		fast._outA1 = randomBytes(64);
		listener.onGetA1WithA1(acc, srcAppId, 0, srcSubAppId, null, dstSsoVer, dstAppId, dstSubAppId, dstAppVer,
				dstAppSign, sig, fast, 0, null);
		return PENDING;
	}

	/**
	 * Stands in for the other app's sign-in screen: the Intent it hands back to onActivityResult,
	 * with the account in "quicklogin_uin" and its A1 (made from the password) in "quicklogin_buff".
	 */
	public static Intent quickLoginResultData(String account, String password) {
		return new Intent().putExtra("quicklogin_uin", account).putExtra("quicklogin_buff",
				a1Of(account, password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The other app hands the account back in the "quicklogin_uin" extra; without it nothing is
	 * signed in and -1 comes back with no callback. A registered account whose A1 does not match its
	 * password is refused with code 1.
	 */
	public int onQuickLoginActivityResultData(QuickLoginParam p, Intent data) {
		String acc = getUserAccountFromQuickLoginResultData(data);
		if (acc == null) {
			return -1;
		}
		byte[] password;
		synchronized (LOCK) {
			password = passwords.get(uinOf(acc, false));
		}
		if (password != null && !Arrays.equals(a1Of(acc, password), data.getByteArrayExtra("quicklogin_buff"))) {
			listener.onQuickLogin(acc, p, 1, new ErrMsg(0, "sign-in refused", "wrong account or password"));
			return PENDING;
		}
		issue(acc, p.appid, p.sigMap, p.userSigInfo);
		listener.onQuickLogin(acc, p, 0, null);
		return PENDING;
	}

	public String getUserAccountFromQuickLoginResultData(Intent data) {
		return data == null ? null : data.getStringExtra("quicklogin_uin");
	}

	public boolean GetBasicUserInfo(String acc, WloginSimpleInfo out) {
		long uin;
		synchronized (LOCK) {
			uin = uinOf(acc, false);
			if (uin == 0 || !known.contains(uin)) {
				return false;
			}
		}
		out._uin = uin;
		out._nick = acc.getBytes(StandardCharsets.UTF_8);
		out._face = new byte[2];
		out._age = new byte[] { 0 };
		out._gender = new byte[] { 0 };
		return true;
	}

	/**
	 * A copy of the tickets of the account's last sign-in to appId, or null.
	 */
	public WUserSigInfo GetLocalSig(String acc, long appId) {
		synchronized (LOCK) {
			Map<Long, WUserSigInfo> apps = store.get(uinOf(acc, false));
			WUserSigInfo stored = apps == null ? null : apps.get(appId);
			if (stored == null) {
				return null;
			}
			WUserSigInfo copy = new WUserSigInfo();
			copy._domains.addAll(stored._domains);
			for (Map.Entry<Integer, Ticket> e : stored.tickets.entrySet()) {
				copy.tickets.put(e.getKey(), e.getValue().copy());
			}
			return copy;
		}
	}

	public static Ticket GetUserSigInfoTicket(WUserSigInfo s, int type) {
		return s == null ? null : s.tickets.get(type);
	}

	public void ClearUserLoginData(String acc, long appId) {
		synchronized (LOCK) {
			Map<Long, WUserSigInfo> apps = store.get(uinOf(acc, false));
			if (apps != null) {
				apps.remove(appId);
			}
		}
	}

	// ---------------------------------------------------------------- registration

	public int RegQueryAccount(int type, byte[] account, long appId, WUserSigInfo s) {
		listener.OnRegQueryAccount(s, 0, null);
		return PENDING;
	}

	public int RegRequestServerResendMsg(WUserSigInfo s) {
		listener.OnRegRequestServerResendMsg(s, 0, 60, 600);
		return PENDING;
	}

	public int RegSubmitMsgChk(byte[] msg, WUserSigInfo s) {
		listener.OnRegSubmitMsgChk(s, 0, null);
		return PENDING;
	}

	/**
	 * Registers a new account with this password under a fresh uin, which GetBasicUserInfo knows
	 * from then on.
	 */
	public int RegGetAccount(byte[] checkMsg, byte[] cgiMsg, byte[] password, byte[] reserved, int cbVersion,
			WUserSigInfo s) {
		long uin;
		synchronized (LOCK) {
			do {
				uin = nextRegisterUin++;
			} while (known.contains(uin));
			known.add(uin);
			passwords.put(uin, password == null ? new byte[0] : password.clone());
		}
		listener.OnRegGetAccount(s, 0, uin, randomBytes(32), null, null);
		return PENDING;
	}

	// ---------------------------------------------------------------- state pass

	public int VerifyCode(String acc, long appId, boolean needReciprocationTlv, byte[] randKey, int[] actMember,
			int wStatus, WUserSigInfo s) {
		listener.OnVerifyCode(acc, new byte[0], 0L, null, s, null, 0);
		return PENDING;
	}

	public int CloseCode(String acc, long appId, byte[] randKey, int wStatus, List<byte[]> oidRandKeys, WUserSigInfo s) {
		listener.OnCloseCode(acc, new byte[0], 0L, s, null, 0);
		return PENDING;
	}

	// ---------------------------------------------------------------- callbacks (overridden by the listener)

	public void OnException(ErrMsg errMsg, int state, WUserSigInfo userSigInfo) {
	}

	public void OnRegError(WUserSigInfo userSigInfo, int errno, byte[] errMsg) {
	}

	public void onQuickLogin(String account, QuickLoginParam param, int errCode, ErrMsg errMsg) {
	}

	public void OnGetStWithPasswd(String acc, long appId, int sigMap, long subDstAppId, String passwd,
			WUserSigInfo userSigInfo, int status, ErrMsg errMsg) {
	}

	public void OnGetStWithPasswd(String acc, long appId, int sigMap, long subDstAppId, long[] subDstAppIds,
			String passwd, WUserSigInfo userSigInfo, byte[][] loginList, int status, ErrMsg errMsg) {
	}

	public void OnGetStWithoutPasswd(String acc, long srcAppId, long dstAppId, int sigMap, long subDstAppId,
			WUserSigInfo userSigInfo, int status, ErrMsg errMsg) {
	}

	public void OnGetStWithoutPasswd(String acc, long srcAppId, long dstAppId, int sigMap, long subDstAppId,
			long[] subDstAppIds, WUserSigInfo userSigInfo, byte[][] loginList, int status, ErrMsg errMsg) {
	}

	public void OnCheckPictureAndGetSt(String acc, byte[] outData, WUserSigInfo userSigInfo, int status, ErrMsg errMsg) {
	}

	public void OnCheckPictureAndGetSt(String acc, byte[] outData, WUserSigInfo userSigInfo, byte[][] loginList,
			int status, ErrMsg errMsg) {
	}

	public void OnRefreshPictureData(String acc, WUserSigInfo userSigInfo, byte[] pictureData, int errCode,
			ErrMsg errMsg) {
	}

	public void onGetA1WithA1(String acc, long srcAppId, int sigMap, long srcSubAppId, byte[] dstWebUrl,
			long dstSsoVer, long dstAppId, long dstSubAppId, byte[] dstAppVer, byte[] dstAppSign,
			WUserSigInfo userSigInfo, WFastLoginInfo fastLoginInfo, int errCode, ErrMsg errMsg) {
	}

	public void OnRegSubmitMsgChk(WUserSigInfo userSigInfo, int errCode, byte[] errMsg) {
	}

	public void OnRegRequestServerResendMsg(WUserSigInfo userSigInfo, int errCode, int nextChkTime, int totalTimeout) {
	}

	public void OnRegGetAccount(WUserSigInfo userSigInfo, int errCode, long uin, byte[] superSig, byte[] contactsSig,
			byte[] errMsg) {
	}

	public void OnRegQueryAccount(WUserSigInfo userSigInfo, int errCode, byte[] errMsg) {
	}

	public void OnRegCheckDownloadMsg(WUserSigInfo userSigInfo, int errCode, byte[] errMsg) {
	}

	public void OnRegCheckValidUrl(WUserSigInfo userSigInfo, byte[] url) {
	}

	public void OnVerifyCode(String entityId, byte[] entityName, long entityType, List<byte[]> urls,
			WUserSigInfo codeSig, byte[] codePic, int errCode) {
	}

	public void OnCloseCode(String entityId, byte[] entityName, long entityType, WUserSigInfo codeSig,
			byte[] codePic, int errCode) {
	}

	// ---------------------------------------------------------------- the stand-in's sign-in

	/**
	 * An account shorter than 11 characters that parses as a number is its own uin; any other name
	 * gets a stable uin of its own when create is set. 0 when unknown.
	 */
	private static long uinOf(String acc, boolean create) {
		if (acc == null || acc.length() == 0) {
			return 0;
		}
		if (acc.length() < 11) {
			try {
				return Long.parseLong(acc);
			} catch (NumberFormatException e) {
				// a name, mapped below
			}
		}
		Long uin = uins.get(acc);
		if (uin == null && create) {
			uin = 1000000000L + (acc.hashCode() & 0x3FFFFFFF);
			uins.put(acc, uin);
		}
		return uin == null ? 0 : uin;
	}

	/**
	 * Signs acc in to appId: one fresh ticket per bit of sigMap, put into sig and kept as the
	 * account's local sig for appId.
	 */
	private static void issue(String acc, long appId, int sigMap, WUserSigInfo sig) {
		WUserSigInfo stored = new WUserSigInfo();
		if (sig != null) {
			stored._domains.addAll(sig._domains);
		}
		synchronized (LOCK) {
			long uin = uinOf(acc, true);
			known.add(uin);
			lastRequest.put(acc, new long[] { appId, sigMap });

			if ((sigMap & SIG_A2) != 0) {
				stored.tickets.put(SIG_A2, ticket(randomBytes(64), null));
			}
			if ((sigMap & SIG_ST) != 0) {
				byte[] stKey = randomBytes(16);
				byte[] plain = ByteBuffer.allocate(24).putLong(uin).put(stKey).array();
				stored.tickets.put(SIG_ST, ticket(cryptor.encrypt(plain, 0, plain.length, STUB_ST_KEY), stKey));
			}
			if ((sigMap & SIG_SKEY) != 0) {
				stored.tickets.put(SIG_SKEY, ticket(("@" + randomText(9)).getBytes(StandardCharsets.US_ASCII), null));
			}
			if ((sigMap & SIG_WEBKEY) != 0) {
				stored.tickets.put(SIG_WEBKEY, ticket(randomBytes(32), null));
			}
			if ((sigMap & SIG_OPEN) != 0) {
				byte[] openId = hex(md5(ByteBuffer.allocate(16).putLong(uin).putLong(appId).array()));
				stored.tickets.put(SIG_OPEN, ticket(hex(randomBytes(16)), openId));
			}
			if ((sigMap & SIG_D2) != 0) {
				stored.tickets.put(SIG_D2, ticket(randomBytes(64), randomBytes(16)));
			}
			if ((sigMap & SIG_PSKEY) != 0) {
				Ticket t = new Ticket();
				t._pskey_map = new HashMap<String, byte[]>();
				for (String domain : stored._domains) {
					t._pskey_map.put(domain, ("@" + randomText(43)).getBytes(StandardCharsets.US_ASCII));
				}
				stored.tickets.put(SIG_PSKEY, t);
			}

			Map<Long, WUserSigInfo> apps = store.get(uin);
			if (apps == null) {
				apps = new HashMap<Long, WUserSigInfo>();
				store.put(uin, apps);
			}
			apps.put(appId, stored);
		}
		if (sig != null) {
			sig.tickets.clear();
			for (Map.Entry<Integer, Ticket> e : stored.tickets.entrySet()) {
				sig.tickets.put(e.getKey(), e.getValue().copy());
			}
		}
	}

	private static byte[] a1Of(String acc, byte[] password) {
		byte[] name = acc.getBytes(StandardCharsets.UTF_8);
		return md5(ByteBuffer.allocate(name.length + password.length).put(name).put(password).array());
	}

	private static Ticket ticket(byte[] sig, byte[] key) {
		Ticket t = new Ticket();
		t._sig = sig;
		t._sig_key = key;
		return t;
	}

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static String randomText(int n) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
