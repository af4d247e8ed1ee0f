/*
 * Turns third-party speed test results into access-statistics records and passes each one to the
 * shared AccessCollector. Callers reach it through a single instance that is created on first use.
 */
package com.tencent.wns.session;

import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.speedtest.ThirdPartySpeedTest;

import java.util.ArrayList;

/**
 * Turns session-level measurements into access statistics.
 */
public class SessionStatstic {
	private static SessionStatstic sInstance = null;

	/**
	 * It is synchronized so that two threads making the first call together get the same instance,
	 * not two.
	 */
	public static synchronized SessionStatstic Instance() {
		if (sInstance == null) {
			sInstance = new SessionStatstic();
		}
		return sInstance;
	}

	private SessionStatstic() {
	}

	/**
	 * One record per tested url: command, result, time cost and the url as detail.
	 */
	public void ThridPartySpeedStatisic(ArrayList<ThirdPartySpeedTest.SpeedTestResult> list) {
		// A null list records nothing, and a null entry in the list is skipped without stopping
		// the loop.
		if (list == null) {
			return;
		}
		for (ThirdPartySpeedTest.SpeedTestResult result : list) {
			if (result == null) {
				continue;
			}
			// Each record is created by the collector, filled in, and then handed back to that
			// same collector.
			Statistic data = AccessCollector.getInstance().create();
			data.setValue(Statistic.CommandId, result.getCmd());
			data.setValue(Statistic.ResultCode_i, result.getResult());
			data.setValue(Statistic.TimeCost, result.getTimeCost());
			data.setValue(Statistic.Detail, result.getUrl());
			AccessCollector.getInstance().collect(data);
		}
	}
}
