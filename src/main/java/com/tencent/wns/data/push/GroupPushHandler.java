/*
 * Delivers a push's raw body to a servant as a single (body, arrival time in ms) entry and returns
 * the servant's own result, so the push counts as taken only if the servant accepts it. No ack is
 * sent here.
 */
package com.tencent.wns.data.push;

import android.util.Pair;

import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.service.AbstractBizServant;
import com.tencent.wns.service.WnsBinder;

import java.util.Collections;

/**
 * "GroupPush.*" and "wns.PushAudioChatSignal": the raw BusiBuff is one push message for the
 * account's servant (or the anonymous one).
 */
public class GroupPushHandler implements IPush {
	private static final String TAG = "GroupPushHandler";

	private static final GroupPushHandler INSTANCE = new GroupPushHandler();

	public static GroupPushHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean handlePush(QmfDownstream stream) {
		if (stream == null) {
			return false;
		}
		AbstractBizServant servant = WnsBinder.Instance.bizServantFor(stream.Uin);
		// A uin without its own servant falls back to the anonymous account's; false only when
		// neither exists.
		if (servant == null) {
			servant = WnsBinder.Instance.bizServantFor(Const.Login.AnonymousUin);
		}
		if (servant == null) {
			WnsLog.e(TAG, "no servant for push " + stream.ServiceCmd + ", uin = " + stream.Uin);
			return false;
		}
		return servant.onPushArrivedData(Collections.singletonList(new Pair<byte[], Long>(stream.BusiBuff,
				System.currentTimeMillis())), Const.Push.PUSH_SRC_SVR);
	}
}
