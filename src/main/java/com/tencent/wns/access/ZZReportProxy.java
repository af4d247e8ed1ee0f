/*
 * Relays scene-recording and report calls to the reporter supplied by the host interface, doing
 * nothing while none is supplied. It also asks that reporter to upload whenever the runtime state
 * turns to background. The constructor fetches the reporter into a static field and registers the
 * state listener, so each new instance replaces the shared reporter and adds one more listener.
 */
package com.tencent.wns.access;

import com.tencent.base.Global;
import com.tencent.base.util.Singleton;
import com.tencent.wns.service.WnsGlobal;

public class ZZReportProxy extends Global.AbstractZZReport {

	private WnsGlobal.RuntimeStateListener mRuntimeStateListener = new WnsGlobal.RuntimeStateListener() {

		@Override
		public void onRuntimeStateListener(WnsGlobal.RuntimeState lastState,
				WnsGlobal.RuntimeState nowState) {
			// Only the switch into background triggers an upload, and other transitions are
			// ignored.
			if (nowState == WnsGlobal.RuntimeState.Background) {
				ZZReportProxy.this.reportToSvr();
			}
		}
	};

	private static Global.AbstractZZReport reporter;

	private final static Singleton<ZZReportProxy> singleton = new Singleton<ZZReportProxy>() {

		@Override
		protected ZZReportProxy create() {
			return new ZZReportProxy();
		}

	};

	public ZZReportProxy() {
		reporter = Global.getHostInterface().getZZReport();
		WnsGlobal.addRuntimeStateListener(mRuntimeStateListener);
	}

	public static ZZReportProxy getInstance() {
		return singleton.get();
	}

	@Override
	public void startSceneRecord(int sceneID) {
		if (reporter != null) {
			reporter.startSceneRecord(sceneID);
		}
	}

	@Override
	public void addSceneRecord(int sceneID, String message, long timecost) {
		if (reporter != null) {
			reporter.addSceneRecord(sceneID, message, timecost);
		}

	}

	@Override
	public void endSceneRecord(int sceneID) {
		if (reporter != null) {
			reporter.endSceneRecord(sceneID);
		}
	}

	@Override
	public void reportToSvr() {
		if (reporter != null) {
			reporter.reportToSvr();
		}
	}

	@Override
	public void reportSimpleScene(int sceneID, String message, long timecost) {
		if (reporter != null) {
			reporter.reportSimpleScene(sceneID, message, timecost);
		}
	}

}
