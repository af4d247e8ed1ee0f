/*
 * Keeps the OAuth clients that record login state in one static map and persists that map across
 * runs. On construction it reads a hex string from Option, decrypts it with a TEA cryptor keyed by
 * the device's ANDROID_ID bytes, and rebuilds clients from ";"-separated records of "|"-separated
 * fields; saveClients writes the reverse after each stored change. auth routes a request to the
 * helper for its login type. The getters all go through getClient, which tries a direct key first
 * and then matches openId, uin or uid. Every access to the map is synchronized on the map itself.
 */
package com.tencent.wns.auth;

import android.os.RemoteException;
import android.provider.Settings;

import com.tencent.base.Global;
import com.tencent.base.data.Convert;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.Option;
import com.tencent.wns.data.UserId;
import com.tencent.wns.data.UserInfoObj;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.oauth.OAuthClient;
import com.tencent.wns.oauth.OAuthToken;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.TeaCryptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 记录登录态 **/
public class AuthManager {
    public static final String TAG = "AuthManager";
	public static final String CLIENTS_KEY = "AuthManager.CLIENTS";
	
	private static AuthManager instance = new AuthManager();
	/**
	 * One client can sit under several keys, because addClient stores it under the caller's key
	 * and getClient caches fallback hits under the key it was asked for.
	 */
	private static final Map<String, OAuthClient> clients = new HashMap<String, OAuthClient>();
	
	private AuthManager() {
		recoveryClients();
	}
	
	public static AuthManager getInstance() {
		return instance;
	}
	
	private void recoveryClients() {
		String str = Option.getString(CLIENTS_KEY, "");
		// Nothing stored means an empty map.
		if (str.length() <= 0) {
			WnsLog.i(TAG, "recoveryClients count= 0");
			return;
		}
		
		byte[] bufEnc = Convert.hexStrToBytes(str);
        Cryptor cryptor = new TeaCryptor(getSaveKey());
        // If decryption fails, the map stays empty and the stored string is left as it is.
        byte[] buf = cryptor.decrypt(bufEnc);
        
        if (buf == null) {
            WnsLog.w(TAG, "recoveryClients decrypt failed");
            return;
        }
        
        str = new String(buf);
		if (str.length() > 0) {
			String[] strs = str.split(";");
			synchronized (clients) {
				for (String s : strs) {// 多个oauthclient
					if (s.length() > 0) {
						String[] fields = s.split("\\|");//oauthclient 的成员
						// A record that clientFactory cannot turn into a client is logged as
						// "NULL" and skipped.
						OAuthClient client = OAuthClient.clientFactory(fields);
			    		String print = "NULL";
						if (client != null) {
							// Restored clients are keyed by uid only, whatever key they were held
							// under when saved.
							clients.put(client.getUid(), client);
			            	print = client.toSimpleString();
						}
						
						WnsLog.i(TAG, "recoveryClients client= "+ print);
					}
				}
			
				WnsLog.i(TAG, "recoveryClients count= "+ clients.size());
			}
		}
	}
	
	/**
	 * The key is the bytes of ANDROID_ID, or null when it is missing or the lookup throws; the
	 * cryptor gets that value unchanged.
	 */
	private byte[] getSaveKey() {
	    byte[] key; 
	    try {
	        String deviceId = Settings.Secure.getString(Global.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	        key = deviceId ==null? null: deviceId.getBytes();
	    } catch (Exception e) {
	        key = null;
	        WnsLog.w(TAG, "getSaveKey failed,do something", e);
	    }
	    return key;
	}
	
	private void saveClients() {
		StringBuilder sb = new StringBuilder();
		// Locking is reentrant, so callers that already hold the map lock can call this safely.
		synchronized (clients) {
			
			// Each map entry is written, so a client held under several keys appears once per key
			// in the record string.
			Iterator it = clients.values().iterator();// for all oAuthClient
			while (it.hasNext()) {
				OAuthClient client = (OAuthClient) it.next();
				sb.append(client.toString());// 获取oAuthClient 各个成员的值
				sb.append(";");
			}
			
			//获取保存的秘钥（这里是deviceId）
            if (sb.length() == 0) {
            	// An empty map removes the stored key instead of storing an empty string.
            	Option.remove(CLIENTS_KEY).commit();
            	
            } else {
                Cryptor cryptor = new TeaCryptor(getSaveKey());
                byte[] bufEnc = cryptor.encrypt(sb.toString().getBytes());
                if (bufEnc !=null) {
                    String str = Convert.bytesToHexStr(bufEnc);
                    
                    //寻址< "AuthManager.CLIENTS", 本地登陆字符串存储 >
                    Option.putString(CLIENTS_KEY, str).commit();
                } else {
                    // When encryption fails, the stored key is removed as well, so older saved
                    // clients are not recovered later.
                    Option.remove(CLIENTS_KEY).commit();
                    WnsLog.w(TAG, "saveClients encrypt failed");
                }
            }
			
			WnsLog.i(TAG, "saveClients client size="+clients.size()+", save str len="+sb.length());
		}
	}
	
	//0 wns, 1 微信登陆, 2 匿名, 3 QQ oauth, 4 QQ, 7/8 tiny id
	public int auth(RemoteData.AuthArgs args, IRemoteCallback callback) throws
			RemoteException {
		// An unmatched login type returns -1 without touching the callback.
		int ret = -1;
		switch (args.getLoginType()) {
		case Const.LoginType.WNS:
			// For the WNS type the domain is set before the helper runs.
			WnsGlobal.setDomain(args.getDomain());
			ret = WnsAuthHelper.getInstance().auth(args, callback);
			break;
		case Const.LoginType.OAUTH_WECHAT:
			ret = WeChatOAuthHelper.getInstance().auth(args, callback);
			break;
		case Const.LoginType.ANONYMOUS:
			ret = AnonyAuthHelper.getInstance().auth(args, callback);
			break;
		case Const.LoginType.OAUTH_QQ:
			ret = QQOAuthHelper.getInstance().auth(args, callback);
			break;
		case Const.LoginType.AUTH_QQ_DIRECT:
			ret = QQAuthHelper.getInstance().auth(args, callback);
			break;
        case Const.LoginType.TINY_QQ:
        // Both TINY_QQ and Temp_A2 go to the same helper.
        case Const.LoginType.Temp_A2:
			ret = TinyQQAuthHelper.getInstance().auth(args, callback);
			break;
		}
		return ret;
	}

	public void clear() {
		synchronized (clients) {
			clients.clear();
			// Saving an empty map removes the stored key.
			saveClients();
		}
	}
	
	/**
	 * Drops the entry under key, then every entry whose client has key as its openId, uid or uin
	 * string; it does not persist the change by itself.
	 */
	public void remove(String key) {
		if (key == null || key.length() == 0) return;
		synchronized (clients) {
			clients.remove(key);
			
			for (Iterator<Map.Entry<String, OAuthClient>> it = clients.entrySet().iterator(); 
					it.hasNext();) {
				Map.Entry<String, OAuthClient> ent = it.next();
				OAuthClient c = ent.getValue();
				if (key.equals(c.getOpenId()) || key.equals(c.getUid())
						|| key.equals(String.valueOf(c.getUin()))) {
					it.remove();
				}
			}
		}
	}
	
	public void addClient(String key, OAuthClient client) {
		synchronized (clients) {
			// Entries matching the new key and the client's own uin, openId and uid are cleared
			// first, so older entries for the same account do not remain beside the new one.
			remove(key);
			
			remove(client);
			clients.put(key, client);
			WnsLog.i(TAG, "saveClients client="+client.toSimpleString());
			saveClients();
		}
	}
	
	// 按 uin、openId、uid 从 clients map 中删除
	private void remove(OAuthClient client) {
		// Uses the string forms of uin, openId and uid in turn as keys for remove(String).
		if (client != null) {
			remove(String.valueOf(client.getUin()));
			remove(client.getOpenId());
			remove(client.getUid());
		}
	}
	
	public void setUid(String nameAccount, UserId uid) {
		if (uid == null) return;
		synchronized (clients) {
			OAuthClient client = getClient(nameAccount);
			if (client != null) {
				long oriUin = client.getUin();
				// The same uin means nothing needs to be re-keyed or saved.
				if (oriUin == uid.uin) {
					WnsLog.i(TAG, "same uid,nothing changed");
					return;
				}
				// The old uin's ticket is read before the client changes, so it can be saved again
				// under the new uin below.
				B2Ticket b2 = TicketDB.getLocalB2Ticket(oriUin);
				WnsLog.i(TAG, "setUid nameAccount=" + nameAccount + ", uid=" + uid
						+ ", oriUin=" + oriUin + ", oriB2=" + b2);
				remove(client);
				client.setUserId(uid);

				WnsLog.i(TAG, "saveClients client=" + client.toSimpleString());
				// After setUserId the client is keyed again by its new uid and saved.
				clients.put(client.getUid(), client);
				saveClients();

				if (b2 != null) {
					TicketDB.saveB2Ticket(uid.uin, b2, true);
				}
			}
		}
	}
	
	public long getUin(String nameAccount) {
		OAuthClient client = getClient(nameAccount);
		return client != null ? client.getUin() : -1;
	}
	
	public String getUid(String nameAccount) {
		OAuthClient client = getClient(nameAccount);
		return client != null ? client.getUid() : null;
	}

	public UserId getUserId(String nameAccount) {
		OAuthClient client = getClient(nameAccount);
		return client != null ? client.getUserId() : null;
	}
	
	public int getLoginType(String nameAccount) {
		int loginType = 0;
		// "999" maps to ANONYMOUS without a lookup; an unknown account gives 0.
		if ("999".equals(nameAccount)) {
			loginType = Const.LoginType.ANONYMOUS;
		} else {
			OAuthClient client = getClient(nameAccount);
			if (client != null) {
				loginType = client.getLoginType();
			}
		}
		return loginType;
	}
	////通过uin获得nameAccount
	public String getNameAccount(long uin) {
		//先从clients map, 再从本地字符串存储的uin上寻址
		OAuthClient client = getClient(String.valueOf(uin));
		// The name account returned is the client's openId.
		return client != null ? client.getOpenId() : null;
	}
	
	public String getNameAccount(String uid) {
		OAuthClient client = getClient(uid);
		return client != null ? client.getOpenId() : null;
	}

	public OAuthToken getRefreshToken(String nameAccount) {
		OAuthClient client = getClient(nameAccount);
		return client != null ? client.getRefToken() : null;
	}
	
	public OAuthToken getAccessToken(String nameAccount) {
		OAuthClient client = getClient(nameAccount);
		return client != null ? client.getAccToken() : null;
	}
	
	public void setAccessToken(String nameAccount, OAuthToken token) {
		synchronized (clients) {
			OAuthClient client = getClient(nameAccount);
			if (client != null) {
				client.setAccToken(token);
				saveClients();
			}
		}
	}
	
	public boolean isRefTokenAvailable(String nameAccount) {
		OAuthToken refToken = getRefreshToken(nameAccount);
		if (refToken != null) {
			long realTtl = 0;	
			// Only the two OAuth types read a server TTL; every other type keeps realTtl at 0.
			int loginType = getInstance().getLoginType(nameAccount);
			switch (loginType) {
			case Const.LoginType.OAUTH_WECHAT:
				realTtl = ConfigManager.getInstance().getSetting().getLong(
						"StateExpireTimeWechat", 0);
				break;
			case Const.LoginType.OAUTH_QQ:
				realTtl = ConfigManager.getInstance().getSetting().getLong(
						"StateExpireTimeQQ", 0);
				break;
			}// end of switch
			
			// A positive TTL is checked with isExpired(realTtl), a zero TTL uses the token's own
			// expiry, and a negative TTL always returns false.
			if (realTtl > 0 && !refToken.isExpired(realTtl)) {
				WnsLog.i(TAG, "token valid with server realTtl=" + realTtl);
			} else if (realTtl == 0 && !refToken.isExpired()) {
				// 无服务器配置时使用 token 自身的有效期
			} else {
				WnsLog.w(TAG, "token expired time=" + realTtl);
				return false;
			}
			return true;
		}
		return false;
	}
    
	
    public AccountInfo getAccountInfo(String nameAccount, int loginType) {
        if (nameAccount == null) {
            return null;
        }
        
        // loginType plays no part in the lookup.
        OAuthClient c = getClient(nameAccount);
        
        return client2Account(c);
    }
	
	public AccountInfo getAccountInfo(String uid) {
	    OAuthClient c = getClient(uid);
		return client2Account(c);
	}
	
	private AccountInfo client2Account(OAuthClient c) {
		AccountInfo info = null;
		if (c != null) {
			info = new  AccountInfo();
			info.setNameAccount(c.getOpenId());
			info.setOpenId(c.getOpenId());
			info.setUin(c.getUin());
			info.setUserId(c.getUserId());
			// Login time is stamped at conversion time, not when the login happened.
			info.setLoginTime(System.currentTimeMillis());
			info.setLocalLoginType(c.loginType);
			info.setRegister(c.isRegister);
			
			UserInfoObj o = c.userInfo;
			if (o != null) {
				info.setNickName(o.getNickName());
	            info.setCity(o.getCity());
	            info.setClosed(o.isClosed());
	            info.setCountry(o.getCountry());
	            String gender = o.getGender();
	            // The first literal gives 1, the second gives 0, and any other value or null gives
	            // -1.
	            if (gender != null) {
	            	if (gender.equals("男")) {
	                	info.setGender(1);
	                } else if (gender.equals("女")) {
	                	info.setGender(0);
	                } else {
	                	info.setGender(-1);
	                }
	            } else {
	            	info.setGender(-1);
	            }
	            info.setLogo(o.getLogo());
	            info.setProvince(o.getProvince());
			}
		}
		return info;
	}	
	
	public UserInfoObj getUserInfo(String uid) {
	    OAuthClient c = getClient(uid);
        return c == null ? null : c.userInfo;
	}
	
	//从内存中的 clients map 上寻址，按 key、openId、uin、uid 匹配
	private OAuthClient getClient(String key) {
		if (key == null) return null;
		OAuthClient client = null;
		synchronized (clients) {
			client = clients.get(key);
			// The fallback scan returns the first client in map order whose openId, uin string or
			// uid equals key.
			if (client == null) {
				for (Map.Entry<String, OAuthClient> ent : clients.entrySet()) {
					if (ent.getValue().getOpenId().equals(key)
							|| key.equals(String.valueOf(ent.getValue().getUin()))
							|| key.equals(ent.getValue().getUid())) {
						client = ent.getValue();
						break;
					}
				}
			
				if (client != null) {
					// A fallback hit is cached under key, so later lookups are direct, and later
					// saves write it once more under that key.
					clients.put(key, client);
				}
			}
		}
		return client;
	}
}
