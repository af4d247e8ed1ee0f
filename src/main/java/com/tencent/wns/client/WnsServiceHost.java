/*
 * Keeps a binding to a remote service process (component WnsMain) and forwards client calls to it
 * over the IWnsService binder. Quick queries go straight to the binder when one is held. Other
 * calls are queued on a single request thread, where remoteService() blocks to bind, retry and,
 * after repeated failure, escalate. Calls with callbacks become RemoteCode objects: they are
 * tracked in remoteCodeSet, timed out on the timeout thread, and their results are re-posted to a
 * callback thread that is watched for slow handlers. Events pushed by the service arrive through
 * the event thread's Messenger and go to registered Observers; after a disconnect the service is
 * rebound automatically unless the user stopped it.
 */
package com.tencent.wns.client;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.base.Global;
import com.tencent.base.debug.PerfLog;
import com.tencent.base.os.HandlerThreadEx;
import com.tencent.base.os.Native;
import com.tencent.base.util.CaseInsensitiveHashMap;
import com.tencent.base.util.ExceptionUtil;
import com.tencent.base.util.ProcessUtils;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.account.AccountDB;
import com.tencent.wns.config.Operator;
import com.tencent.wns.config.Settings;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.CustomizeServer;
import com.tencent.wns.data.Option;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.IWnsService;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.service.WnsAlarm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.Set;

/**
 * The host is both the Observable that fans service events out to observers and the
 * ServiceConnection passed to bindService, so binder connect and disconnect callbacks land on this
 * object.
 */
public class WnsServiceHost extends Observable implements ServiceConnection {
    public static final String TAG = "WnsClient";
    /**
     * Bind wait bounds in ms. remoteService() waits on SERVICE_LOCK in steps of
     * BIND_WAIT_TIME_INTERVAL and raises its per-round budget from the minimum toward the maximum;
     * configuration can override both bounds through Option.
     */
    private static final long MIN_BIND_WAIT_TIME = 20000;
    private static final long BIND_WAIT_TIME_INTERVAL = 20000;
    private static final long MAX_BIND_WAIT_TIME = 60000;
    /**
     * Title and message of the dialog shown below API level 19 when binding keeps failing.
     */
    private static final String BIND_FAIL_DIALOG_TITLE = "提示";
    private static final String BIND_FAIL_DIALOG_CONTENT = "异常情况导致应用无法正常启动，请尝试重启手机解决问题";
    /**
     * Cap on iterations of the bind loop in remoteService(). Each iteration sleeps at least 1 s or
     * waits up to 20 s, so with consistent bounds the loop usually leaves earlier through the
     * escalation branch.
     */
    private static final int SERVICE_START_THRESHOLD = 100;
    /**
     * Static, so the two-hour throttle on mailed bind-failure logs spans every instance in the
     * process.
     */
    private static long lastReportLogTime = 0;
    /**
     * Sent to the service as the onStartCommandReturn extra of the start intent built in
     * initService.
     */
    private int onStartCommandReturn;
    private Client client;
    protected CustomizeServer customizeServer;
    /**
     * Null until onServiceConnected receives a usable binder, and null again after
     * stopAndUnbindService. It is volatile because the request thread reads it in remoteService()
     * without the instance lock.
     */
    private volatile IWnsService remoteService; /* 远程服务端 */
    /**
     * Integer.MIN_VALUE is the sentinel for "setClientInfo not answered"; onServiceConnected
     * treats it as a failed handshake.
     */
    private volatile int servicePid = Integer.MIN_VALUE; /* 远程服务端PID */
    /**
     * True from a successful bindService until onServiceConnected or stopAndUnbindService clears
     * it. While it is set, startService(Reason) returns true without binding again.
     */
    private volatile boolean serviceConnecting = false; /* 远程服务正在连接中 */
    /**
     * Monitor for the wait/notify handshake: remoteService() waits on it after binding, and
     * onServiceConnected notifies all waiters whether or not a usable binder arrived.
     */
    private volatile Object SERVICE_LOCK = new Object(); /* 远程服务连接锁 */
    /**
     * Cleared by the user stop path and set again by startService(Reason). onServiceDisconnected
     * schedules a restart only while it is true.
     */
    private volatile boolean userStartService = true;
    private HandlerThreadEx eventCenter; /* 用于接收WNS服务端推送下来的事件 */
    private Handler.Callback eventCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Messages the service pushes through the event thread's Messenger go to
            // onServiceEvent first, and only those it does not consume are broadcast. setChanged
            // must come first or Observable.notifyObservers does nothing.
            if(!WnsServiceHost.this.onServiceEvent(msg)) {
                setChanged();
                notifyObservers(msg);
            }
            // Returning false lets the Handler's own handleMessage run as well. Posted Runnables
            // never reach this callback.
            return false;
        }
    };
    /**
     * Single thread for ASYNC work. remoteService() can block here for a long time while binding,
     * and every queued request waits behind it in submission order.
     */
    private HandlerThreadEx requestCenter; /* 用于异步请求WNS服务端 */
    private Handler.Callback requestCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };
    /**
     * Runs RemoteCode timeouts, BizCallbackMonitor checks and the restart task posted after a
     * disconnect.
     */
    private HandlerThreadEx timeoutMonitor; /* 用于处理超时事件 */
    private Handler.Callback timeoutCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };
    /**
     * Runs the business callbacks from onRemoteCallback one at a time, so one slow callback delays
     * all later results.
     */
    private HandlerThreadEx bizCenter; /* 用于业务回调 */
    private Handler.Callback bizCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };
    /**
     * Start time in ms of the business callback currently running on bizCenter, or 0 when none is
     * running. BizCallbackMonitor compares its own snapshot with this value to detect a callback
     * that is still stuck.
     */
    private volatile long asyncDealGuard = 0L; /* 限定业务回调的guard */
    /**
     * Incremented on each disconnect and reset to 0 by each RemoteCode.execute. Automatic restarts
     * stop once it reaches Const.IPC.MaxRestartTimes.
     */
    private volatile int restartTimes = 0; /* 重连计数 */
    private String mPrivateServer = null;
    private String mPrivateServerType = "wns.debug.ip";
    /**
     * Null means unset, and nothing is sent. Otherwise its string form is pushed to the service
     * under idle.timespan on every connect.
     */
    protected Boolean isBackground = null;
    /**
     * RemoteCode calls that have a callback and have not finished. Access is guarded by
     * synchronizing on the set itself.
     */
    private HashSet<RemoteCode> remoteCodeSet; /* 用于监控超时事件 */
    private Settings settings = new Settings();
    /**
     * Current bind wait bounds. remoteService() reloads them from Option each time it starts a
     * blocking bind.
     */
    private long bindWaitTimeMin = MIN_BIND_WAIT_TIME;
    private long bindWaitTimeMax = MAX_BIND_WAIT_TIME;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by setDomain and attached to auth requests only, not to oauth.
     */
    private ArrayList<String> domainForPSkey = null;
    /**
     * Values given to setExtraParamsMem, kept so setExtraKV can replay them to a newly connected
     * service.
     */
    private Map<String, String> extraKV = new HashMap<String, String>();
    /**
     * Built-in observer registered in the constructor. Of its methods, only the config update does
     * any work; every other event is ignored here.
     */
    WnsObserver wnsClientObserver = new WnsObserver() {

        @Override
        public void onWnsHeartbeat(int errCode, long uin) {
        }

        @Override
        public void onServerLoginSucc(long uin, int errCode) {
        }

        @Override
        public void onServerLoginFailed(long uin, int errCode, String msg) {
        }

        @Override
        public void onServerStateUpdate(int preState, int curState) {
        }

        @Override
        public void onAuthFailed(String nameAccount, int errType) {
        }

        @Override
        public void onlineStateUpdate() {
        }

        @Override
        public void onConfigUpdate(Map<String, Map<String, Object>> map) {
            // Keys are turned into case-insensitive maps before Settings sees them, so a lookup
            // such as BindWaitTimeMin matches whatever case the config used.
            Map<String, Map<String, Object>> temp = CaseInsensitiveHashMap.transform(map);
            WnsServiceHost.this.settings.onConfigUpdate(temp);

            // Persisting the bind bounds to Option is how remoteService() picks them up. A missing
            // setting keeps the 20000 and 60000 ms defaults.
            Option.putLong("BindWaitTimeMin", WnsServiceHost.this.settings.getLong("BindWaitTimeMin",
                            MIN_BIND_WAIT_TIME));
            Option.putLong("BindWaitTimeMax", WnsServiceHost.this.settings.getLong("BindWaitTimeMax",
                            MAX_BIND_WAIT_TIME));
            Option.commit();
        }

        @Override
        public void onOtherEvent(Message msg) {
        }

        @Override
        public void onSuicideTime(int pid) {
        }

        @Override
        public void onInternalError(int errorCode, String message) {
        }

        @Override
        public void onExpVersionLimit(int faultCode, String info, String url) {
        }

        @Override
        public void onServiceConnected(long timepoint) {
        }

    };

    /**
     * Bare constructor for subclasses. It leaves the four handler threads and remoteCodeSet unset
     * and registers no observer.
     */
    protected WnsServiceHost() {

    }

    public WnsServiceHost(Client client) {
        long begin = System.currentTimeMillis();
        // Outside the main process this only logs an error with the current stack, and
        // construction continues. An empty process name skips the check.
        if (!TextUtils.isEmpty(ProcessUtils.myProcessName(Global.getContext()))
                        && !ProcessUtils.isMainProcess(Global.getContext()))
            WnsClientLog.e(TAG, "", ExceptionUtil.here("call this from main proc!,curr proc name is "
                            + ProcessUtils.myProcessName(Global.getContext())));
        setClient(client);
        // Four separate threads keep event delivery, outgoing requests, timeouts and business
        // callbacks from blocking one another. The event thread runs at background priority.
        this.eventCenter = new HandlerThreadEx("Tencent_Wns.Event.Notifier", true, Process.THREAD_PRIORITY_BACKGROUND,
                        this.eventCallback);
        this.requestCenter = new HandlerThreadEx("Tencent_Wns.Service.Invoker", true, Process.THREAD_PRIORITY_DEFAULT,
                        this.requestCallback);
        this.timeoutMonitor = new HandlerThreadEx("Tencent_Wns.Timeout.Monitor", true, Process.THREAD_PRIORITY_DEFAULT,
                        this.timeoutCallback);
        this.bizCenter = new HandlerThreadEx("Tencent_Wns.Service.callback", true, Process.THREAD_PRIORITY_DEFAULT,
                        this.bizCallback);
        remoteCodeSet = new HashSet<RemoteCode>();
        // Registering the built-in observer here means config updates are handled even when the
        // app adds no observers of its own.
        addObserver(wnsClientObserver);
        long end = System.currentTimeMillis();
        PerfLog.w("WnsServiceHost init cost=" + (end - begin));
    }

    protected void setDomain(ArrayList<String> domain) {
        domainForPSkey = domain;
    }

    /**
     * 通知
     * 
     * @param msg
     *            消息
     * @return 是否需要继续 <code>true</code> 消化到足够程度 <br/>
     *         <code>false</code> 后续动作继续进行
     */
    protected boolean onServiceEvent(Message msg) {
        boolean resu = false;
        // Only RUNTIME_CHANGED is consumed, storing arg1 as the collector's run mode. Every other
        // event returns false and is passed on to observers.
        if(msg.what == Const.Event.RUNTIME_CHANGED) {
            AccessCollector.getInstance().setRunMode(msg.arg1);
            resu = true;
        }
        return resu;
    }

    private void initService() {
        // The service is started with start_source 0 before it is bound, so it is also a started
        // service and not only a bound one. Failures here are only logged; the bind that follows
        // reports success or failure itself.
        try {
            Intent intent = new Intent();
            intent.putExtra("start_source", 0);
            intent.putExtra("onStartCommandReturn", onStartCommandReturn);
            intent.setComponent(new ComponentName(Global.getContext(), "com.tencent.wns.service.WnsMain"));
            ComponentName componentName = Global.startService(intent);
            WnsClientLog.i(TAG, "Service Prepared as <" + componentName + "> with flag = " + intent.getFlags());
        } catch (Exception e) {
            WnsClientLog.e(TAG, "initService failed", e);
        }
    }

    /**
     * 启动WNS服务
     * 
     * @throws Native.NativeException
     */

    public boolean startService() throws Native.NativeException {
        // Success means the bind request was accepted, not that the service is connected. The
        // binder may still be missing when this returns true.
        return startService(false, null);
    }

    /**
     * 启动WNS服务
     * 如同 {@link #startService()}
     * @param listener
     *            不为空时 回调启动结果
     * @return 服务是否启动
     */
    public boolean startService(OnServiceStartListener listener) {
        return startService(true, listener);
    }

    /**
     * Any exception from the bind is logged and reported as SystemError. The listener is called
     * synchronously on the caller's thread before the result is returned.
     */
    private boolean startService(boolean autoDownloadNativeLibs, OnServiceStartListener listener) {
        long begin = System.currentTimeMillis();
        boolean resu = false;
        try {
            resu = startService(Reason.UserCall);
        } catch (Exception e) {
            WnsClientLog.e(TAG, "startService(Reason.Restart) exception  :", e);
        }

        if (listener != null) {
            listener.onServiceStarted(resu ? ServiceStartResult.Success : ServiceStartResult.SystemError);
        }
        long end = System.currentTimeMillis();
        PerfLog.w("startService  cost=" + (end - begin));
        return resu;
    }

    /**
     * 停止WNS服务
     */
    public void stopService() {
        // Same as logging out every account and then killing the service process.
        stopService(true);
    }

    /**
     * 停止WNS服务
     * 
     * @param needKillProcess
     *            是否需要kill服务进程
     */

    public void stopService(boolean needKillProcess) {
        stopService(true, needKillProcess);
    }

    /**
     * If the service answers ping, every account is logged out first with a synchronous binder
     * call. Then userStartService is cleared so no auto-restart follows, the service is unbound
     * and stopped, and its process is optionally killed by the last known pid.
     */
    public void stopService(boolean needLogoutAll, boolean needKillProcess) {
        WnsClientLog.d(TAG, "Stop Service By User [ Logout = " + needLogoutAll + ", Kill = " + needKillProcess + " ]");
        if (needLogoutAll) {
            RemoteData.LogoutArgs args = new RemoteData.LogoutArgs(-1L, null, true, true);
            if (isServiceAlive()) {

                // A RemoteException from the logout is ignored, so stopping goes ahead even if the
                // service has died.
                try {
                    remoteService.invoke(Const.IPC.Logout, args.toBundle(), null);
                } catch (RemoteException e) {
                }
            }
        }
        // Cleared before unbinding so that onServiceDisconnected, if it still runs, does not
        // schedule a restart.
        userStartService = false;
        stopService(Reason.UserCall);
        if (needKillProcess) {
            killService();
        }
    }

    /**
     * 绑定WNS服务
     * 
     * @param reason
     *            绑定理由
     * @see com.tencent.wns.client.WnsServiceHost.Reason
     * @return 是否绑定成功
     */
    private boolean startService(Reason reason) {
        // Starts as true, so a call made while a bind is already pending reports success without
        // binding twice.
        boolean resu = true;

        // The instance lock is held across start, bind and the 100 ms retry sleep, so
        // onServiceConnected and onServiceDisconnected wait until this finishes.
        synchronized (WnsServiceHost.this) {

            WnsClientLog.w(TAG, "Service START for " + reason);

            if (serviceConnecting) {
                WnsClientLog.w(TAG, "I'm Connecting now, Take it Easy, Man?");
            } else {
                userStartService = true;
                initService();
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(Global.getContext(), "com.tencent.wns.service.WnsMain"));
                // BIND_AUTO_CREATE creates the service if needed. A false return means the system
                // refused the bind, so it is retried once after 100 ms.
                resu = Global.bindService(intent, this, Context.BIND_AUTO_CREATE);
                if (!resu) {
                    WnsClientLog.i(TAG, "bindService() first time failed!!");
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e1) {
                    }
                    resu = Global.bindService(intent, this, Context.BIND_AUTO_CREATE);
                    if (!resu) {
                        WnsClientLog.i(TAG, "bindService() second time failed too!!");
                        // After two refusals the connection state is reset, and onServiceConnected
                        // is called with a null binder 200 ms later on the main looper. That path
                        // finds no service, stops again and notifies SERVICE_LOCK, so a thread
                        // blocked in remoteService() wakes without waiting the full interval.
                        stopService(Reason.SystemFatal);
                        new Handler(Global.getMainLooper()).postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                WnsClientLog.i(TAG,
                                                "bindService() twice failed , then inform the client by called onServiceConnected()");
                                WnsServiceHost.this.onServiceConnected(new ComponentName(Global.getContext(),
                                                "com.tencent.wns.service.WnsMain"), null);
                            }
                        }, 200L);
                        return false;
                    }
                }

                WnsClientLog.i(TAG, "bindService() success!!");

                if (resu) {
                    // Marks the bind as pending until onServiceConnected or stopAndUnbindService
                    // clears it.
                    serviceConnecting = true;
                }
            }
        }

        return resu;
    }

    /**
     * Stops the service's alarm first, then kills the pid last returned by setClientInfo.
     * Unbinding does not clear that pid, so this still works after stopService.
     */
    public void killService() {
        WnsClientLog.e(TAG, "Service[" + servicePid + "] will be Terminated");

        WnsAlarm.stop();
        Process.killProcess(servicePid);
    }

    public int getServicePid() {
        // Returns -1 when no binder is held, even if a pid from an earlier connection is still
        // stored.
        return remoteService != null ? servicePid : -1;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Runs under the instance lock, so it cannot interleave with startService or stopService.
        // Each failing step unbinds through stopService(Reason.ClientError), yet the method still
        // reaches the notify at the end.
        synchronized (WnsServiceHost.this) {

            try {
                WnsClientLog.e(TAG, "onServiceConnected, service=" + service);
                if (serviceConnecting) {
                    serviceConnecting = false;
                }

                // The generated asInterface returns null for a null binder. This is how the call
                // posted after a failed bind leaves remoteService null.
                remoteService = IWnsService.Stub.asInterface(service);
                boolean pingResult = false;
                if (remoteService != null) {
                    // A binder that does not answer ping is dropped. stopService then sets
                    // remoteService back to null, so the later steps are skipped.
                    pingResult = remoteService.ping();
                }
                if (!pingResult) {
                    WnsClientLog.w(TAG, "ping failed");
                    stopService(Reason.ClientError);
                }

                // The bundle carries the client description, the Messenger of the event thread
                // that the service uses to push events back, and this process's name.
                Bundle clientInfo = new Bundle();
                clientInfo.putParcelable("ipc.client.info", getClient());
                clientInfo.putParcelable("ipc.client.notifier", this.eventCenter.getMessenger());
                clientInfo.putString("ipc.client.proc_name", ProcessUtils.myProcessName(Global.getContext()));

                if (isServiceAvailable()) {
                    // setClientInfo returns the service's pid. A value still equal to
                    // Integer.MIN_VALUE after this step is treated as a failed handshake.
                    this.servicePid = remoteService.setClientInfo(clientInfo);
                }

                if (this.servicePid == Integer.MIN_VALUE) {
                    WnsClientLog.w(TAG, "setClientInfo failed");
                    stopService(Reason.ClientError);
                } else {
                    // Only after the handshake are the cached custom server, the background flag
                    // and the remembered extra key-values replayed. Each is queued on the request
                    // thread, so it reaches the service after this lock is released.
                    if (isServiceAlive()) {
                        setCustomizeServer();
                    }

                    if (isBackground != null) {
                        WnsClientLog.i(TAG, "Set background => " + isBackground);
                        setExtraParams("idle.timespan", isBackground + "");
                    }
                    setExtraKV();
                }
            } catch (Exception e) {
                WnsClientLog.w(TAG, "", e);
                stopService(Reason.ClientError);
            }

            if (remoteService != null) {
                WnsClientLog.e(TAG, "onServiceConnected got a binder");
            }

            // Waiters are notified on every path, success or failure, so remoteService() callers
            // re-check the field at once instead of sitting out the interval.
            synchronized (SERVICE_LOCK) {
                SERVICE_LOCK.notifyAll();
            }
        }
    }

    /**
     * 取消绑定WNS服务
     * 
     * @param reason
     *            取消绑定理由
     * @see com.tencent.wns.client.WnsServiceHost.Reason
     */
    private void stopService(Reason reason) {
        synchronized (WnsServiceHost.this) {

            try {
                WnsClientLog.w(TAG, "Service STOP for " + reason);
                stopAndUnbindService();
            } catch (Exception e) {
                WnsClientLog.e(TAG, "", e);
            }
        }
    }

    /**
     * serviceConnecting is cleared first so the next startService binds afresh. The unbind and
     * both stop calls are tried one after another, each failure only logged, and remoteService is
     * nulled last.
     */
    private void stopAndUnbindService() {
        WnsClientLog.w(TAG, "stopAndUnbindService now");
        serviceConnecting = false;
        try {
            Global.unbindService(this);
        } catch (Exception e) {
            WnsClientLog.e(TAG, "", e);
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(Global.getContext(), "com.tencent.wns.service.WnsMain"));
            Global.stopService(intent);
        } catch (Exception e) {
            WnsClientLog.e(TAG, "", e);
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(Global.getContext(), "com.tencent.wns.export.EmptyService"));
            Global.stopService(intent);
        } catch (Exception e) {
            WnsClientLog.e(TAG, "", e);
        }
        remoteService = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The system reports a lost binder. The host unbinds and stops the service and, unless the
        // user stopped it, posts a restart at the front of the timeout queue so it runs ahead of
        // pending timeouts.
        synchronized (WnsServiceHost.this) {

            restartTimes++;
            stopService(Reason.Disconnect);

            if (userStartService) {
                timeoutMonitor.getHandler().postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        // Fails with error code 528 only the calls whose invoke already returned.
                        // Calls not yet sent stay pending and go out over the restarted
                        // connection.
                        clearTimeoutMonitorExcept(528);
                        try {
                            // The 500 ms pause before rebinding runs on the timeout thread, so
                            // timeouts due in that window fire late.
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        }
                        // Once restartTimes reaches Const.IPC.MaxRestartTimes with no
                        // RemoteCode.execute resetting it in between, no more automatic restarts
                        // are tried.
                        if (restartTimes < Const.IPC.MaxRestartTimes) {
                            try {
                                WnsServiceHost.this.startService(Reason.Restart);
                            } catch (Exception e) {
                                WnsClientLog.e(TAG, "startService(Reason.Restart) exception  :", e);
                            }
                        }
                    }
                });
            }
        }
    }

    public boolean isServiceAvailable() {
        return remoteService != null;
    }

    public boolean isServiceAlive() {
        // Unlike isServiceAvailable, this makes a synchronous ping over the binder. Any exception,
        // a dead binder included, counts as not alive.
        boolean alive = false;
        try {
            if (isServiceAvailable() && remoteService.ping()) {
                alive = true;
            }
        } catch (Exception e) {
            WnsClientLog.e(TAG, "Remote Service is Dead", e);
        }
        return alive;
    }

    public IWnsService remoteService() {
        // When the binder is missing, this blocks the caller while binding and waiting. Afterwards
        // it always files a wns.bind.fail statistic with the time spent, even if the bind finally
        // succeeded, in which case errCode stays 0.
        if (remoteService == null) {
            int count = 0;
            // waitTime is seeded from the field before the fields are reloaded from Option, so a
            // changed minimum only applies from the next blocking call.
            long waitTime = bindWaitTimeMin;
            long lastWaitTime = waitTime;
            long begin = System.currentTimeMillis();
            bindWaitTimeMin = Option.getLong("BindWaitTimeMin", MIN_BIND_WAIT_TIME);
            bindWaitTimeMax = Option.getLong("BindWaitTimeMax", MAX_BIND_WAIT_TIME);
            boolean resu = false;
            int errCode = 0;
            while(remoteService == null && count++ < SERVICE_START_THRESHOLD) {
                try{
                    // With the defaults (min 20000, max 60000), each accepted bind waits up to
                    // 20000 ms and the budget drops by 20000 per round. When it reaches 0 the host
                    // unbinds and raises the budget, so rounds of 20000, 40000 and 60000 give six
                    // bind attempts, about 120 s, before the escalation branch breaks out.
                    if (resu) {
                        waitTime = waitTime - BIND_WAIT_TIME_INTERVAL;
                        if (waitTime <= 0) {
                            // Escalation needs the budget to have reached the maximum and max not
                            // below min. If configuration sets max below min, the loop keeps
                            // unbinding and growing the budget until the 100-iteration cap.
                            if (lastWaitTime >= bindWaitTimeMax && bindWaitTimeMax >= bindWaitTimeMin) {
                                WnsClientLog.w(TAG, "post delay to clean app user data");
                                // errCode 604 or 605 records which escalation was scheduled. On
                                // API level 19 and above the app's user data is cleared after 10
                                // s; below that the user is shown the restart dialog.
                                if (Build.VERSION.SDK_INT >= 19) {
                                    errCode = 604;
                                } else {
                                    errCode = 605;
                                }
                                mainHandler.postDelayed(new Runnable() {

                                    @SuppressLint("NewApi")
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= 19) {
                                            WnsClientLog.w(TAG, "clean app user data to force stop app");
                                            ActivityManager am = (ActivityManager)Global.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                                            am.clearApplicationUserData();
                                        } else {
                                            WnsClientLog.w(TAG, "warn user to restart device");
                                            Global.getHostInterface().showDialog(BIND_FAIL_DIALOG_TITLE,
                                                BIND_FAIL_DIALOG_CONTENT);
                                        }
                                    }
                                }, 10000);
                                break;
                            } else {
                                WnsClientLog.w(TAG, "stop and unbind service ,wait time = " + lastWaitTime);
                                // Unbinding resets serviceConnecting, so the next startService
                                // really binds again instead of returning early.
                                stopAndUnbindService();
                                waitTime = lastWaitTime + BIND_WAIT_TIME_INTERVAL;
                                lastWaitTime = waitTime;
                            }
                        }
                    }
                    resu = startService(Reason.Restart);
                    if(resu){
                        synchronized (SERVICE_LOCK) {
                            try {
                                // Woken early by onServiceConnected's notifyAll. The while
                                // condition then re-reads remoteService.
                                SERVICE_LOCK.wait(BIND_WAIT_TIME_INTERVAL);
                            } catch (InterruptedException e) {
                            }
                        }
                    }else{
                        // A refused bind leaves resu false, so the next iteration skips the budget
                        // countdown and simply tries again after this 1 s sleep.
                        SystemClock.sleep(1000);
                    }
                } catch (Exception e) {
                    WnsClientLog.e(TAG, "startService(Reason.Restart) exception  ", e);
                    // An exception backs off 5 s without changing resu or the budget.
                    SystemClock.sleep(5 * 1000);
                }
            }
            // Elapsed time is reported in whole seconds.
            long tmcost = (System.currentTimeMillis() - begin) / 1000L;
            // toUin ends up as the key of the last entry iterated, or 10000 when no accounts are
            // known or no binder is held.
            Map<Long, String> map = getLoginedAccounts();
            long toUin = 10000;
            if(map != null){
                for(Map.Entry<Long, String> entry : map.entrySet()){
                    toUin = entry.getKey();
                }
            }
            Statistic stat = AccessCollector.getInstance().create();
            stat.setValue(Statistic.ToUIN, toUin);
            stat.setValue(Statistic.CommandId, "wns.bind.fail");
            stat.setValue(Statistic.TimeCost, tmcost);
            if(remoteService == null){
                // A mailed log is sent only if the bind still failed, at least two hours have
                // passed since the last one in this process, and a 1-in-100000 draw hits. It packs
                // QUA, SDK level, the command name, uin (0 when defaulted), errCode and seconds
                // spent.
                Random rm = new Random(System.currentTimeMillis());
                if(System.currentTimeMillis() - lastReportLogTime >= 2 * 60 * 60 * 1000 && rm.nextInt(100000) == 0){
                    lastReportLogTime = System.currentTimeMillis();
                    Global.getHostInterface().mailLog(
                        getClient().getQUA() + "-" + Build.VERSION.SDK_INT + "-" + "wns.bind.fail" + "-" + (toUin == 10000? 0 : toUin) +"-"+ errCode +"-"+ tmcost, "");
                }
            }
            stat.setValue(Statistic.ResultCode_i, errCode);
            AccessCollector.getInstance().collect(stat);
            WnsClientLog.i(TAG, "wns.bind.fail report to mm , errCode = " + errCode + ",timecost=" + tmcost + " s");
        }
        return remoteService;
    }

    /**
     * 内部异步调用使用的抽象接口
     */
    protected abstract class Code implements Runnable {

        @Override
        public void run() {
            try {
                code();
            } catch (DeadObjectException e) {
                // 服务已死，断开后重新执行（code() 会重新绑定服务）
                stopService(Reason.RemoteDead);
                run();
            } catch (RemoteException e) {
                WnsClientLog.e(TAG, "Remote Code Exception : ", e);
            }
        }

        public abstract void code() throws RemoteException;

    }

    protected void ASYNC(Runnable runnable) {
        // All ASYNC work shares one thread, so queued calls run strictly in submission order.
        requestCenter.getHandler().post(runnable);
    }

    protected void ASYNC(Runnable runnable, long delay) {
        requestCenter.getHandler().postDelayed(runnable, delay);
    }

    /**
     * 远程调用
     */
    protected class RemoteCode extends IRemoteCallback.Stub implements Runnable {
        private RemoteData args;
        private RemoteCallback.LocalCallback callback;
        private int cmd;
        private long timeout = Const.IPC.DefAsyncTimeout;
        /**
         * Set once the callback reports completion or the call is failed. After that, further
         * results and timeouts are ignored.
         */
        protected volatile boolean finished = false;
        /**
         * False while invoke is in flight and true once it has returned. A disconnect fails only
         * the calls where it is true.
         */
        protected volatile boolean isWaitingRemote = false;//远程端是否已经回调或收到命令
        /**
         * Code handed to onTimeout. It is 528 unless a clear-all path overwrites it just before
         * calling run.
         */
        public int errorCode = 528;

        public RemoteCode(int CMD, RemoteData ARGS, RemoteCallback.LocalCallback CALLBACK) {
            this(CMD, ARGS, CALLBACK, Const.IPC.DefAsyncTimeout);
        }

        public RemoteCode(int CMD, RemoteData ARGS, RemoteCallback.LocalCallback CALLBACK, long timeout) {
            setCmd(CMD);
            setArgs(ARGS);
            setCallback(CALLBACK);
            setTimeout(timeout);
            setFinished(false);
        }

        public void execute() {
            // Resets the restart counter and arms the timeout only when there is a callback to
            // notify, then queues the invocation. The caller returns at once.
            restartTimes = 0;
            if (callback != null) {
                monitorRemoteCall(this);
            }

            ASYNC(new Code() {

                @Override
                public void code() throws RemoteException {
                    // A call that already timed out while waiting in the queue is not sent.
                    if (!RemoteCode.this.isFinished()) {
                        // May block this request thread for the whole bind loop.
                        IWnsService service = remoteService();
                        if (service != null) {
                            RemoteCode.this.setWaitingRemote(false);
                            // The RemoteCode itself is passed as the IRemoteCallback, so the
                            // service answers through onRemoteCallback.
                            service.invoke(RemoteCode.this.cmd, RemoteCode.this.getArgs().toBundle(), RemoteCode.this);
                            RemoteCode.this.setWaitingRemote(true);
                        } else {
                            /*
                             * remoteService 为空的时候 不等待 直接失败返回
                             */
                            WnsServiceHost.this.timeoutMonitor.getHandler().removeCallbacks(this, this);
                            // With no service, run() fails the call at once with its current
                            // errorCode instead of waiting for the timeout.
                            RemoteCode.this.run();
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoteCallback(Bundle bundle) throws RemoteException {
            bizCenter.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    asyncDealGuard = System.currentTimeMillis();
                    WnsClientLog.d(TAG, "bizcallback begin, guard = " + asyncDealGuard + ", args = " + String.valueOf(args));

                    boolean finish;
                    BizCallbackMonitor bizCallbackMonitor = new BizCallbackMonitor(asyncDealGuard);
                    // The monitor fires after 10 s on the timeout thread if this callback is still
                    // the one running.
                    bizCallbackMonitor.startMonitor();
                    try{
                        RemoteCallback.LocalCallback callback = RemoteCode.this.callback;
                        // Held until finished is set, so a logout or timeout meanwhile cannot
                        // fail a call whose last result is being delivered.
                        synchronized (RemoteCode.this) {
                            if (callback != null && !RemoteCode.this.isFinished()) {
                                finish = callback.onRemoteCallback(RemoteCode.this.args, bundle);
                                if (finish) {
                                    RemoteCode.this.setFinished(finish);
                                }
                            }
                        }
                    } catch(Exception e){
                        // Exceptions from business code are logged and swallowed so the callback
                        // thread keeps running. The call stays unfinished, so its timeout can
                        // still fire.
                        WnsClientLog.e("Binder", "Remote Exception Protection : ", e);
                    }
                    bizCallbackMonitor.cancelMonitor();

                    WnsClientLog.d(TAG, "bizcallback end, guard = " + asyncDealGuard + ",cost(ms) = " + (System.currentTimeMillis() - asyncDealGuard));
                    // Reset to 0 so a monitor run that is already under way sees a different guard
                    // and reports nothing.
                    asyncDealGuard = 0L;
                }
            });
        }

        @Override
        public void run() {
            RemoteCallback.LocalCallback callback = RemoteCode.this.callback;
            synchronized (RemoteCode.this) {
                if (callback == null || RemoteCode.this.isFinished()) {
                    return;
                }
                RemoteCode.this.setFinished(true);
            }
            callback.onTimeout(RemoteCode.this.args, errorCode);
        }

        public final RemoteData getArgs() {
            return args;
        }

        public final void setArgs(RemoteData args) {
            this.args = args;
        }

        public final RemoteCallback.LocalCallback getCallback() {
            return callback;
        }

        public final void setCallback(RemoteCallback.LocalCallback callback) {
            this.callback = callback;
        }

        public final int getCmd() {
            return cmd;
        }

        public final void setCmd(int cmd) {
            this.cmd = cmd;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        public long getTimeout() {
            return timeout;
        }

        private boolean isFinished() {
            synchronized (RemoteCode.this) {
                return finished;
            }
        }

        private void setFinished(boolean finished) {
            // Only a real change does anything. Moving to true also cancels the pending timeout
            // and drops the call from remoteCodeSet.
            if (this.finished != finished) {
                boolean protect = finished;
                synchronized (RemoteCode.this) {
                    this.finished = finished;
                }
                if (protect)
                    finishRemoteCall(this);
            }
        }

        public boolean isWaitingRemote() {
            return isWaitingRemote;
        }

        public void setWaitingRemote(boolean isWaitingRemote) {
            this.isWaitingRemote = isWaitingRemote;
        }
    }

    /**
     * 监控远程调用
     * 
     * @param remoteCall
     *            远程调用
     */
    private void monitorRemoteCall(RemoteCode remoteCall) {
        // A timeout of 0 or 1 ms arms no timer, but the call is still tracked so logout or a
        // disconnect can fail it. The RemoteCode is both the Runnable and the token, so
        // finishRemoteCall removes exactly its own entry.
        if (remoteCall.getTimeout() > 1L) {
            timeoutMonitor.getHandler().postAtTime(remoteCall, remoteCall,
                            SystemClock.uptimeMillis() + remoteCall.getTimeout());
        }
        synchronized (remoteCodeSet) {
            remoteCodeSet.add(remoteCall);
        }
    }

    /**
     * 远程调用结束
     * 
     * @param remoteCall
     *            远程调用
     */
    private void finishRemoteCall(RemoteCode remoteCall) {
        synchronized (remoteCodeSet) {
            // Cancelling the timer and removing the entry both happen under the set lock, so they
            // cannot interleave with a clear that is copying the set.
            timeoutMonitor.getHandler().removeCallbacks(remoteCall, remoteCall);
            remoteCodeSet.remove(remoteCall);
        }
    }

    /**
     * 
     * 用于等待回调时的监控 如果业务回调执行超时 那么记录日志 并记录异步堆栈
     * 
     */
    protected class BizCallbackMonitor implements Runnable {
        /**
         * Milliseconds a business callback may run before the monitor reports it.
         */
        public static final int TIMEOUT = 10000;
        private long dealGuard = 0L;
        /**
         * Reported as ToUIN for every monitor event; nothing here changes it from 10000.
         */
        private long uin = 10000L;

        public BizCallbackMonitor(long guard) {
            this.dealGuard = guard;
        }

        public void run() {
            // Matches only if the callback that armed this monitor is still running. A finished
            // callback has reset asyncDealGuard to 0, and a later one holds a newer timestamp.
            if (dealGuard == asyncDealGuard) {
                RuntimeException exception = new RuntimeException("business callback timeout, please check!");

                try {
                    // Captures bizCenter's current stack, which shows where the slow business
                    // callback is stuck, not where the monitor runs.
                    StackTraceElement[] stackTrace = bizCenter.getThread().getStackTrace();
                    exception.setStackTrace(stackTrace);
                    WnsClientLog.e("BizCallbackMonitor", "bizCenter thread blocking, asyncDealGuard = " + dealGuard,
                                    exception);

                    String stackTraceStr = android.util.Log.getStackTraceString(exception);

                    Statistic stat = AccessCollector.getInstance().create();
                    stat.setValue(Statistic.ToUIN, uin);
                    stat.setValue(Statistic.CommandId, "wns.callback.monitor");
                    stat.setValue(Statistic.TimeCost, System.currentTimeMillis() - dealGuard);
                    stat.setValue(Statistic.ResultCode_i, 0);
                    stat.setValue(Statistic.Detail, stackTraceStr);
                    AccessCollector.getInstance().collect(stat);
                    // Delivery is forced and flushed right after collecting, so the report is
                    // pushed out at once.
                    AccessCollector.getInstance().forceDeliver();
                    AccessCollector.getInstance().flush();
                } catch (Throwable e) {
                    WnsClientLog.e(TAG, "BizCallbackMonitor", e);
                }
            }
        }

        public void startMonitor() {
            timeoutMonitor.getHandler().postDelayed(this, TIMEOUT);
        }

        public void cancelMonitor() {
            timeoutMonitor.getHandler().removeCallbacks(this);
        }

        public void stopMonitor() {
            cancelMonitor();
        }
    }

    private void clearTimeoutMonitor(int errorCode) {
        // Fails every tracked call with the given code. The set is copied and emptied under its
        // lock and run() is called outside it: run() takes the RemoteCode lock and then, through
        // finishRemoteCall, the set lock, so calling it while holding the set would reverse that
        // order.
        Set<RemoteCode> codes;
        synchronized (remoteCodeSet) {
            codes = new HashSet<RemoteCode>(remoteCodeSet);
            remoteCodeSet.clear();
        }

        if (codes != null) {
            for (RemoteCode remoteCall : codes) {
                timeoutMonitor.getHandler().removeCallbacks(remoteCall, remoteCall);
                remoteCall.errorCode = errorCode;
                remoteCall.run();
            }
        }
    }
    
    private void clearTimeoutMonitorExcept(int errorCode){
        // Like clearTimeoutMonitor, but takes only calls whose invoke has returned
        // (isWaitingRemote true). Queued, not-yet-sent calls stay tracked with their timeouts
        // armed.
        Set<RemoteCode> codes;
        synchronized (remoteCodeSet) {
            codes = new HashSet<RemoteCode>();
            Iterator<RemoteCode> it = this.remoteCodeSet.iterator();
            while(it.hasNext()){
                RemoteCode remoteCall = it.next();
                if(remoteCall.isWaitingRemote()){
                    codes.add(remoteCall);
                    it.remove();
                }
            }
        }
        if (codes != null) {
            for (RemoteCode remoteCall : codes) {
                timeoutMonitor.getHandler().removeCallbacks(remoteCall, remoteCall);
                remoteCall.errorCode = errorCode;
                remoteCall.run();
            }
        }
    }

    public void auth(final RemoteData.AuthArgs ARGS, RemoteCallback.AuthCallback CALLBACK) {
        // The domain list from setDomain is written into the caller's args object before the
        // request is sent.
        if (domainForPSkey != null) {
            ARGS.setDomain(domainForPSkey);
        }
        new RemoteCode(Const.IPC.Auth, ARGS, CALLBACK).execute();
    }

    public void oauth(final RemoteData.AuthArgs ARGS, RemoteCallback.OAuthLocalCallback CALLBACK) {
        new RemoteCode(Const.IPC.Auth, ARGS, CALLBACK).execute();
    }

    public void register(final RemoteData.RegArgs ARGS, RemoteCallback.RegCallback CALLBACK) {
        new RemoteCode(Const.IPC.Register, ARGS, CALLBACK).execute();
    }

    public void statePass(final RemoteData.StatePassArgs ARGS, RemoteCallback.StatePassCallback CALLBACK) {
        new RemoteCode(Const.IPC.StatePass, ARGS, CALLBACK).execute();
    }

    public void login(final RemoteData.LoginArgs arg, RemoteCallback.LoginCallback callback) {
        new RemoteCode(Const.IPC.Login, arg, callback).execute();
    }

    public void transfer(final RemoteData.TransferArgs ARGS, final RemoteCallback.TransferCallback CALLBACK) {
        // The local timeout is the request's own timeout plus Const.IPC.TransferAsyncTimeoutEx,
        // which leaves the service extra time beyond the request's own limit.
        new RemoteCode(Const.IPC.Transfer, ARGS, CALLBACK, ARGS.getTimeout() + Const.IPC.TransferAsyncTimeoutEx).execute();
    }

    public void transferAnonymous(final RemoteData.TransferArgs ARGS, RemoteCallback.TransferCallback CALLBACK) {
        new RemoteCode(Const.IPC.TransferAnony, ARGS, CALLBACK, ARGS.getTimeout() + Const.IPC.TransferAsyncTimeoutEx).execute();
    }

    public void regGid(final RemoteData.RegGidArgs ARGS, RemoteCallback.RegGidCallback CALLBACK) {
        new RemoteCode(Const.IPC.RegGid, ARGS, CALLBACK).execute();
    }

    public void reportLog(final RemoteData.ReportLogArgs ARGS, RemoteCallback.ReportLogCallback CALLBACK) {
        new RemoteCode(Const.IPC.ReportLog, ARGS, CALLBACK).execute();
    }

    public void uploadFile(final RemoteData.ReportLogArgs ARGS, RemoteCallback.ReportLogCallback CALLBACK) {
        new RemoteCode(Const.IPC.UploadFile, ARGS, CALLBACK).execute();
    }

    /**
     * 注销WNS帐户
     * 
     * @param ARGS
     * @param CALLBACK
     */
    public void logout(final RemoteData.LogoutArgs ARGS, RemoteCallback.LogoutCallback CALLBACK) {
        WnsClientLog.w(TAG, "Clear All Pendin' Request For LOGOUT");
        // Every pending call is failed with code 583 before the logout is queued; since each is
        // marked finished, a late response for it is ignored. The logout's own timeout depends on
        // whether the server is told.
        clearTimeoutMonitor(583);
        long timeout = Const.IPC.LogoutAsyncTimeout;
        if (ARGS.isTellServer()) {
            timeout = Const.IPC.LogoutAsyncTellServerTimeout;
        }
        new RemoteCode(Const.IPC.Logout, ARGS, CALLBACK, timeout).execute();
    }

    public Map<Long, String> getLoginedAccounts() {
        // Synchronous binder call. It returns null when no binder is held, on a RemoteException,
        // or when the result is not a Map of the expected type.
        if (isServiceAvailable()) {
            try {
                return remoteService.getLoginedAccounts();
            } catch (RemoteException e) {
            } catch (ClassCastException e) {
                WnsClientLog.e(TAG, "Cannot use the Map", e);
            }
        }
        return null;
    }

    public A2Ticket getA2Ticket(String nameAccount) {
        A2Ticket a2Ticket;
        // A successful remote read refreshes the local cache with its result, null included. The
        // cached ticket is returned only when no binder is held or the call throws.
        if (isServiceAvailable()) {
            try {
                a2Ticket = remoteService.getA2Ticket(nameAccount);
                AccountDB.cacheA2Ticket(nameAccount, a2Ticket);
                if (a2Ticket == null) {
                    WnsClientLog.i("WnsClient", "getA2 from wns is null");
                }
                return a2Ticket;
            } catch (RemoteException e) {
            }
        }
        WnsClientLog.i("WnsClient", "getA2 from db cache");
        a2Ticket = AccountDB.getCachedA2Ticket(nameAccount);
        return a2Ticket;
    }

    @SuppressWarnings("unchecked")
    public HashMap<AccountInfo, A2Ticket> getA2TicketList() {
        // Account names come from the locally stored list. With no accounts it returns null even
        // if a cache exists; a failed or mistyped remote answer, or no binder, falls back to the
        // cached list.
        if (isServiceAvailable()) {
            List<AccountInfo> accounts = AccountDB.getAccountList();
            int len = accounts == null ? 0 : accounts.size();
            if (len < 1) {
                return null;
            } else {
                String nameAccounts[] = new String[len];
                for (int i = 0; i < len; i++) {
                    nameAccounts[i] = accounts.get(i).getNameAccount();
                }
                try {
                    return (HashMap<AccountInfo, A2Ticket>) remoteService.getA2TicketList(nameAccounts);
                } catch (RemoteException | ClassCastException e) {
                }
            }

        }
        return AccountDB.getCachedA2TicketList();
    }

    public B2Ticket getB2Ticket(long uin, int loginType) {

        // NONE is rejected up front, even when the service could answer. The remote path ignores
        // loginType; only the cache lookup uses it.
        if (loginType == Const.LoginType.NONE) {
            throw new IllegalArgumentException("please use proper loginType , see Const.LoginType for more info");

        }
        B2Ticket b2Ticket;
        if (isServiceAvailable()) {
            try {
                // Unlike getA2Ticket, the remote result is not written to the cache.
                b2Ticket = remoteService.getB2Ticket(uin);
                if (b2Ticket == null) {
                    WnsClientLog.i("WnsClient", "getB2 from wns is null");
                }
                return b2Ticket;
            } catch (RemoteException e) {
            }
        }
        WnsClientLog.i("WnsClient", "getB2 from db cache ");
        b2Ticket = AccountDB.getCachedB2Ticket(uin, loginType);
        return b2Ticket;
    }

    @Deprecated
    public B2Ticket getB2Ticket(long uin) {
        return getB2Ticket(uin, 0);
    }

    public B2Ticket getB2Ticket(String uid, int loginType) {
        B2Ticket b2Ticket = null;
        try {
            // A non-numeric uid is logged and yields null.
            long uin = Long.parseLong(uid);
            b2Ticket = getB2Ticket(uin, loginType);
        } catch (NumberFormatException e) {
            WnsClientLog.e(TAG, "getB2Ticket with invalid uid", e);
        }
        return b2Ticket;
    }

    public void setPushState(final long uin, final boolean enable, final int type) {
        // Queued on the request thread. If no binder can be obtained, the setting is silently
        // dropped.
        ASYNC(new Code() {

            @Override
            public void code() throws RemoteException {
                IWnsService service = remoteService();
                if (service != null) {
                    service.setPushState(uin, enable, type);
                }
            }
        });
    }

    public void setCustomizeServer() {
        // Sends the cached custom server, which may be null, under ipc.server.info.
        // onServiceConnected also re-sends it on every connection.
        Bundle serverInfo = new Bundle();
        serverInfo.putParcelable("ipc.server.info", customizeServer);
        if (customizeServer != null) {
            WnsClientLog.i(TAG, "Set customizeServer =>" + customizeServer);
        }
        setExtraInfos("ipc.server.info", serverInfo);
    }

    /**
     * 跨进程传递自定义信息
     * 
     * @param sourceName
     *            数据源的名字
     * @param info
     *            数据源的内容
     */
    public void setExtraInfos(final String sourceName, final Bundle info) {
        long begin = System.currentTimeMillis();
        ASYNC(new Code() {

            @Override
            public void code() throws RemoteException {
                IWnsService service = remoteService();
                if (service != null) {
                    service.setExtraInfos(sourceName, info);
                }
            }
        });
        // The timing covers only the enqueue, not the remote call.
        long end = System.currentTimeMillis();
        PerfLog.w("setExtraInfos cost=" + (end - begin));
    }

    /**
     * 跨进程传递自定义信息
     * 
     * @param key
     *            数据源的名字
     * @param value
     *            数据源的内容
     */
    public void setExtraParams(final String key, final String value) {
        long begin = System.currentTimeMillis();
        ASYNC(new Code() {

            @Override
            public void code() throws RemoteException {
                IWnsService service = remoteService();
                if (service != null) {
                    service.setExtraParams(key, value);
                }
            }
        });
        long end = System.currentTimeMillis();
        PerfLog.w("setExtraParams cost=" + (end - begin));
    }

    /**
     * 跨进程传递自定义信息
     * 
     * @param key
     *            数据源的名字
     * @param val
     *            数据源的内容
     */
    public void setExtraParamsMem(final String key, final String val) {
        // Remembered before sending so a reconnect can replay it through setExtraKV. Values go to
        // the service under the extra.deviceinfos group.
        extraKV.put(key, val);
        ASYNC(new Code() {

            @Override
            public void code() throws RemoteException {
                IWnsService service = remoteService();
                if (service != null) {
                    service.setExtraParamsMemKV("extra.deviceinfos", key, val);
                }
            }
        });
    }

    private void setExtraKV() {
        // Each replay calls setExtraParamsMem, which puts the same key back into extraKV.
        // Replacing an existing key's value is not a structural change, so this iteration is not
        // disturbed.
        Iterator<Map.Entry<String, String>> iter = extraKV.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            setExtraParamsMem(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 设置访客模式
     * 
     * @param uin
     *            用户uin
     * @param guestMode
     *            true 访客模式 false 登陆模式
     */
    public void setGuestMode(final long uin, final boolean guestMode) {
        ASYNC(new Code() {

            @Override
            public void code() throws RemoteException {
                WnsClientLog.i(TAG, "setGuestMode: uin=" + uin + "  ,  guestMode: " + guestMode);
                IWnsService service = remoteService();
                if (service != null) {
                    service.setGuestMode(uin, guestMode);
                }
            }
        });
    }

    public int getServerState() {
        // Returns 0 when no binder is held or the call fails.
        if (isServiceAvailable()) {
            try {
                return remoteService.getServerState();
            } catch (RemoteException e) {
            }
        }
        return 0;
    }

    /**
     * 获取后台推送的配置文件
     * 
     * @return 配置信息 如果从未场推送过配置 那么为空
     */
    public Map<String, Map<String, Object>> getConfigMap() {
        if (isServiceAvailable()) {
            try {
                return this.remoteService.getConfig();
            } catch (RemoteException e) {
                return null;
            }
        }
        return null;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public static interface OnServiceStartListener {
        public void onServiceStarted(ServiceStartResult result);
    }

    public static enum ServiceStartResult {
        Success, SystemError, NativeDownloadFailed, NativeUnzipFailed, NativeLoadFailed
    }
    
    public void cacheCustomServer(String type, String privateServer, Operator operator, byte[] bizBuf) {
        // Only caches the server description. It reaches the service when setCustomizeServer runs,
        // which onServiceConnected does on each connection.
        customizeServer = new CustomizeServer();
        customizeServer.setType(type);
        customizeServer.setAccAddress(privateServer);
        customizeServer.setOperator(operator);
        customizeServer.setBizBuf(bizBuf);
    }
    
    public void setPrivateServer(String type, String privateServer) {
        // Shorthand with an unknown operator and no business buffer.
        cacheCustomServer(type, privateServer, Operator.Unknown, null);
    }

    /**
     * Labels passed to startService and stopService; toString gives the label shown in the START
     * and STOP log lines.
     */
    private static enum Reason {
        UserCall("用户调用"), Restart("断开后重连"), Disconnect("服务主动断开"), ClientError("发生错误断开"), RemoteDead("服务挂了"), SystemFatal("服务启动失败");

        private String reason = "";

        Reason(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            return this.reason;
        }
    }

    public void setTimer(final String id, final long start, final long end, final boolean wifiOnly) {
        // Queued on the request thread. The service's result code is only logged, and nothing
        // happens if no binder can be obtained.
        ASYNC(new Code() {

            @Override
            public void code() throws RemoteException {
                IWnsService service = remoteService();
                if (service != null) {
                    int re = service.setTimer(id, start, end, wifiOnly);
                    WnsClientLog.i(TAG, "set wns Timer=" + re + ", id=" + id + ",start=" + start + ",end=" + end + ",now="
                            + System.currentTimeMillis());
                }
            }
        });
    }

    public void removeTimer(final String id) {
        // Queued like setTimer; the result code is only logged.
        ASYNC(new Code() {

            @Override
            public void code() throws RemoteException {
                IWnsService service = remoteService();
                if (service != null) {
                    int re = service.removeTimer(id);
                    WnsClientLog.i(TAG, "remove wns Timer=" + re + ",id=" + id);
                }
            }
        });
    }

    public boolean checkTimer(String id) {
        // Synchronous; false when no binder is held or the call fails.
        boolean r = false;
        if (isServiceAvailable()) {
            try {
                r = remoteService.checkTimer(id);
            } catch (RemoteException ex) {
            }
        }
        return r;
    }

    public boolean setXiaoMiId(long uin, String xmId) {
        // Synchronous; false when no binder is held or the call throws.
        if (isServiceAvailable()) {
            try {
                return remoteService.setXiaoMiId(uin, xmId);
            } catch (RemoteException e) {
                WnsClientLog.e(TAG, "", e);
            }
        }
        return false;
    }

    public boolean setHuaweiId(long uin, String id) {
        // Synchronous; false when no binder is held or the call throws.
        if (isServiceAvailable()) {
            try {
                return remoteService.setHuaweiId(uin, id);
            } catch (RemoteException e) {
                WnsClientLog.e(TAG, "", e);
            }
        }
        return false;
    }

    public int getNetModeType() {
        // Reads net.type from the service's wns.net.info map. Returns 0 when no binder is held,
        // the map is null or the call throws a RemoteException.
        if (isServiceAvailable()) {
            try {
                Map<String, Object> infoMap = remoteService.getServiceInfos("wns.net.info");
                if (infoMap != null) {
                    return (Integer) infoMap.get("net.type");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void ackPush(final long time, final long ttl) {
        // Synchronous, unlike the queued setters. With no binder the ack is only logged and not
        // retried later.
        if (isServiceAvailable()) {
            try {
                remoteService.ackPush(time, ttl);
            } catch (RemoteException e) {
                WnsClientLog.e(TAG, "", e);
            }
        } else {
            WnsClientLog.i(TAG, "service not available, client ack push failed");
        }
    }
}
