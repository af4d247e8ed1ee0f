/*
 * Runs an occasional batch of HTTP GET requests against URLs taken from the remote settings, and
 * hands each request's result code and elapsed time to session statistics. start() lets a run
 * begin only when none is in progress and isAllowTest passes. isAllowTest needs the current time
 * to be before a configured expiry and farther than the configured interval, at least one day,
 * from the last run. speedTest() collects the URLs, records the start time in shared preferences
 * through TestBegin, and sends the requests on a pool thread, which then calls TestEnd. The
 * constructor reloads the last run time from the same preferences, so the gate holds across
 * process restarts.
 */
package com.tencent.wns.speedtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.base.Global;
import com.tencent.base.os.Http;
import com.tencent.base.os.WnsThreadPool;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Settings;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.session.SessionStatstic;

import java.util.ArrayList;

public class ThirdPartySpeedTest
{
	String TAG=ThirdPartySpeedTest.class.getName();
	private static ThirdPartySpeedTest sTest=null;
	String speedTest="third_party_speed_test";
	String speedTestDate="speed_test_date";
	enum ThirdPartyTestState
	{
		Done,
		InProgress,
	}
	/**
	 * Volatile because TestEnd writes it on the pool thread while start() reads it on the caller's
	 * thread.
	 */
	private volatile ThirdPartyTestState mState;
	
	/**
	 * Milliseconds in a day: 86400 * 1000 = 86,400,000, which is small enough not to overflow int
	 * arithmetic.
	 */
	private long ONE_DAY = 86400*1000;
	/**
	 * Wall-clock milliseconds at the start of the last run; it is 0 when nothing was stored, so
	 * the interval check passes for any present-day clock.
	 */
	private long theLastTestTime;
	
	public ThirdPartySpeedTest()
	{
		mState = ThirdPartyTestState.Done;
		SharedPreferences settings = Global.getContext().getSharedPreferences(speedTest, Context.MODE_PRIVATE);
		theLastTestTime = settings.getLong(speedTestDate, 0);
	}
	
	public synchronized static ThirdPartySpeedTest getInstance()
	{
		if(sTest == null)
		{
			sTest = new ThirdPartySpeedTest();
		}
		return sTest;
	}
	
	public synchronized void start()
	{
		// A running batch is left alone; its pool thread sets the state back to Done when it
		// finishes.
		if(mState == ThirdPartyTestState.InProgress)
		{
			WnsLog.i(TAG, "third party speed testing..");
		}
		else if(!isAllowTest())
		{
			mState = ThirdPartyTestState.Done;
			WnsLog.i(TAG, "ignore third party speed test.");
		}
		else
		{
			speedTest();
		}
	}
	
	public synchronized void speedTest()
	{
		final ArrayList<String> urlList = new ArrayList<String>();
		Settings settings = ConfigManager.getInstance().getSetting();
		if(settings != null)
		{
			// URLs are read from keys ThirdPartySpeedTestUrlUrl0 to N-1; for example, a count of 2
			// reads ...Url0 and ...Url1, and missing or empty entries are logged and skipped.
			Long urlCount = settings.getLong("ThirdPartySpeedTestUrlNum", 0);
			for(int i=0; i < urlCount; ++i)
			{
				String urlKey = "ThirdPartySpeedTestUrlUrl" + i;
				String url = (String)settings.getObject(urlKey, null);
				if(!TextUtils.isEmpty(url))
				{
					urlList.add(url);
				}
				else
				{
					WnsLog.e(TAG, String.format("get settings key[%s] is empty", urlKey));
				}
			}
		}
		// When there are no settings or no usable URLs, TestBegin is not reached, so the stored
		// last-run time is unchanged and a later start() can try again.
		if(urlList.isEmpty())
		{
			WnsLog.e(TAG, "urls is empty.");
			mState = ThirdPartyTestState.Done;
			return;
		}
		// Runs on the calling thread while it still holds the lock, so the state is InProgress
		// before the task is queued.
		TestBegin();
		WnsThreadPool.getInstance().execute(new Runnable() {
			
			public void run() {
				Log.i(TAG, "third party speed test begin size = " + urlList.size());
				ArrayList<SpeedTestResult> testResult = new ArrayList<SpeedTestResult>();
				for(String url: urlList)
				{
					// A failure on one URL is logged and skipped so the rest are still tested;
					// that URL gets no entry in the results.
					try
					{
						if(!TextUtils.isEmpty(url))
						{
							// The time cost covers the whole blocking request, including any
							// connection setup.
							long beginTime = System.currentTimeMillis();
							int resultCode = testServer(url);
							SpeedTestResult result = new SpeedTestResult();
							result.setUrl(url);
							result.setCmd(analysisCMD(url));
							result.setResult(resultCode);
							result.setTimeCost(System.currentTimeMillis() - beginTime);
							WnsLog.i(TAG, result.toString());
							testResult.add(result);
						}
					}
					catch(Exception e)
					{
						WnsLog.d(TAG, "speed test one service fail");
					}
				}
				// Called even when every request failed, so the state always returns to Done and
				// the statistics may get an empty list.
				TestEnd(testResult);
				urlList.clear();
			}
		});
		
	}
	
	private void TestBegin()
	{
		mState = ThirdPartyTestState.InProgress;
		SharedPreferences settings = Global.getContext().getSharedPreferences(speedTest, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The timestamp marks the start of the run, not its end.
		theLastTestTime = System.currentTimeMillis();
		editor.putLong(speedTestDate, theLastTestTime);
		editor.commit();
	}
	
	private void TestEnd(ArrayList<SpeedTestResult> results)
	{
		mState = ThirdPartyTestState.Done;
		SessionStatstic.Instance().ThridPartySpeedStatisic(results);
	}
	
    /**
     * Passes the default proxy only on a WAP network; otherwise null goes to Http.doRequest.
     */
    private Http.HttpProxy getProxyInfo(){
	    Http.HttpProxy proxy = null;
	    if(NetworkDash.isWap()){
	        // cmwap
	    	proxy = Http.HttpProxy.Default;
	    }
	    return proxy;
	}
	
	private int testServer(String url)
	{
		WnsLog.d(TAG, "start test url="+url);
		return Http.doRequest(url, "GET", "", false, getProxyInfo());
	}
	
	//不做严格限制，总体来讲，如果把系统时间调快可能会频繁测速，本地时间调慢可能导致很长时间不测速
	private boolean isAllowTest()
	{
		long curTS = System.currentTimeMillis();
		long ThirdPartySpeedTestExpire = 0;
		long ThirdPartySpeedTestInterval = ONE_DAY;
		Settings settings = ConfigManager.getInstance().getSetting();
		if(settings != null)
		{
			ThirdPartySpeedTestInterval = settings.getLong("ThirdPartySpeedTestInterval", ONE_DAY);
			// Configured intervals are raised to at least one day; for example, 3,600,000 becomes
			// 86,400,000.
			if(ThirdPartySpeedTestInterval < ONE_DAY)
			{
				ThirdPartySpeedTestInterval = ONE_DAY;
			}
			// The expiry defaults to 0, so without settings or this key the check curTS < 0 fails
			// and no test is allowed.
			ThirdPartySpeedTestExpire = settings.getLong("ThirdPartySpeedTestExpire", 0);
		}
		
		WnsLog.i(TAG, "Expire = " + ThirdPartySpeedTestExpire + ",InterVal = " + ThirdPartySpeedTestInterval + ", theLastTestTime = " + theLastTestTime);
		// Math.abs also treats a stored time in the future as distance; with a one-day interval, a
		// last run at T allows a new one at T+25h.
		if(curTS < ThirdPartySpeedTestExpire && Math.abs(curTS - theLastTestTime) > ThirdPartySpeedTestInterval)
		{
			return true;
		}
		return false;
	}
	
	private String analysisCMD(String cmdStr)
	{
		if(!TextUtils.isEmpty(cmdStr))
		{
			int iValidStart = cmdStr.indexOf("?", 1);
			if(iValidStart > 1) {
				cmdStr = cmdStr.substring(0, iValidStart);
			}
		}
		return cmdStr;
	}
	
	/**
	 * A non-static inner class, so each result keeps a reference to the outer tester; it holds one
	 * request's URL, the URL without its query, the result code and the time taken.
	 */
	public class SpeedTestResult {
		private String cmd;
		private String url;
		private int result = 0;
		private long timeCost = 0;

		SpeedTestResult() {
		}

		public String getCmd() {
			return cmd;
		}

		public void setCmd(String cmd) {
			this.cmd = cmd;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}

		public long getTimeCost() {
			return timeCost;
		}

		public void setTimeCost(long timeCost) {
			this.timeCost = timeCost;
		}
		
		public String toString() {
			return String.format("result = %d, timecost = %d, cmd = %s, url = %s", getResult(), getTimeCost(), getCmd(), getUrl());
		}
	}
}
