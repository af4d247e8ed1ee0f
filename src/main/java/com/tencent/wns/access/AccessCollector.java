/*
 * Records flow from report, or from create followed by collect, into the pending list after
 * collect fills the common fields. The thresholds are checked under the pending lock. deliver
 * takes the whole list as one batch, applies sampling and hands the batch to the thread pool,
 * where send builds a key=value body and POSTs it. Every batch is recycled after it is sent or
 * dropped. The thresholds are static fields loaded lazily from Option and persisted by the
 * setters.
 */
package com.tencent.wns.access;

import android.os.Build;

import com.tencent.base.os.Http;
import com.tencent.base.os.WnsThreadPool;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.Option;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.util.DeviceInfos;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 话单 (access report) collector. Records are batched and POSTed to the report server set with
 * setBackupIP; a batch goes out when maxCount records wait or maxInterval has passed since the
 * last one, and then only 1 in sampleRate batches is sent. forceDeliver + flush sends at once,
 * without sampling.
 */
public class AccessCollector {

	private static final String TAG = Const.Tag.Access;

	private static final AccessCollector instance = new AccessCollector();

	// Loaded from Option on first use; never from ConfigManager, whose static init calls the
	// setters.
	private static boolean loaded;
	private static long maxInterval;
	private static int sampleRate;
	private static int maxCount;
	private static String backupIP;

	/**
	 * Its monitor also guards lastDelivery and forced.
	 */
	private final List<Statistic> pending = new ArrayList<Statistic>();
	private final Random random = new Random();
	/**
	 * Set when the shared instance is built at class load, so the time threshold counts from then
	 * until the first batch.
	 */
	private long lastDelivery = System.currentTimeMillis();
	private boolean forced;
	/**
	 * Client and run mode set here take precedence over WnsGlobal's values. Null means fall back
	 * for those two, and leave the slot unset for clientIP.
	 */
	private volatile Client client;
	private volatile Integer runMode;
	private volatile String clientIP;

	public static AccessCollector getInstance() {
		return instance;
	}

	private static synchronized void load() {
		// Runs at most once. Every getter and setter calls it first, so the first access of any
		// kind reads all four values from Option.
		if (!loaded) {
			maxInterval = Option.getLong(Const.Access.TimeThreshold, Const.Access.DefTimeThreshold);
			sampleRate = Option.getInt(Const.Access.SampleRate, Const.Access.DefSampleRate);
			maxCount = Option.getInt(Const.Access.DataThreshold, Const.Access.DefDataThreshold);
			backupIP = Option.getString(Const.Access.BackupIP, Const.Access.DefBackupIP);
			loaded = true;
		}
	}

	public static synchronized void setMaxInterval(long ms) {
		load();
		maxInterval = ms;
		Option.putLong(Const.Access.TimeThreshold, ms).commit();
	}

	public static synchronized void setSampleRate(int rate) {
		load();
		sampleRate = rate;
		Option.putInt(Const.Access.SampleRate, rate).commit();
	}

	public static synchronized void setMaxCount(int count) {
		load();
		maxCount = count;
		Option.putInt(Const.Access.DataThreshold, count).commit();
	}

	/**
	 * The report server as "ip:port"; an empty host (e.g. ":80") means there is none.
	 */
	public static synchronized void setBackupIP(String ipPort) {
		load();
		backupIP = ipPort;
		Option.putString(Const.Access.BackupIP, ipPort).commit();
	}

	private static synchronized long getMaxInterval() {
		load();
		return maxInterval;
	}

	private static synchronized int getSampleRate() {
		load();
		return sampleRate;
	}

	private static synchronized int getMaxCount() {
		load();
		return maxCount;
	}

	private static synchronized String getBackupIP() {
		load();
		return backupIP;
	}

	public Statistic create() {
		return Statistic.obtain();
	}

	public void setClient(Client c) {
		client = c;
	}

	public void setRunMode(int mode) {
		runMode = mode;
	}

	public void setClientIP(String ip) {
		clientIP = ip;
	}

	/**
	 * Fills the common slots the record leaves unset and queues it; do not touch the record
	 * afterwards.
	 */
	public void collect(Statistic s) {
		if (s == null) {
			return;
		}
		Object[] values = s.getValues();
		// Each common slot is filled only when the caller left it null, so values the caller set
		// win.
		if (values[Statistic.APN] == null) {
			// Wi-Fi is recorded as "wifi"; Ethernet and other non-mobile networks get "none" from
			// getApnName.
			s.setValue(Statistic.APN, NetworkDash.isWifi() ? "wifi" : NetworkDash.getApnName());
		}
		if (values[Statistic.Timestamp] == null) {
			// Seconds, not milliseconds; e.g. 125999 ms becomes 125.
			s.setValue(Statistic.Timestamp, System.currentTimeMillis() / 1000);
		}
		// With neither client available, the four client slots stay unset.
		Client c = client != null ? client : WnsGlobal.getClient();
		if (c != null) {
			if (values[Statistic.AppId] == null) {
				s.setValue(Statistic.AppId, c.getAppId());
			}
			if (values[Statistic.ReleaseVersion] == null) {
				s.setValue(Statistic.ReleaseVersion, c.getVersion());
			}
			if (values[Statistic.Build] == null) {
				s.setValue(Statistic.Build, c.getBuild());
			}
			if (values[Statistic.Qua] == null) {
				s.setValue(Statistic.Qua, c.getQUA());
			}
		}
		if (values[Statistic.RunMode] == null) {
			Integer mode = runMode;
			// Falls back to the ordinal of the global runtime state. If that is null too, null is
			// written and the slot stays empty.
			if (mode == null && WnsGlobal.getRuntimeState() != null) {
				mode = WnsGlobal.getRuntimeState().ordinal();
			}
			s.setValue(Statistic.RunMode, mode);
		}
		if (values[Statistic.ClientIP] == null && clientIP != null) {
			s.setValue(Statistic.ClientIP, clientIP);
		}

		boolean due;
		synchronized (pending) {
			pending.add(s);
			due = reachedThreshold();
		}
		// deliver is called outside the lock and retakes it to drain the list, so a record added
		// in between joins the same batch.
		if (due) {
			deliver(false);
		}
	}

	/**
	 * The next flush sends everything waiting, whatever the thresholds and sampling.
	 */
	public void forceDeliver() {
		synchronized (pending) {
			forced = true;
		}
	}

	public void flush() {
		boolean force;
		boolean due;
		synchronized (pending) {
			// The flag is read and cleared in one step, so one forceDeliver gives at most one
			// forced batch.
			force = forced;
			forced = false;
			due = reachedThreshold();
		}
		// A forced flush with an empty list sends nothing, and the flag is used up all the same.
		if (force || due) {
			deliver(force);
		}
	}

	public void report(String cmd, long uin, int resultCode, long timeCost, boolean force) {
		Statistic s = create();
		s.setValue(Statistic.CommandId, cmd);
		s.setValue(Statistic.ToUIN, uin);
		s.setValue(Statistic.ResultCode_i, resultCode);
		s.setValue(Statistic.TimeCost, timeCost);
		collect(s);
		// If collect already reached a threshold, the record went out in that unforced batch,
		// subject to sampling. The forced flush then sends only what is still waiting.
		if (force) {
			forceDeliver();
			flush();
		}
	}

	public void reportForce(String cmd, long uin, int resultCode, long timeCost) {
		report(cmd, uin, resultCode, timeCost, true);
	}

	/** Caller holds the pending lock. */
	private boolean reachedThreshold() {
		// An empty list never counts; otherwise either limit is enough. E.g. with maxCount 50 and
		// maxInterval 600000, the 50th record triggers a batch, or any record 600000 ms after the
		// last batch.
		return !pending.isEmpty() && (pending.size() >= getMaxCount()
				|| System.currentTimeMillis() - lastDelivery >= getMaxInterval());
	}

	private void deliver(boolean force) {
		final List<Statistic> batch;
		synchronized (pending) {
			if (pending.isEmpty()) {
				return;
			}
			// Copied and cleared under the lock, so records collected during sending start a new
			// batch. lastDelivery resets here even if sampling later drops the batch.
			batch = new ArrayList<Statistic>(pending);
			pending.clear();
			lastDelivery = System.currentTimeMillis();
		}
		final int rate = getSampleRate();
		// A batch is kept when nextInt(rate) is 0, i.e. 1 in rate; e.g. rate 10 keeps about a
		// tenth. A rate of 1 or less, or a forced batch, is always sent.
		if (!force && rate > 1 && random.nextInt(rate) != 0) {
			recycle(batch);
			return;
		}
		WnsThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				send(batch, rate);
			}
		});
	}

	private void send(List<Statistic> batch, int rate) {
		try {
			String server = getBackupIP();
			// The host is the part before the first colon, or the whole string if there is none;
			// e.g. ":80" gives an empty host and the batch is dropped.
			int colon = server == null ? -1 : server.indexOf(':');
			String host = colon < 0 ? server : server.substring(0, colon);
			if (host == null || host.trim().length() == 0) {
				WnsLog.w(TAG, "no report server, drop " + batch.size() + " records");
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(Statistic.KEY_DeviceInfo).append('=')
					.append(Statistic.utf8encode(DeviceInfos.getInstance().getSimpleDeviceInfos(false)));
			// The sample rate used for this batch is written into the body as the frequency field.
			sb.append('&').append(Statistic.KEY_Frequency).append('=').append(rate);
			sb.append('&').append(Statistic.KEY_Device).append('=').append(Statistic.utf8encode(Build.MODEL));
			sb.append('&').append(Statistic.KEY_SDKVersion).append('=').append(Const.Build.Version);
			Statistic.format(sb, batch);
			// A default proxy is used only on a WAP access point. The response code is only
			// logged, and the batch is recycled whatever it is.
			int code = Http.doRequest("http://" + server + "/", "POST", sb.toString().getBytes("UTF-8"), false,
					NetworkDash.isWap() ? Http.HttpProxy.Default : null, 60000, 60000, null);
			WnsLog.i(TAG, "report " + batch.size() + " records to " + server + ", http code=" + code);
		} catch (Exception e) {
			WnsLog.w(TAG, "report failed", e);
		} finally {
			// Recycled in every case, including a missing server and an exception, so no record is
			// kept for a retry.
			recycle(batch);
		}
	}

	private static void recycle(List<Statistic> batch) {
		for (Statistic s : batch) {
			// A record must not be used after it is recycled here.
			s.recycle();
		}
	}
}
