package com.tencent.wns.data.push;

import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.protocol.LogUploadPushAck;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.service.upload.WnsTraceUpload;
import com.tencent.wns.session.SessionManager;

/**
 * "wns.logupload": the server asks for the log; the last day's trace goes to the report server
 * and the push is answered with wns.logupload. The push carries no body.
 */
public class LogUploadPush implements IPush {
	private static final LogUploadPush INSTANCE = new LogUploadPush();

	public static LogUploadPush Instance() {
		return INSTANCE;
	}

	@Override
	public boolean handlePush(QmfDownstream stream) {
		// Only a null stream is refused, since the push carries no body to check.
		if (stream == null) {
			return false;
		}
		// The host comes from the ReportLogServer setting, defaulting to REPORT_DEFAULT_SVR,
		// always as plain HTTP on port 80.
		String server = "http://" + ConfigManager.getInstance().getSetting()
				.getObject("ReportLogServer", Const.Debug.REPORT_DEFAULT_SVR) + ":80";
		WnsTraceUpload.send(stream.Uin, server, null, 0, 0, 0, 0L, "");
		// The ack carries the current time in seconds and is sent once send returns, whatever the
		// upload's outcome.
		SessionManager.Instance().executeRequest(new LogUploadPushAck(stream.Uin,
				(int) (System.currentTimeMillis() / 1000), 0));
		return true;
	}
}
