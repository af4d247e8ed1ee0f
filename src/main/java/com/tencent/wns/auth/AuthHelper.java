/*
 * Base type for the login helpers: each subclass implements auth, which reports through a remote
 * callback and returns a status. It also shares a string-to-id derivation and a sampled upload of
 * trace logs after failed logins.
 */
package com.tencent.wns.auth;

import android.os.RemoteException;

import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.service.upload.WnsTraceUpload;

import java.util.Random;

public abstract class AuthHelper {
	public final static String TAG = "AuthHelper";
	/**
	 * Seeded with the current time; only uploadFailLog draws from it.
	 */
	private Random rm = new Random(System.currentTimeMillis());
	
	public abstract int auth(RemoteData.AuthArgs args, IRemoteCallback callback)
			throws RemoteException;
	
	public static long generateCodeId(String code) {
		// A null code counts as hash 0, so it yields 20000; a hash of 5 becomes 20005, and hashes
		// of 20000 or more are returned unchanged.
		int hash = Math.abs(code == null ? 0 : code.hashCode());
		if (hash < 20000) {
			hash = 20000 + hash;
		}
		return hash;
	}
	
	protected void uploadFailLog(long uin) {
		// Uploads on about one call in 100,000, covering the last 24 hours (86,400,000 ms), to the
		// host from the ReportLogServer setting on port 80.
		if(rm.nextInt(100000) == 0) {
			long currentTime = System.currentTimeMillis();
			long dayBefore = System.currentTimeMillis() - 24 * 60 *60 * 1000L;
			String host = (String)ConfigManager.getInstance().getSetting().getObject("ReportLogServer", "203.0.113.10");
			String url = "http://" + host + ":80";
			WnsTraceUpload.send(uin, url, null, currentTime, dayBefore, 0,
    				"", "", 0, "wns-login-fail", 0L, "", null);
		}
	}
	
}
