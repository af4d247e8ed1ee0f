/*
 * A foreground daemon service that launches WnsMain and answers push-start requests coming from
 * the CONST_QQ_PKG package. Each start that is not internal resolves a scene code from the intent
 * extras. It starts WnsMain once per service instance and sends a sampled report of the scene. A
 * push start posts MSG_LOGIN_BROADCAST to a static main-looper handler, which checks the logged-in
 * user. The handler then either broadcasts a result code back at once, or, when net detection is
 * on, waits for a local push broadcast (MSG_RECV_PUSH_BROADCAST) or for MSG_WAIT_TIMEOUT. The
 * static handler, pushReceiver and lastQQPushUin are shared by all of these paths.
 */
package com.tencent.wns.export;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.Global;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.service.AbstractBizServant;
import com.tencent.wns.service.WnsBinder;
import com.wns.daemon.service.ForegroundDaemonService;
import com.wns.daemon.util.DaemonLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmptyService extends ForegroundDaemonService {

    private static final String TAG = "EmptyService";

    /**
     * Message codes for the static handler; a pending MSG_WAIT_TIMEOUT is the only marker that a
     * wait for a push is in progress.
     */
    private static final int MSG_LOGIN_BROADCAST = 0;

    private static final int MSG_RECV_PUSH_BROADCAST = 1;

    private static final int MSG_WAIT_TIMEOUT = 2;

    private static final int RET_SUCC = 0;

    private static final int RET_SHIFT = 2000;

    /** 帐号不一致 */
    private static final int RET_DIFF_UIN = 3001;

    /** 未知错误 */
    private static final int RET_FAIL = 3002;

    /** 游客模式 */
    private static final int RET_GUEST = 3003;

    /** push关 */
    private static final int RET_PUSH_CLOSE = 3004;

    /** 没收到push, 忽略 */
    private static final int RET_NO_PUSH = 3005;

    /**
     * 3006: the push JSON was present but yielded no usable entries.
     */
    private static final int RET_PUSH_ACT_DATA_INVALID = 3006;

    /**
     * 3007: the login user's onPushArrivedData returned false.
     */
    private static final int RET_PUSH_ACT_NOTIFY_FAIL = RET_PUSH_ACT_DATA_INVALID+1;

    /**
     * 3008: WnsBinder reported no login user.
     */
    private static final int RET_NOT_LOGIN = RET_PUSH_ACT_NOTIFY_FAIL+1;

    /**
     * 3009: neither PushActiveShow nor net detection is on, so the push is rejected.
     */
    private static final int RET_NOT_SUPPORT = RET_NOT_LOGIN+1;

    /** 汇报换乘结果时叠加的值 */
    private static final int RET_REPORT_SHIFT = 10000;

    public static final String PARAM_SCENE = "param_scene";

    /**
     * Long extra used for the incoming push-start uin, the local push broadcast uin and the
     * outgoing ack uin.
     */
    public static final String PARAM_UIN = "param_uin";

    /**
     * String extra holding a JSON array; parsePushActData reads it.
     */
    public static final String PARAM_PUSH_DATA = "param_push_data";

    public static final String PARAM_PUSH_COUNT = "param_push_count";

    /**
     * Int extra in the ack broadcast; it carries the result code, plus RET_REPORT_SHIFT when the
     * request carried push JSON.
     */
    public static final String PARAM_RETCODE = "param_ret";

    private static final String PARAM_FROM = "param_from";

    /** qq广播接受action */
    private static final String CONST_QQ_RECEIVER_ACTION = "com.tencent.mobileqq.qzone.ACTION_CALL_QZONE_WNS";

    /** qq包名 */
    private static final String CONST_QQ_PKG = "com.tencent.mobileqq";

    /** 支持的push类型 */
    private static final List<Integer> PUSH_ACT_TYPE = Arrays.asList(1, 2, 4);

    /** 检查延迟 */
    private static final long QQ_PUSH_BROADCAST_DELAY = ConfigManager.getInstance().getWnsSettingCfg("PushActiveCheckDelay", 1500);

    /** 检查次数 */
    private static final int QQ_PUSH_BROADCAST_TRY_TIME = (int)ConfigManager.getInstance().getWnsSettingCfg("PushActiveCheckTimes", 6);

    /** 最后探测的QQ号 */
    private static long lastQQPushUin = 0;

    /** 是否已启动wns */
    private boolean started = false;

    /**
     * Seeded from the clock; used only for the sampling check in reportStartSource.
     */
    private Random rm = new Random(System.currentTimeMillis());

    /**
     * Bound to the main looper, so the three message kinds run one at a time on the main thread.
     * Their hasMessages/removeMessages checks on MSG_WAIT_TIMEOUT therefore do not race each
     * other.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN_BROADCAST:
                    // ret defaults to "no push"; result stays true when the ack must go out now,
                    // and is set to false to defer it until a push or a timeout.
                    int ret = RET_NO_PUSH;
                    boolean result = true;
                    // obj is the Pair(uin, push JSON or null) built in startMe.
                    Pair<Long, String> data = (Pair<Long, String>) msg.obj;
                    final long uin = data.first;
                    // Non-empty JSON marks a "shift" request, whose ack code is raised by
                    // RET_REPORT_SHIFT (for example, RET_GUEST 3003 becomes 13003).
                    final boolean isShift = (!TextUtils.isEmpty(data.second));
                    AbstractBizServant login = WnsBinder.Instance.getLoginUser();
                    if (login != null) {
                        if (login.getAccountUin() != uin) {
                            ret = RET_DIFF_UIN;
                        } else if (login.isGuest()) {
                            ret = RET_GUEST;
                        } else if (!login.isPushEnabled()) {
                            ret = RET_PUSH_CLOSE;
                        } else {
                            // startMe sets arg2 to 1, which asks for one local
                            // BROADCASTER_WNS_RECV_PUSH_ACT broadcast before the data is handled.
                            if (msg.arg2 > 0) {
                                // 通知网络探测
                                WnsLog.i(TAG, "notify detect net");
                                msg.arg2 = 0;
                                LocalBroadcastManager.getInstance(Global.getContext()).sendBroadcast(
                                        new Intent(Const.Push.BROADCASTER_WNS_RECV_PUSH_ACT));
                            }
                            // Entries are handed to the user only when JSON is present and the
                            // PushActiveShow setting is exactly 1.
                            if (data.second != null
                                    && ConfigManager.getInstance().getWnsSettingCfg("PushActiveShow", 0L) == 1L) {
                                // 数据合法, 通知
                                List<Pair<byte[], Long>> datas = parsePushActData(data.second);
                                if (datas != null && !datas.isEmpty()) {
                                    WnsLog.i(TAG, "showing " + datas.size() + " act pushes");
                                    // Reports once per parsed entry, so three entries give three
                                    // forced reports.
                                    reportPushActCount("wns.push.act.data.count", uin, datas.size());
                                    // 上层通知
                                    boolean re = login.onPushArrivedData(datas, Const.Push.PUSH_SRC_QQ);
                                    if (re) {
                                        ret = RET_SUCC;
                                    } else {
                                        ret = RET_PUSH_ACT_NOTIFY_FAIL;
                                    }
                                } else {
                                    // push数据不合法
                                    WnsLog.i(TAG, "ivalid push json string＝" + data.second);
                                    msg.obj = new Pair<Long, String>(data.first, null);
                                    ret = RET_PUSH_ACT_DATA_INVALID;
                                }
                            } else if (pushActUseNetDetect()) {
                                WnsLog.i(TAG, "Settings.PUSH_ACT_SHOW closed,or null push json=" + data.second
                                        + ",use net detect open , waiting for push");
                                result = false;
                            } else {
                                // 不使用网络探测, push_act_show也关闭
                                WnsLog.i(TAG, "reject this push act, json = " + data.second);
                                ret = RET_NOT_SUPPORT;
                            }
                        }
                    } else {
                        WnsLog.i(TAG, "not login");
                        ret = RET_NOT_LOGIN;
                    }

                    if (result) {
                        sendPushAck2QQ(uin, ret, isShift);
                    } else {

                        // 等待push到达
                        WnsLog.i(TAG, "delay " + QQ_PUSH_BROADCAST_DELAY * QQ_PUSH_BROADCAST_TRY_TIME + "s to wait push,uin=" + uin);
                        // Keeps at most one wait pending: a new wait cancels the earlier timer,
                        // whichever uin it was for.
                        if (handler.hasMessages(MSG_WAIT_TIMEOUT)) {
                            WnsLog.i(TAG, "remove a pending timeout msg");
                            handler.removeMessages(MSG_WAIT_TIMEOUT);
                        }

                        // obj carries the uin as a boxed Long, and arg1 carries isShift so the
                        // timeout ack keeps the same shift.
                        Message waitMsg = handler.obtainMessage(MSG_WAIT_TIMEOUT, uin);
                        waitMsg.arg1 = isShift ? 1 : 0;
                        // With the defaults of 1500 ms and 6 tries, the ack is sent after 9000 ms
                        // unless a push arrives first.
                        handler.sendMessageDelayed(waitMsg, QQ_PUSH_BROADCAST_DELAY * QQ_PUSH_BROADCAST_TRY_TIME);
                    }
                    break;

                case MSG_RECV_PUSH_BROADCAST:
                    // Acts only while a wait is pending, and removing the timeout consumes it; a
                    // push with no wait, or one after the timeout, is only logged.
                    if (handler.hasMessages(MSG_WAIT_TIMEOUT)) {
                        handler.removeMessages(MSG_WAIT_TIMEOUT);
                        long pushUin = Long.valueOf(msg.obj.toString());
                        // Uses the two-argument overload, so no shift is added; the ack is success
                        // only when the pushed uin equals the uin of the latest push start.
                        sendPushAck2QQ(pushUin, pushUin == lastQQPushUin ? RET_SUCC : RET_DIFF_UIN);
                        // arg1 holds pushCount from pushReceiver, so this reports one event per
                        // push.
                        reportPushActCount("wns.push.act.count", pushUin, msg.arg1);
                    } else {
                        WnsLog.i(TAG, "has no pending push act");
                    }
                    break;

                case MSG_WAIT_TIMEOUT:
                    // obj is the boxed uin set when the wait was scheduled; arg1 of 1 restores the
                    // shift flag.
                    long timeoutUin = Long.parseLong(msg.obj.toString());
                    WnsLog.i(TAG, "wait for push timeout uin=" + timeoutUin);
                    sendPushAck2QQ(timeoutUin, RET_NO_PUSH, (msg.arg1 == 1));
                    break;

                default:
                    super.handleMessage(msg);
                    WnsLog.i(TAG, "unknown msg " + msg);
                    break;
            }
        }
    };

    /**
     * Parses a JSON array of push objects. Each object whose pushtype is 1, 2 or 4 becomes a pair:
     * a UTF-8 UniAttribute encoding of all its fields, and its addTime. Other types are skipped
     * and logged. Null or empty input gives an empty list. Any exception (input not an array,
     * missing pushtype or addTime, or an encoding failure) discards entries already parsed and
     * also returns an empty list. For example, [{"pushtype":2,"addTime":5}] yields one pair with
     * addTime 5.
     */
    private static List<Pair<byte[], Long>> parsePushActData(String push) {
        WnsLog.i(TAG, "parsePushActData=" + push);
        if (TextUtils.isEmpty(push)) {
            return Collections.EMPTY_LIST;
        }

        try {
            JSONArray ja = new JSONArray(push);
            List<Pair<byte[], Long>> result = new ArrayList<Pair<byte[], Long>>();
            int len = ja.length();
            for (int i = 0; i < len; ++i) {
                JSONObject obj = ja.getJSONObject(i);
                if (obj != null) {
                    int pushType = obj.getInt("pushtype");
                    if (PUSH_ACT_TYPE.contains(pushType)) {
                        long addTime = obj.getLong("addTime");
                        Iterator<String> keys = obj.keys();
                        // pushtype has just been read, so the object always has at least one key
                        // here.
                        if (keys != null &&
                                keys.hasNext()) {
                            UniAttribute uni = new UniAttribute();
                            uni.setEncodeName("utf-8");
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Copies every field, including pushtype and addTime, into the
                                // encoded payload.
                                uni.put(key, obj.get(key));
                            }
                            result.add(new Pair<byte[], Long>(uni.encode(), addTime));
                        }
                    } else {
                        WnsLog.i(TAG, "unknown push act type " + pushType);
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Sends one forced report per counted item; a count of zero or less sends none.
     */
    private static void reportPushActCount(String cmd, long uin, int count) {
        WnsLog.i(TAG, "report push active " + cmd + ", count=" + count + ",uin=" + uin);
        for (int i = 0; i < count; ++i) {
            AccessCollector.getInstance().reportForce(cmd, uin, RET_SUCC, 0);
        }
    }

    /**
     * Records the result through a forced report, then sends a broadcast to the CONST_QQ_PKG
     * package on CONST_QQ_RECEIVER_ACTION with the uin and the code.
     */
    private static void sendPushAck2QQ(long uin, int retCode) {
        WnsLog.i(TAG, "send broadcast to notify qq uin = " + uin + ", ret=" + retCode);
        AccessCollector.getInstance().reportForce("wns.push.broad", uin, retCode, 0);

        Intent intent = new Intent();
        intent.setAction(CONST_QQ_RECEIVER_ACTION);
        intent.setPackage(CONST_QQ_PKG);
        intent.putExtra(PARAM_UIN, uin);
        intent.putExtra(PARAM_RETCODE, retCode);
        Global.sendBroadcast(intent);
        WnsLog.i(TAG, "send broadcast to notify qq uin = " + uin + ", ret=" + retCode + ",end");
    }

    /**
     * Adds RET_REPORT_SHIFT for shift requests before delegating, so RET_SUCC 0 is sent as 10000.
     */
    private static void sendPushAck2QQ(long uin, final int ret, boolean isShift) {
        WnsLog.i(TAG, "send broadcast to notify qq uin = " + uin + ", ret=" + ret + ", shiftRet=" + isShift);
        sendPushAck2QQ(uin, (isShift ? (ret + RET_REPORT_SHIFT) : ret));
    }

    /**
     * Checks PushActiveUseDetect again on every broadcast, so when it is not 1, broadcasts are
     * ignored even while the receiver is still registered. A missing uin becomes 0 and a missing
     * count becomes 0.
     */
    private static final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConfigManager.getInstance().getWnsSettingCfg("PushActiveUseDetect", 0) == 1 &&
                    intent != null && Const.Push.BROADCASTER_WNS_RECV_PUSH.equalsIgnoreCase(intent.getAction())) {
                long pushUin = intent.getLongExtra(PARAM_UIN, 0);
                int pushCount = intent.getIntExtra(PARAM_PUSH_COUNT, 0);
                WnsLog.i(TAG, "recv localbroadcast push uin = " + pushUin + ",pushCount=" + pushCount);
                handler.obtainMessage(MSG_RECV_PUSH_BROADCAST, pushCount, 0, pushUin).sendToTarget();
            }
        }
    };

    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (shouldStartDaemon()) {
                WnsLog.i(TAG, "starting daemon");
                super.onStartCommand(intent, flags, startId);
            } else {
                WnsLog.i(TAG, "stopping foreground");
                stopForeground(true);
            }

            if (!isInternalStart(intent)) {
                startMe(intent);
            } else {
                WnsLog.i(TAG, "internal start");
            }
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
        }
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onCreate() {
        try {
            if (pushActUseNetDetect()) {
                LocalBroadcastManager.getInstance(Global.getContext()).registerReceiver(pushReceiver,
                        new IntentFilter(Const.Push.BROADCASTER_WNS_RECV_PUSH));
            }

            if (shouldStartDaemon()) {
                // Installed before super.onCreate, so DaemonLogger output produced during that
                // call already reaches WnsLog.
                DaemonLogger.setLogger(new DaemonLogger.IDaemonLog() {

                    @Override
                    public void i(String tag, String msg) {
                        WnsLog.i(tag, msg);
                    }

                    @Override
                    public void d(String tag, String msg) {
                        WnsLog.d(tag, msg);
                    }

                    @Override
                    public void w(String tag, String msg) {
                        WnsLog.w(tag, msg);
                    }

                    @Override
                    public void e(String tag, String msg, Throwable tr) {
                        WnsLog.e(tag, msg, tr);
                    }
                });
                super.onCreate();
            }
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Runs even when onCreate skipped registration; any Throwable from it is caught below.
            LocalBroadcastManager.getInstance(Global.getContext()).unregisterReceiver(pushReceiver);
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            super.onTrimMemory(level);
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
        }
    }

    @Override
    public void onRebind(Intent intent) {
        try {
            super.onRebind(intent);
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try {
            super.onStart(intent, startId);
        } catch (Throwable e) {
            WnsLog.e(TAG, "", e);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Resolves the scene. A null intent leaves UNKNOWN; missing extras give EMPTY_SERVICE.
     * Otherwise PARAM_SCENE wins over "start_source", and with neither key the scene is
     * EMPTY_SERVICE. isStarted captures started before this call can set it, so the report shows
     * whether WnsMain had already been launched.
     */
    private void startMe(Intent emptyServiceIntent) {
        int scene = Const.Startup.UNKNOWN;
        final boolean isStarted = started;
        try {
            if (emptyServiceIntent != null) {
                Bundle extras = emptyServiceIntent.getExtras();
                if (extras != null) {
                    if (extras.containsKey(PARAM_SCENE)) {
                        WnsLog.i(TAG, "scene from param_scene");
                        scene = emptyServiceIntent.getIntExtra(PARAM_SCENE, Const.Startup.EMPTY_SERVICE);
                    } else if (extras.containsKey("start_source")) {
                        WnsLog.i(TAG, "scene from start_source");
                        scene = emptyServiceIntent.getIntExtra("start_source", Const.Startup.EMPTY_SERVICE);
                    } else {
                        WnsLog.i(TAG, "scene from no key");
                        scene = Const.Startup.EMPTY_SERVICE;
                    }
                } else {
                    WnsLog.i(TAG, "intent has no extra");
                    scene = Const.Startup.EMPTY_SERVICE;
                }
            }

            WnsLog.i(TAG, "start scene = " + scene + ", started＝" + started);
            if (scene == Const.Startup.EMPTY_SERVICE_FROM_QQ_PUSH) {
                // for qq
                long uin = emptyServiceIntent.getLongExtra(PARAM_UIN, -1);
                WnsLog.i(TAG, "qq push start uin=" + uin);
                // Ignores uins below 10000, including the -1 default, so such push starts get no
                // ack at all.
                if (uin >= 10000) {
                    // Recorded before posting so a later MSG_RECV_PUSH_BROADCAST can compare the
                    // pushed uin against it.
                    lastQQPushUin = uin;
                    Message msg = handler.obtainMessage(MSG_LOGIN_BROADCAST, new Pair<Long, String>(uin,
                            emptyServiceIntent.getStringExtra(PARAM_PUSH_DATA)));
                    msg.arg1 = QQ_PUSH_BROADCAST_TRY_TIME + 1;
                    msg.arg2 = 1;
                    handler.sendMessage(msg);
                }
            }

            // started is an instance field, so WnsMain is started once per service instance, and
            // again after the service is recreated.
            if (!started) {
                WnsLog.i(TAG, "starting wns");
                Intent startIntent = new Intent();
                startIntent.setComponent(new ComponentName(Global.getContext(), "com.tencent.wns.service.WnsMain"));
                startIntent.putExtra("start_source", scene);
                Global.startService(startIntent);
                started = true;
            }
        } catch (Throwable e) {
            WnsLog.e(TAG, " ", e);
        }

        // 上报
        reportStartSource(scene, isStarted);
    }

    /**
     * Samples reports: the check passes when rm.nextInt() is a multiple of AccReportSamples, about
     * 1 call in 20 with the default. The value is raised by RET_REPORT_SHIFT when WnsMain was
     * already started.
     */
    private void reportStartSource(int scene, boolean isStarted) {
        int sample = (int) ConfigManager.getInstance().getWnsSettingCfg("AccReportSamples", 20L);
        if (rm.nextInt() % sample == 0) {
            AccessCollector.getInstance().reportForce("wns.start.source.all",
                    0, (isStarted ? (scene + RET_REPORT_SHIFT) : scene), 0);
        }
    }

    @Override
    public int getConnMax() {
        return 15;
    }

    @Override
    public int getConnIntervalMs() {
        return 50;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    protected String getNotifyTitle() {
        return "QQ空间";
    }

    @Override
    protected String getNotifyContent() {
        return "QQ空间已启动";
    }

    @Override
    protected int getNotifyIcon() {
        return Global.getHostInterface().getForegroundNotiIcon();

    }

    @Override
    public String getDaemonName() {
        return "daemon";
    }

    /**
     * Reads the general settings store rather than getWnsSettingCfg; only a value of exactly 1
     * turns the daemon on, and the default 0 keeps it off.
     */
    public static boolean shouldStartDaemon() {
        return ConfigManager.getInstance().getSetting().getLong("StartDaemon2", 0) == 1;
    }

    /**
     * Only a value of exactly 1 enables waiting for a push via net detection; the default 0
     * disables it.
     */
    public static boolean pushActUseNetDetect() {
        return ConfigManager.getInstance().getWnsSettingCfg("PushActiveUseDetect", 0) == 1;
    }
}
