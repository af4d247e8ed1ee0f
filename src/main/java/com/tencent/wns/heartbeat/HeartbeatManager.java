/*
 * Builds one heartbeat request for a servant's account, tags it with the current network operator
 * code, a foreground flag and the configured timeout, and queues it on SessionManager. The reply
 * arrives on an anonymous OnDataSendListener. A 548 reply only hands its config to ConfigManager.
 * Any other success code, and every failure, is posted to the servant through the given Handler
 * and broadcast as a WNS_HEARTBEAT event carrying the uin.
 */
package com.tencent.wns.heartbeat;

import android.os.Handler;

import QMF_PROTOCAL.mobile_get_config_rsp;

import com.tencent.base.os.info.AccessPoint;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.ServiceProvider;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Operator;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.protocol.HeartBeatReqeust;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.service.AbstractBizServant;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsNotify;
import com.tencent.wns.session.SessionManager;

/**
 * Sends an account's heartbeat (wns.heartbeat, or wns.anony.heartbeat for the anonymous one) and
 * hands the result to its servant on the servant's thread.
 */
public class HeartbeatManager {
	private static final String TAG = "HeartbeatManager";
	/** ip principle sent with every heartbeat, as in HeartBeatReqeust */
	private static final byte IP_PRINCIPLE = 4;

	/**
	 * Eagerly built single instance; the class has no instance fields, so each call's state lives
	 * only in its listener.
	 */
	private static final HeartbeatManager INSTANCE = new HeartbeatManager();

	public static HeartbeatManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns as soon as the request is queued; the result comes later through the listener.
	 * servant must be non-null, because its uin is read first.
	 */
	public void sendHeartbeat(final byte source, final Handler handler, final AbstractBizServant servant) {
		final long uin = servant.getAccountUin();

		// Stays Unknown off mobile and Wi-Fi, and on mobile when the access point or its provider
		// is null.
		byte operator = Operator.Unknown.operatorCode();
		if (NetworkDash.isMobile()) {
			AccessPoint ap = NetworkDash.getAccessPoint();
			ServiceProvider provider = ap == null ? null : ap.getProvider();
			if (provider != null) {
				operator = Operator.getProviderCode(provider.getName());
			}
		} else if (NetworkDash.isWifi()) {
			operator = Operator.WIFI.operatorCode();
		}

		// The fourth argument is 0 in the foreground and 1 in the background.
		HeartBeatReqeust req = new HeartBeatReqeust(uin, IP_PRINCIPLE, operator,
				(byte) (WnsGlobal.isForeground() ? 0 : 1), false, source);
		// HeartbeatTimeout setting in milliseconds, 60000 when unset, cast to int.
		req.setReqeustTimeOut((int) ConfigManager.getInstance().getSetting().getLong("HeartbeatTimeout", 60000L));
		req.setCallback(new OnDataSendListener() {
			@Override
			public void onDataSendSuccess(long rspUin, int errCode, Object data, boolean hasMore) {
				// 548 carries the config piggybacked on the reply; the code-0 call follows it
				if (errCode == 548) {
					if (data instanceof mobile_get_config_rsp) {
						mobile_get_config_rsp rsp = (mobile_get_config_rsp) data;
						ConfigManager.getInstance().onConfigUpdate(rsp.cookies, rsp.flag, rsp.configs);
					}
					// Returns without onResult, so the servant hears nothing for a 548 reply.
					return;
				}
				onResult(errCode);
			}

			@Override
			public void onDataSendFailed(long rspUin, int errCode, String errMsg) {
				WnsLog.w(TAG, "heartbeat failed, uin = " + uin + ", errCode = " + errCode + ", " + errMsg);
				onResult(errCode);
			}

			@Override
			public void onDataSendProgress(long rspUin, boolean hasNext, byte[] data) {
			}

			// Shared by the success and failure paths. The servant runs on the handler's thread,
			// while the event goes out at once on the callback thread, so it can precede the
			// servant's call.
			private void onResult(final int errCode) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						servant.onHeartBeatResult(errCode, source);
					}
				});
				WnsNotify.sendEvent(Const.Event.WNS_HEARTBEAT, errCode, Long.valueOf(uin));
			}
		});
		SessionManager.Instance().executeRequest(req);
	}
}
