/*
 * Decodes the push body as a PushReq, hands its messages to the servant bound to the pushed uin,
 * records the push time in PushFilter and queues a wns.pushrsp ack carrying that time and the
 * Mark. An empty body, a failed decode or a missing servant returns false before any of this, so
 * nothing is recorded or acked.
 */
package com.tencent.wns.data.push;

import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.protocol.PushResponseAck;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.PUSHAPI.PushReq;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.service.AbstractBizServant;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.util.WupTool;

/**
 * "wns.push" (and the push carried by a heartbeat reply): hands the messages to the account's
 * servant, remembers the push time and answers with wns.pushrsp.
 */
public class BusinessPush implements IPush {
	private static final String TAG = "BusinessPush";
	/**
	 * Suffix joined to the uin to form the PushFilter key, e.g. uin 10001 gives "10001_wns_share".
	 */
	public static final String WNS_SHARE = "_wns_share";

	private static final BusinessPush INSTANCE = new BusinessPush();

	public static BusinessPush Instance() {
		return INSTANCE;
	}

	@Override
	public boolean handlePush(QmfDownstream stream) {
		if (stream == null || stream.BusiBuff == null || stream.BusiBuff.length == 0) {
			return false;
		}
		PushReq req = WupTool.decodeWup(PushReq.class, stream.BusiBuff);
		if (req == null) {
			WnsLog.e(TAG, "PushReq decode failed, uin = " + stream.Uin);
			return false;
		}
		AbstractBizServant servant = WnsBinder.Instance.bizServantFor(stream.Uin);
		if (servant == null) {
			WnsLog.e(TAG, "no servant for push, uin = " + stream.Uin);
			return false;
		}
		// A push without messages still updates the push time and is acked.
		if (req.vMsg != null && !req.vMsg.isEmpty()) {
			servant.onPushArrived(req.vMsg, Const.Push.PUSH_SRC_SVR);
		}
		PushFilter.getInstance().setPushTime(stream.Uin + WNS_SHARE, req.ptime);
		// The ack's last argument is true only while the runtime state is PowerSaving.
		SessionManager.Instance().executeRequest(new PushResponseAck(stream.Uin,
				new PushResponseAck.PushRspData(req.ptime, req.Mark), TicketDB.getDeviceUID(stream.Uin),
				WnsGlobal.getRuntimeState() == WnsGlobal.RuntimeState.PowerSaving));
		return true;
	}
}
