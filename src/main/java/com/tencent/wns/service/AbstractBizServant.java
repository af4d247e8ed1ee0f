/*
 * Runs one account's network work on its own handler thread: data transfer, push registration,
 * heartbeats, ticket and token renewal, and delivery of incoming pushes to the UI process. Most
 * public entry points post Runnables or messages to bizInvoker, so session calls and changes to
 * renewalTokenState run on that thread. SessionManager replies come back through the on*Result
 * callbacks. Push registration is a small state machine: registerPush queues a guarded task,
 * registerPushExec schedules the request with a growing delay, and onPushRegisterResult sets
 * Success or Failed, retries, or registers again if the arguments changed meanwhile. Settings
 * round-trip through a semicolon-separated string written by toString and read back by
 * instanceFactory and fromSavedInstance, whose last field picks the subclass.
 */
package com.tencent.wns.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.tencent.base.Global;
import com.tencent.base.os.HandlerThreadEx;
import com.tencent.base.os.WnsThreadPool;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.access.ZZReportProxy;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.auth.AuthManager;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.Option;
import com.tencent.wns.data.PushData;
import com.tencent.wns.data.protocol.OnDataSendListener;
import com.tencent.wns.data.protocol.PushRegisterRequest;
import com.tencent.wns.data.protocol.Request;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.export.EmptyService;
import com.tencent.wns.heartbeat.HeartbeatManager;
import com.tencent.wns.ipc.IRemoteCallback;
import com.tencent.wns.ipc.PushUtil;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.jce.PUSHAPI.STMsg;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.QMF_PROTOCAL.RetryInfo;
import com.tencent.wns.jce.LANRITIX.TokenInfo;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetTokenRsp;
import com.tencent.wns.oauth.OAuthToken;
import com.tencent.wns.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *业务线程，每个账户一个，负责在独立线程中发包，避免主线程的阻塞。
 *心跳、更新Tickets等不在主线程完成的业务均在此处完成
 */
public abstract class AbstractBizServant {
    /**
     * Reply BusiBuff length above which transfer logs a warning: 512 * 1024 = 524,288 bytes.
     * Larger replies are still delivered unchanged.
     */
    public static final long MAX_RSP_BUSIBUFF_SIZE = 512 * 1024;
    /**
     * 业务线程的消息常量
     */
    protected static final int MSG_UPDATE_TICKETS = 1024;
    /**
     * Posted on every non-guest heartbeat. The handler adds the elapsed seconds to the stored
     * lifetime and reports once the total reaches a day.
     */
    protected static final int MSG_LIFETIME_UPDATE = 1025;
    /**
     * Posted by reportWhenStart. The handler reports the start source, then the lifetime
     * accumulated so far.
     */
    protected static final int MSG_START_REPORT = 1026;
    /**
     * 登录检查结果码，按票据过期处理
     */
    protected static final int CODE_LOGIN_CHECK = -1234567;
    /**
     * Option key for a running total of received pushes. It is only updated while logcat logging
     * is enabled.
     */
    private static final String TEST_PUSH_COUNT = "push_count_new";
    /**
     * PushReg 重试延迟，按重试次数取值
     * 从0（不延迟）开始，之后依次为 30s、60s
     * 注意：-1 也要参加计算，到达 -1 之后再也不重试。
     */
    private static final long[] PUSH_REG_DELAY = {0L, 30 * 1000, 60 * 1000, -1};
    /**
     * 检测缓存push的时间间隔
     */
    private static final long NOTIFY_CACHED_PUSH_INTERVAL = 1800000;

    /**
     * Ten minutes in milliseconds. An unforced check renews an OAuth access token once less than
     * this remains before expiry: 8 minutes left renews, 15 minutes left does not.
     */
    protected static final int EARLY_RENEWAL_TOKEN_INTERVAL = 600000;

    /**
     * Monitor that ensureB2Login waits on for up to 60 s after starting a B2 login.
     * onB2LoginResult calls notifyAll on it.
     */
    protected final Object SERVER_LOGIN_LOCK = new Object();
    /**
     * Process-wide flag shared by every servant, set by the first successful push registration.
     * That first success heartbeats with source 1, and all later ones with source 2.
     */
    public static volatile boolean FIRST_KISS = false;
    /**
     * PushReg 重试次数，从0开始增长
     */
    private volatile int pushRegisterCount = 0;
    protected WnsBinder parent;
    protected String TAG = "Biz.X";
    protected String nameAccount;
    /**
     * token 续期状态机
     */
    private volatile RenewalToken renewalTokenState = RenewalToken.NotDone;
    /**
     * 是否GUEST模式，默认false
     */
    protected boolean guest = false;
    /**
     * 是否允许push
     */
    protected volatile boolean pushEnabled = false;
    /**
     * push 标记
     */
    protected volatile int pushFlag = 0;
    /**
     * 小米push的注册token，xiaomi推送
     */
    protected volatile String xiaomiId = "";
    /**
     * 华为push的注册token，huawei推送
     */
    protected volatile String huaweiId = "";
    /**
     * 账户UIN
     */
    protected long accountUin = 0L;

    /**
     * 本库启动，恢复账户后应该设置Recovered标志，影响第一次的RegPush策略（默认reg）。
     */
    protected volatile boolean recovered = false;
    /**
     * 是否有：不管成功与否，B2登陆一次。默认无
     */
    protected volatile boolean b2LoginFinished = false;
    /**
     * Scene of the most recent registration. registerPush(boolean) and the re-registration after
     * changed arguments reuse it.
     */
    private volatile short lastRegPushScene = 0;

    /**
     * 默认NotDone，需要首次注册
     */
    protected volatile PushRegState pushRegState = PushRegState.NotDone;
    /**
     * Set when a forced scene-1 registration arrives while one is Doing. onPushRegisterResult then
     * discards the reply and registers again.
     */
    private volatile boolean pushArgChanged = false;
    /**
     * 等待B2登陆等耗时回调
     */
    protected final List<Runnable> afterUpdateCallbacks = new ArrayList<Runnable>();
    /**
     * Only read in this class. While true, checkTicketExpired queues its callback but posts no new
     * MSG_UPDATE_TICKETS.
     */
    protected volatile boolean updateTicketFinished = false;
    /**
     * 是否已不可用
     */
    protected volatile boolean _ASSERT = false;
    /**
     * 业务线程处理器
     */
    protected HandlerThreadEx bizInvoker;
    /**
     * Registration tasks that are posted but not finished. A task does its work only while it is
     * still in this set, so removeAllPendingPushReg can also cancel a task that has already left
     * the queue and is waiting for login.
     */
    private Set<Runnable> pushRegisterRun = Collections.synchronizedSet(new HashSet<Runnable>());
    /**
     * The single delayed request scheduled by registerPushExec. It is cancelled and replaced on
     * each new schedule, so only the newest one runs.
     */
    private Runnable lastPushRegRunable;
    /**
     * Wall-clock ms of the last cached-push check. Starting at 0 makes the first checkCachedPush
     * always run.
     */
    private long lastNotifyCachedPushTIme = 0;

    /**
     * Handles the three message types on bizInvoker's thread. Returning false lets the Handler's
     * own handleMessage run as well, per the Android Handler.Callback contract.
     */
    protected Handler.Callback bizCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TICKETS:
                    // arg1 carries the error code that triggered the update, as set by
                    // checkTicketExpired.
                    updateTicket(msg.arg1);
                    break;
                case MSG_LIFETIME_UPDATE:
                    addLifeTime();
                    // The elapsed time is added first so that the daily threshold check sees it.
                    reportLifetimeIfNeed();
                    break;
                case MSG_START_REPORT:
                    reportStartSource();
                    // Runs after the start-source report and clears the stored lifetime if it was
                    // positive.
                    reportLifetime();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    // 用于计算生命周期
    private long lastLifetime = SystemClock.elapsedRealtime();

    /**
     * 从保存的实例恢复账户
     */
    public AbstractBizServant(WnsBinder parent, String[] savedInstance) {
        // The thread must exist first: fromSavedInstance can reach registerPush through setGuest,
        // and login posts work to it.
        bizInvoker = new HandlerThreadEx("Wns.Account.Invoker", false, 0, bizCallback);
        this.setParent(parent);
        fromSavedInstance(savedInstance);
        // Set after the fields are restored, so login sees a restored account and, unless it is a
        // guest, queues an AUTO_LOGIN push registration.
        this.recovered = true;
        // 由于不确定恢复方式。这里需要打个日志分析一下~
        WnsLog.e(TAG, "Account Protection : " + Arrays.toString(savedInstance));
        login();
    }

    public AbstractBizServant(WnsBinder parent, String account, boolean guest, boolean pe, int pf) {
        // This path always passes recover = false, so login does not auto-register push for a
        // freshly created account.
        this(parent, account, guest, pe, pf, false);
    }

    private AbstractBizServant(WnsBinder parent, String account, boolean guest, boolean pe, int pf,
                              boolean recover) {
        // Created before the setters below, since setGuest can post a push registration to it.
        bizInvoker = new HandlerThreadEx("Wns.Account.Invoker", false, 0, bizCallback);

        this.setParent(parent);
        this.setNameAccount(account);
        // guest starts false, so passing false changes nothing and passing true reaches
        // onGuestChanged, which registers only when leaving guest mode. Either way nothing is
        // queued here.
        this.setGuest(guest);

        this.pushEnabled = pe;
        this.pushFlag = pf;
        this.recovered = recover;
        login();
    }

    /**
     * 以Guest模式创建账户，guest参数被忽略
     */
    public AbstractBizServant(WnsBinder parent, String account, boolean guest) {
        // Forces guest = true, push disabled and flag 0, whatever guest was passed.
        this(parent, account, true, false, 0);
    }

    /**
     * 恢复账户后的处理
     */
    public void login() {
        // Guest accounts only fetch configuration. Non-guest accounts register push here only when
        // restored, otherwise they wait for a later trigger such as a session state change or
        // changed push arguments.
        if (this.isGuest()) {
            this.updateConfig();
        } else {
            if (this.recovered) {
                this.registerPush(false, Const.PushRegScene.AUTO_LOGIN);
            }
        }
        // Runs on the calling thread and replays cached pushes at most once every 30 minutes.
        checkCachedPush();
        Global.getMta().setUin(this.accountUin);
    }

    protected abstract boolean isVKeyAvaliable(String key);

    /**
     * 透传数据
     *
     * @param args     透传参数
     * @param callback 远端回调
     */
    public void transfer(final RemoteData.TransferArgs args, IRemoteCallback callback) {
        final IRemoteCallback remoteCallback = callback;
        // The work runs on bizInvoker, so the blocking B2 login wait of up to 60 s never runs on
        // the caller's thread.
        bizInvoker.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // _ASSERT is checked when the task runs, not when it is posted.
                if (!_ASSERT) {    // 如果业务层不可用，直接忽略
                    // 确保B2登录
                    if (!isAnonymous()) {
                        ensureB2Login();
                    }

                    // For the OAuth login type this may queue a token renewal. The renewal is only
                    // posted, so this send still goes out with the current token.
                    checkTokenExpiredAndUpdate(args.getAccountUin(), false);

                    // encType is fixed at 1, and the retry info comes from the caller's args. A
                    // failure with code 606 is resent once inside sendTransferData before it
                    // reaches this listener.
                    sendTransferData(args.getAccountUin(), args.getBusiData(), args.getCommand(),
                            args.isTlvFlag(), args.isNeedCompress(), 1,
                            args.getTimeout(),
                            new RetryInfo((short) args.getRetryFlag(), (short) args.getRetryCount(),
                                    args.getRetryPkgId()), args.getPriority(),
                            new OnDataSendListener() {
                                @Override
                                public void onDataSendSuccess(long uin, int errCode, Object obj,
                                                              boolean hasTransferData) {
                                    if (remoteCallback != null) {
                                        try {
                                            // The success payload is cast to QmfDownstream. A null
                                            // payload becomes a failure with code 539, so the
                                            // remote caller still gets exactly one result bundle.
                                            QmfDownstream downstream = (QmfDownstream) obj;
                                            if (downstream == null) {
                                                onDataSendFailed(uin, 539, "Success But No Data !?");
                                                return;
                                            }
                                            long busibuffLen = 0;
                                            if (downstream.BusiBuff != null) {
                                                busibuffLen = downstream.BusiBuff.length;
                                            }
                                            // An oversized reply is only logged and is passed on
                                            // unchanged.
                                            if (busibuffLen > MAX_RSP_BUSIBUFF_SIZE) {
                                                WnsLog.w(TAG, "警告:业务回包过大，BusiBuff size=" + busibuffLen
                                                        + ",uin=" + args.getAccountUin() + ",cmd=" + args.getCommand()
                                                        + ",sdk接受数据限制长度为" + (MAX_RSP_BUSIBUFF_SIZE / 1024) + "K字节。"
                                                        + "请联系你的后台同学，把回包减小（或分页）。详见文档："
                                                        + "https://www.qcloud.com/document/product/276/3208 系统环境要求和限制");
                                            }

                                            RemoteData.TransferResult result = new RemoteData.TransferResult();
                                            result.setWnsCode(downstream.WnsCode);
                                            result.setBizBuffer(downstream.BusiBuff);
                                            result.setBizCode(downstream.BizCode);
                                            result.setBizMsg(downstream.WnsErrorMsg);
                                            // hasTransferData sets both hasNext and the TLV flag
                                            // of the final bundle.
                                            result.setHasNext(hasTransferData);
                                            result.setTlv(hasTransferData);
                                            result.setValue(downstream.Extra);
                                            WnsLog.i(TAG,
                                                    "END Transfer(S) => " + result + ",uin="
                                                            + args.getAccountUin() + ",cmd="
                                                            + args.getCommand());
                                            remoteCallback.onRemoteCallback(result.toBundle());
                                        } catch (RemoteException e) {
                                            WnsLog.e(TAG, "透传回调远端异常", e);
                                        }
                                    }
                                }

                                // Each partial chunk is forwarded as its own bundle with WnsCode 0
                                // and TLV true. The last piece arrives through onDataSendSuccess.
                                public void onDataSendProgress(long uin, boolean hasNext,
                                                               byte[] progressData) {
                                    if (remoteCallback != null) {
                                        try {
                                            RemoteData.TransferResult result = new RemoteData.TransferResult();
                                            result.setWnsCode(0);
                                            result.setBizBuffer(progressData);
                                            result.setBizCode(0);
                                            result.setBizMsg(null);
                                            result.setHasNext(hasNext);
                                            result.setTlv(true);
                                            WnsLog.i(TAG, "END Transfer(V) => " + result);
                                            remoteCallback.onRemoteCallback(result.toBundle());
                                        } catch (RemoteException e) {
                                            WnsLog.e(TAG, "透传回调远端异常", e);
                                        }
                                    }
                                }

                                // A failure bundle carries no buffer, BizCode 0 and hasNext false,
                                // so the caller knows the transfer has ended.
                                public void onDataSendFailed(long uin, int errCode, String errMsg) {
                                    if (remoteCallback != null) {
                                        try {
                                            RemoteData.TransferResult result = new RemoteData.TransferResult();
                                            result.setWnsCode(errCode);
                                            result.setBizBuffer(null);
                                            result.setBizCode(0);
                                            result.setBizMsg(errMsg);
                                            result.setHasNext(false);
                                            result.setTlv(false);
                                            WnsLog.w(TAG, "END Transfer(F) => " + result);
                                            remoteCallback.onRemoteCallback(result.toBundle());
                                        } catch (RemoteException e) {
                                            WnsLog.e(TAG, "透传回调远端异常", e);
                                        }
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * 更新系统配置
     */
    public void updateConfig() {
        WnsLog.i(TAG, "Guest Account need Configs");

        // Posted so that the B2 login wait runs on the biz thread. updateSetting then uses the
        // account's UIN.
        if (!_ASSERT) {
            bizInvoker.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ensureB2Login();

                    SessionManager.Instance().updateSetting(getAccountUin());
                }
            });
        }
    }

    /**
     * 注册Push
     *
     * @param force 是否强制注册
     * @param scene 注册场景
     */
    public void registerPush(boolean force, short scene) {
        WnsLog.i(TAG, "BEGIN RegPush of " + getAccountUin() + " with (" + this.pushEnabled + ", "
                + this.pushFlag + ", " + scene + ")" + (force ? "FORCE" : "") + ",pushState="
                + pushRegState);
        // Guest accounts, and accounts whose allowRegPush returns false, return here without
        // touching pushRegState.
        if (!_ASSERT) {
            if (this.isGuest()) {
                WnsLog.i(TAG, "END RegPush Success, For it's Guest Mode. Nothing Happened");
            } else if (!this.allowRegPush()) {
                WnsLog.i(TAG, "END RegPush Success, For it's Anonymous. Nothing Happened");
            } else {
                Runnable postRun = new Runnable() {
                    @Override
                    public void run() {
                        // Blocks the biz thread until the binder's login finishes, so registration
                        // never runs ahead of it.
                        WnsBinder.Instance.waitLoginFinish();
                        // A task removed by removeAllPendingPushReg while it waited skips all of
                        // its work.
                        if (pushRegisterRun.contains(this)) {
                            WnsLog.i(TAG, "push register run");
                            // A forced call restarts the retry schedule at delay 0 and records its
                            // scene.
                            if (force) {
                                lastRegPushScene = scene;
                                pushRegisterCount = 0;
                            }
                            // Success registers again only when forced, and NotDone and Failed
                            // always register. Doing never starts a second request; a forced
                            // scene-1 call only sets the flag, so the pending reply triggers a new
                            // registration.
                            switch (pushRegState) {
                                case Success:
                                    if (force) {
                                        registerPushExec(scene);
                                    }
                                    break;
                                case NotDone:
                                case Failed:
                                    registerPushExec(scene);
                                    break;
                                case Doing:
                                    if (force) {
                                        switch (scene) {
                                            case 1:
                                                pushArgChanged = true;
                                                break;
                                        }
                                    }
                                    break;
                            }
                            // Removed after the work, so the set holds only tasks that have not
                            // finished.
                            pushRegisterRun.remove(this);
                        }
                    }
                };
                // Added before posting, so the task finds itself in the set when it runs.
                pushRegisterRun.add(postRun);
                bizInvoker.getHandler().post(postRun);
            }
        }
    }

    private void registerPushExec(final short scene) {
        WnsLog.i(TAG, "exec RegPush of " + getAccountUin() + " with (pushEnable="
                + this.pushEnabled + ", pushflag=" + this.pushFlag + ", scene=" + scene
                + ",xiaomiId=" + this.xiaomiId + ", huaweiId=" + this.huaweiId + ")");
        // Keeps the index on the last entry, -1, once the table is used up.
        if (this.pushRegisterCount >= PUSH_REG_DELAY.length) {
            this.pushRegisterCount = PUSH_REG_DELAY.length - 1;
        }

        // Trace: counts 0, 1 and 2 give delays of 0, 30,000 and 60,000 ms. Count 3 gives -1, and
        // each later call is clamped back to 3, so retries stop until a forced registerPush resets
        // the count to 0.
        final long delay = PUSH_REG_DELAY[this.pushRegisterCount];
        WnsLog.w(TAG, "PUSH REG TIME => " + this.pushRegisterCount + " & DELAY = " + delay);
        this.pushRegisterCount += 1;

        if (delay < 0) {
            WnsLog.w(TAG, "END RegPush Failed, For No retry Time");
        } else {
            // Cancelling the earlier delayed task means a burst of calls issues only the last
            // scheduled registration.
            if (null != lastPushRegRunable) {
                bizInvoker.getHandler().removeCallbacks(lastPushRegRunable);
            }
            lastPushRegRunable = new Runnable() {
                @Override
                public void run() {
                    ensureB2Login();

                    // The state becomes Doing only when the request is issued, not when it is
                    // scheduled. onPushRegisterResult moves it on from there.
                    pushRegState = PushRegState.Doing;
                    lastRegPushScene = scene;
                    SessionManager.Instance().registerPush(
                            getAccountUin(),
                            isPushEnabled(),
                            getPushFlag(),
                            scene,
                            xiaomiId,
                            huaweiId);
                }
            };
            bizInvoker.getHandler().postDelayed(lastPushRegRunable, delay);
        }
    }

    /**
     * 重注册Push，使用上次的scene
     *
     * @param force
     */
    private void registerPush(boolean force) {
        // Reuses the last scene. Because force is false, a Success state is left alone.
        this.registerPush(force, lastRegPushScene);
    }

    /**
     * Returns true only if a heartbeat was handed to HeartbeatManager: the servant is not
     * asserted, not a guest, and push registration is Success.
     */
    public boolean heartbeat(byte source) {
        boolean re = false;
        if (!_ASSERT) {
            // 如果是Guest模式，长连不了
            if (this.isGuest()) {
                WnsLog.v(TAG, "Guest Mode has No Heartbeat");
            } else {
                // 业务线程负责更新生命时间
                bizInvoker.getHandler().obtainMessage(MSG_LIFETIME_UPDATE).sendToTarget();

                if (this.pushRegState == PushRegState.Success) {
                    HeartbeatManager.getInstance().sendHeartbeat(source,
                            bizInvoker.getHandler(),
                            this);
                    re = true;
                } else {
                    WnsLog.e(TAG, "No Push Registered, No HeartBeat");
                }
            }
        }
        return re;
    }

    /**
     * 注销账户，停止业务线程
     *
     * @param tellServer 是否通知服务器
     */
    public void logout(boolean tellServer) {
        // The biz thread is stopped first, so no queued work for this account runs during or after
        // the log-off.
        bizInvoker.stop();

        // A missing business type throws rather than skipping the log-off. IM and SIMPLE make the
        // same call.
        Const.BusinessType buss = WnsGlobal.getClient().getBusiness();
        WnsLog.i(TAG, "Logout of " + getAccountUin() + ", tellServer = " + tellServer
                + ", businessType=" + buss);
        if (null == buss) {
            throw new RuntimeException("must set businessType");
        }
        switch (buss) {
            case IM:
                SessionManager.Instance().simpleLogOff(getAccountUin(), tellServer, true);
                break;
            case SIMPLE:
                SessionManager.Instance().simpleLogOff(getAccountUin(), tellServer, true);
                break;
            default:
                WnsLog.e(TAG, "unknown business type");
                break;
        }
    }

    public void offline() {
        SessionManager.Instance()
                .notifyServerOffline(
                        getAccountUin(),
                        false);
        WnsLog.i(TAG, "Let " + getAccountUin() + " => Offline");
    }

    /**
     * Blocking, so callers run it on the biz thread. Accounts whose UIN is below 10000, including
     * the initial 0, skip every check.
     */
    public void ensureB2Login() {
        // UIN 小于10000时不做登录检查
        if (!_ASSERT && !(this.getAccountUin() < 10000)) {
            /**
             * 1、确保Session是Open的
             */
            if (!SessionManager.Instance().isOpened()) {
                WnsLog.i(TAG, "BEGIN OpenSession For It's not opened");
                SessionManager.Instance().open(getAccountUin());
            }

            /**
             * 2、确保B2Login是OK的
             */
            boolean b2Available = TicketDB.checkB2Ticket(this.getNameAccount(), this.getAccountUin());
            // 如果B2 Ticket不存在 / 已经过期了，先Login
            if (!b2Available) {
                WnsLog.w(TAG, "FOUND B2 Ticket of <" + this.accountUin + "> Expired / NotExsit");
                WnsLog.w(TAG, "BEGIN B2Login for <" + this.accountUin + "> ...");
                // Cleared before b2Login, so a result delivered during that call sets it back to
                // true and the wait is skipped.
                this.b2LoginFinished = false;
                SessionManager.Instance().b2Login(getAccountUin());
                if (!this.b2LoginFinished) {
                    synchronized (SERVER_LOGIN_LOCK) {
                        try {
                            // Waits at most 60 seconds and is woken by onB2LoginResult. An
                            // interrupt simply continues as if the wait had been woken.
                            SERVER_LOGIN_LOCK.wait(60000);
                        } catch (InterruptedException e) {
                            /**
                             * 被中断时直接继续
                             */
                        }
                    }
                } else {
                    WnsLog.w(TAG, "B2Login Lock Detected, Callback got before Call");
                }
            }
        }
    }

    /**
     * Posting the write keeps every change to renewalTokenState on the biz thread, where
     * checkTokenExpiredAndUpdate reads and sets it.
     */
    public void updateRenewalTokenState(final RenewalToken state) {
        bizInvoker.getHandler().post(new Runnable() {
            @Override
            public void run() {
                renewalTokenState = state;
            }
        });
    }

    public boolean sendTransferData(
            final long uin, final byte[] data,
            final String cmd,
            final boolean isTlvAllowed,
            final boolean needCompress,
            final int encType,
            int timeOut,
            final RetryInfo RI,
            final byte priority,
            final OnDataSendListener SendDataCallback) {

        // Start time, used to shrink the timeout of the single retry.
        long binginTime = System.currentTimeMillis();
        return SessionManager.Instance().sendData(uin, data, cmd, isTlvAllowed, needCompress, encType, timeOut, RI, priority,
                new OnDataSendListener() {
                    @Override
                    public void onDataSendSuccess(final long uin, int errCode, final Object responseData, boolean hasTransferData) {
                        if (SendDataCallback != null) {
                            SendDataCallback.onDataSendSuccess(uin, errCode, responseData, hasTransferData);
                        }
                    }

                    @Override
                    public void onDataSendFailed(final long uin, int errCode, final String errMsg) {
                        // token 失效时更新 token 后重发一次
                        if (errCode == 606) {
                            // The retry gets whatever is left of the original timeout, with a
                            // floor of 1000 ms. For example, timeOut 30,000 with 29,500 ms spent
                            // leaves 500, which is raised to 1000.
                            long retryTimeout = timeOut - (System.currentTimeMillis() - binginTime);
                            if (retryTimeout <= 1000) {
                                retryTimeout = 1000;
                            }
                            // The forced renewal is only queued on the biz thread. The resend
                            // below does not wait for it.
                            checkTokenExpiredAndUpdate(uin, true);
                            // SendDataCallback is passed directly, so a second 606 reaches the
                            // caller instead of retrying again.
                            SessionManager.Instance().sendData(uin, data, cmd, isTlvAllowed, needCompress, encType, (int) retryTimeout, RI, priority, 192, SendDataCallback);
                        } else {
                            if (SendDataCallback != null) {
                                SendDataCallback.onDataSendFailed(uin, errCode, errMsg);
                            }
                        }
                    }

                    @Override
                    public void onDataSendProgress(long uin, boolean hasNext, byte[] progressData) {
                        if (SendDataCallback != null) {
                            SendDataCallback.onDataSendProgress(uin, hasNext, progressData);
                        }
                    }
                });
    }

    /**
     * Acts only for accounts whose login type is the OAuth type checked below. Every other account
     * returns without work.
     */
    public void checkTokenExpiredAndUpdate(final long accountUin, final boolean force) {
        int loginType = AuthManager.getInstance().getLoginType(String.valueOf(accountUin));
        if (Const.LoginType.OAUTH_WECHAT == loginType) {
            final String openId = AuthManager.getInstance().getNameAccount(accountUin);
            OAuthToken ticket = AuthManager.getInstance().getAccessToken(openId);
            long curTime = System.currentTimeMillis();
            WnsLog.e(TAG, "expireTime = " + ((ticket == null) ? "null" : ticket.expireTime));
            // An unforced call skips renewal while expireTime is at least now + 600,000 ms. A
            // missing token always renews.
            if (!force && ticket != null && EARLY_RENEWAL_TOKEN_INTERVAL + curTime <= ticket.expireTime) {
                return;
            }
            WnsLog.d(TAG, "need to renewal access token . force = " + force);
            bizInvoker.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The check and the set both run on the biz thread, so only one getToken
                    // request is in flight. Further requests are dropped until a reply changes the
                    // state.
                    if (renewalTokenState == RenewalToken.Doing) {
                        WnsLog.d(TAG, "renewal token request is doing, so ignor.");
                    } else {
                        renewalTokenState = RenewalToken.Doing;
                        SessionManager.Instance().getToken(accountUin, new OnDataSendListener() {
                            @Override
                            public void onDataSendFailed(long uin, int errCode, String errMsg) {
                                updateRenewalTokenState(RenewalToken.Failed);
                            }

                            @Override
                            public void onDataSendProgress(long uin, boolean hasNext, byte[] data) {
                            }

                            @Override
                            public void onDataSendSuccess(long uin, int errCode, Object data, boolean hasNext) {
                                // Success is posted before the token is stored.
                                updateRenewalTokenState(RenewalToken.Success);
                                if (data != null) {
                                    WnsCmdGetTokenRsp rsp = (WnsCmdGetTokenRsp) data;
                                    TokenInfo tokenInfo = rsp.tokens.get(0);
                                    // Only the first token entry is read, and it is stored only
                                    // when its type is 0xc1. expire_in is multiplied by 1000, so
                                    // 7200 becomes 7,200,000.
                                    if (tokenInfo != null && tokenInfo.type == 0xc1) {
                                        AuthManager.getInstance().setAccessToken(openId, new OAuthToken(new String(tokenInfo.token), tokenInfo.expire_in * 1000L));
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 检查请求回包中的错误码，各自专业的业务各自处理
     *
     * @param errCode 错误码
     * @param postRun 更新Tickets后要执行的回调
     */
    public boolean checkTicketExpired(final int errCode, final Runnable postRun) {
        // true tells the caller that postRun has been taken over and will run after the ticket
        // update.
        boolean retry = false;
        switch (errCode) {
            case CODE_LOGIN_CHECK:
            case 1903:
            case 1906:
            case 1910:
                WnsLog.e(TAG, "Ticket Expired Check of " + getAccountUin() + " => err = "
                        + errCode);
                // Locking the list makes adding a callback and deciding whether to post the update
                // one step for all callers.
                synchronized (afterUpdateCallbacks) {
                    afterUpdateCallbacks.add(postRun);
                    if (!this.updateTicketFinished) {
                        // At most one MSG_UPDATE_TICKETS is pending, and further expired codes
                        // only add callbacks. It goes to the front of the queue, so the update
                        // runs before other queued work that would hit the same expired ticket.
                        if (!bizInvoker.getHandler().hasMessages(MSG_UPDATE_TICKETS)) {
	                        /*
	                         * 必须首先更新Ticket
	                         */
                            Message message = Message.obtain();
                            message.what = MSG_UPDATE_TICKETS;
                            message.arg1 = errCode;
                            bizInvoker.getHandler().sendMessageAtFrontOfQueue(message);
                        }
                    }
                    // true even when no message was posted, because the callback was still queued.
                    retry = true;
                }
                break;
            case 1915:
                WnsLog.e(TAG, "Error QUA FORBIDDEN, Account Service Stop");
                // Marks the servant unusable, drops all queued biz work, and logs out through the
                // parent. A RemoteException from the logout is ignored.
                synchronized (this) {
                    this._ASSERT = true;
                }
                bizInvoker.getHandler().removeCallbacksAndMessages(null);
                try {
                    this.getParent()
                            .logout(new RemoteData.LogoutArgs(this.getAccountUin(), this.getNameAccount(), false, false),
                                    null);
                } catch (RemoteException e) {
                }
                retry = true;
            default:
                break;
        }
        return retry;
    }

    /**
     * 重新更新Tickets后的回调，默认只尝试一次，失败就彻底从队列中移除
     * 故应对于各自不同的业务实现不同的规则，移除callback等做特殊处理
     */
    protected abstract void updateTicket(int errCode);

    /**
     * 业务逻辑层的心跳回包后续处理
     *
     * @param errCode
     */
    public void onHeartBeatResult(int errCode, final byte scene) {
        // After a ticket update, postRun sends the heartbeat again with the same scene. Every
        // heartbeat reply also triggers the cached-push check.
        if (!this._ASSERT) {
            this.checkTicketExpired(errCode, new Runnable() {
                @Override
                public void run() {
                    heartbeat(scene);
                }
            });

            checkCachedPush();
        }
    }

    /**
     * Session状态的通知回调
     *
     * @param oldState
     * @param newState
     */
    public void onSessionStateChanged(final int oldState, final int newState) {
        // Reacts only to a change into state 3 from any state other than 4. An account already
        // registered forces scene 3; otherwise a forced retry reuses the last scene.
        if (!this._ASSERT && 3 == newState && 4 != oldState) {
            if (this.pushRegState == PushRegState.Success) {
                this.registerPush(true, (short) 3);
            } else {
                this.registerPush(true);
            }
        }
    }

    /**
     * 新的Session，发心跳更新登录状态
     */
    public void onNewSession() {
        WnsLog.i(TAG, "heartbeat to update login state");
        heartbeat((byte) 7);
    }

    /**
     * 状态改为前台，发心跳通知
     */
    public void onEnterForeground() {
        WnsLog.i(TAG, "heartbeat to notify entering foreground");
        heartbeat((byte) 5);
    }

    /**
     * 状态改为后台，发心跳通知
     */
    public void onEnterBackground() {
        WnsLog.i(TAG, "heartbeat to notify entering background");
        heartbeat((byte) 6);
    }

    /**
     * While asserted it returns true without waking any waiter. Otherwise it wakes ensureB2Login
     * waiters first, then returns whether the code counts as an expired ticket, in which case
     * ensureB2Login is queued after the update.
     */
    public boolean onB2LoginResult(final int errCode) {
        boolean retry = true;
        if (!this._ASSERT) {
            WnsLog.i(TAG, "END B2Login of " + getAccountUin() + ", ret = " + errCode);
            this.b2LoginFinished = true;
            synchronized (SERVER_LOGIN_LOCK) {
                SERVER_LOGIN_LOCK.notifyAll();
            }

            retry = this.checkTicketExpired(errCode, new Runnable() {
                @Override
                public void run() {
                    ensureB2Login();
                }
            });
        }
        return retry;
    }

    /**
     * 注册Push的回包
     *
     * @param errCode
     * @param req
     */
    public void onPushRegisterResult(final int errCode, Request req) {
        if (!this._ASSERT) {
            boolean pushArgChange = false;
            //在进程断开情况下多次调用registerPush，可能导致参数与返回时不一致
            synchronized (this) {
                PushRegisterRequest request = (PushRegisterRequest) req;
                // A mismatch in UIN, on/off, flag or either of the two extra push tokens means
                // registerPush was called again while this request was in flight.
                pushArgChange = !(request.getUIN() == getAccountUin()
                        && request.onoff == isPushEnabled() && request.pushFlag == getPushFlag()
                        && xiaomiId.equals(request.xiaomiId) && huaweiId
                        .equals(request.huaweiId));
                // A success is kept, so a late failure reply below cannot downgrade it.
                if (!pushArgChange && this.pushRegState != PushRegState.Success) {
                    // With matching arguments, a non-Success state is reset to NotDone before the
                    // error code is examined below.
                    this.pushRegState = PushRegState.NotDone;
                }
            }

            // Either kind of change discards this reply and registers again at once, forced, with
            // the last scene.
            if (pushArgChange || pushArgChanged) {
                WnsLog.w(TAG, "push args changed ,register again");
                this.pushRegState = PushRegState.NotDone;
                pushArgChanged = false;
                //push参数发生变化，直接在当前回调中执行
                //push register时lastRegPushScene不一定是当前push的scene
                registerPush(true, lastRegPushScene);
            } else {
                if (errCode != 0) {
                    if (this.pushRegState == PushRegState.Success) {
                        WnsLog.w(TAG, "push.register failed back when push state is success");
                        return;
                    }
                    this.pushRegState = PushRegState.Failed;
                    // These two codes leave the state Failed with no retry at all.
                    if (errCode == 1907 || errCode == 3020) {
                        return;
                    }
                    WnsLog.e(TAG, "END RegPush Failed with ret = " + errCode);

                    // Expired-ticket codes queue registerPush(false) after the ticket update. Any
                    // other code retries now, following the PUSH_REG_DELAY schedule.
                    boolean retry = this.checkTicketExpired(errCode, new Runnable() {
                        @Override
                        public void run() {
                            registerPush(false);
                        }
                    });
                    if (!retry) {
                        // Register Push的回包始终不应该影响外部
                        this.registerPush(false);
                    }
                } else {
                    this.pushRegState = PushRegState.Success;
                    WnsLog.w(TAG, "END RegPush Success, So Heartbeat Once");

                    // 传递kiss
                    // 保证业务间不出意外，必须加锁
                    Boolean kissed = FIRST_KISS;
                    synchronized (AbstractBizServant.class) {
                        FIRST_KISS = true;
                    }
                    this.heartbeat(
                            kissed
                                    ? (byte) 2
                                    : (byte) 1);
                }
            }
        }
    }

    /**
     * Push Args改变的处理函数
     *
     * @param onoff_old    之前值
     * @param pushFlag_old 之前值
     * @param onoff_new    之后值
     * @param pushFlag_new 之后值
     */
    private void onPushArgsChanged(boolean onoff_old, int pushFlag_old, boolean onoff_new,
                                   int pushFlag_new) {
        if (!this._ASSERT) {
            WnsLog.w(TAG, "Push Args Changed, From " + onoff_old + "," + pushFlag_old + " → "
                    + onoff_new + "," + pushFlag_new);
            // Forced, so the new arguments are registered even when the state is already Success.
            this.registerPush(true, Const.PushRegScene.ARG_CHANGED);
        }
    }

    /**
     * this.guest改变的处理函数
     *
     * @param old 之前值
     * @param now 之后值
     */
    private void onGuestChanged(boolean old, boolean now) {
        if (!this._ASSERT) {
            WnsLog.w(TAG, "GuestMode Changed，From " + old + " → " + now + " ...");
            // Only leaving guest mode registers push. Entering guest mode does nothing.
            if (!now) {
                this.registerPush(true, (short) 2);
            }
        }
    }

    private void checkCachedPush() {
        // For example, calls at t and at t + 10 minutes: the first runs, and the second is skipped
        // until t + 30 minutes.
        if (System.currentTimeMillis() - lastNotifyCachedPushTIme >= NOTIFY_CACHED_PUSH_INTERVAL) {
            lastNotifyCachedPushTIme = System.currentTimeMillis();
            // An empty list from the DB source still runs the cache path of onPushArrivedLogic, so
            // stored pushes get delivered.
            this.onPushArrived(Collections.<STMsg>emptyList(), Const.Push.PUSH_SRC_DB);
        }
    }

    private void reportHasCachedPush(PushData[] datas) {
        long currentTime = System.currentTimeMillis();
        // Counts cached pushes older than 5 minutes (300,000 ms) and reports the count only when
        // it is nonzero.
        long duration = 5 * 60 * 1000;
        int count = 0;
        for (PushData d : datas) {
            if (currentTime - d.getTime() > duration) {
                ++count;
            }
        }
        if (count > 0) {
            AccessCollector.getInstance().report("wns.push.cache", accountUin, 0, count, false);
        }
    }

    private void reportHasExpiredPush(int expiredRows) {
        WnsLog.i(TAG, "has " + expiredRows + "expired push");
        AccessCollector.getInstance().report("wns.push.cache.expire", accountUin, 0, expiredRows, false);
    }

    public boolean onPushArrived(List<STMsg> msgList, byte src) {
        return onPushArrivedLogic(msgList, src);
    }

    public boolean onPushArrivedData(List<Pair<byte[], Long>> pushDatas, byte src) {
        // A null input gives an empty list. Each pair sets only the data and add time, so the flag
        // keeps its default.
        List<STMsg> msgList = new ArrayList<STMsg>(null == pushDatas ? 0 : pushDatas.size());
        if (null != pushDatas) {
            for (Pair<byte[], Long> pushData : pushDatas) {
                STMsg msg = new STMsg();
                msg.setData(pushData.first);
                msg.setAddTime(pushData.second);
                msgList.add(msg);
            }
        }
        return onPushArrivedLogic(msgList, src);
    }

    /**
     * Push来了的处理函数
     *
     * @param list 业务Push
     * @param src  push的来源
     */
    public boolean onPushArrivedLogic(List<STMsg> list, byte src) {
        // A null list counts as zero pushes.
        int pushCount = null == list ? 0 : list.size();
        WnsLog.i(TAG, "recv " + pushCount + " pushes from " + src);

        boolean ok = false;
        // The three rejection branches each report failure code 614, 612 or 613 only when pushes
        // actually arrived. The method then returns false.
        if (_ASSERT) {
            WnsLog.i(TAG, "assert true");
            if (pushCount > 0) {
                AccessCollector.getInstance()
                        .reportForce("wns.push.fail", accountUin, 614, 0);
            }
        } else if (!this.isGuest() && !this.isPushEnabled()) {
            WnsLog.i(TAG, "push closed");
            if (pushCount > 0) {
                AccessCollector.getInstance()
                        .reportForce("wns.push.fail", accountUin, 612, 0);
            }
        } else if (this.isGuest()) {
            WnsLog.i(TAG, "guest mode donot send push to main proc");
            if (pushCount > 0) {
                AccessCollector.getInstance()
                        .reportForce("wns.push.fail", accountUin, 613, 0);
            }
        } else {
            List<PushData> resultList = new ArrayList<PushData>();
            boolean sdkCachePush = false;
            // Caching is on only when the IsSdkCachePush setting is 1. The default 0 leaves it
            // off.
            if (ConfigManager.getInstance().getWnsSettingCfg("IsSdkCachePush", 0) == 1) {
                sdkCachePush = true;
            }

            PushData[] savedPushDatas = null;
            if (sdkCachePush) {
                long defaultExpire = 7;
                // The cut-off is now minus SdkCachePushDuration days, 7 by default: 7 * 24 * 3600
                // * 1000 = 604,800,000 ms. Older rows are deleted, and the rows after the cut-off
                // are loaded.
                long expiredTime = System.currentTimeMillis() - ConfigManager.getInstance().getWnsSettingCfg("SdkCachePushDuration", defaultExpire) * 24 * 3600 * 1000;
                int expiredRows = TicketDB.getStorage().delExpiredPush(accountUin, expiredTime);
                if (expiredRows > 0) {
                    WnsLog.i(TAG, "expiredRows=" + expiredRows);
                    reportHasExpiredPush(expiredRows);
                }
                savedPushDatas = TicketDB.getStorage().getPushDataByTime(accountUin, expiredTime);
            } else {
                WnsLog.i(TAG, "sdk cache push closed");
            }

            // Cached pushes go first in the result list, ahead of the newly arrived ones.
            if (null != savedPushDatas && savedPushDatas.length > 0) {
                WnsLog.i(TAG, "adding cached push count=" + savedPushDatas.length);
                reportHasCachedPush(savedPushDatas);
                for (int i = 0; i < savedPushDatas.length; ++i) {
                    resultList.add(savedPushDatas[i]);
                }
            }

            /**
             * 先组包成给界面进程用的
             */
            for (int i = 0; i < pushCount; ++i) {
                PushData temPushData = PushData.create();
                temPushData.setData(list.get(i).getData());
                temPushData.setAddTime(list.get(i).getAddTime());
                temPushData.setFlag(list.get(i).getFlag());
                temPushData.setSrc(src);

                boolean pushNotExist = true;
                // A new non-broadcast push is a duplicate when a cached one has the same add time
                // but a different source, so it is not sent or stored twice. A cached copy from
                // the same source does not count. Broadcast pushes are never deduplicated or
                // stored.
                if (!PushUtil.isBroadcastPush(temPushData) && null != savedPushDatas) {
                    for (PushData savedPush : savedPushDatas) {
                        if (null != savedPush) {
                            if (savedPush.getAddTime() == temPushData.getAddTime() && savedPush.getSrc() != temPushData.getSrc()) {
                                pushNotExist = false;
                                break;
                            }
                        }
                    }
                }
                if (pushNotExist) {
                    resultList.add(temPushData);
                }

                if (sdkCachePush && !PushUtil.isBroadcastPush(temPushData)) {
                    if (pushNotExist) {
                        // Stored with its source, so later arrivals can be deduplicated against it
                        // and it can be resent by cache replays.
                        TicketDB.getStorage().addPushData(accountUin, temPushData, src);
                    } else {
                        WnsLog.i(TAG, "push already exist in db ,addtime=" + temPushData.getAddTime());
                    }
                }
            }
            PushData[] results = resultList.toArray(new PushData[0]);

            /**
             * 1、不为空才send
             */
            if (results.length < 1) {
                WnsLog.i(TAG, "there's no push to main proc");
            } else {
                // 通知界面进程收到了push
                WnsLog.i(TAG, "sending " + results.length + " pushes to main proc");
                WnsNotify.sendPush(results, this.accountUin);

                /**
                 * 2、测试：纯统计
                 */
                if (pushCount > 0) {
                    if (Global.isLogcatEnable()) {
                        Option.putInt(TEST_PUSH_COUNT,
                                Option.getInt(TEST_PUSH_COUNT, 0) + pushCount).commit();
                    }

                    /**
                     * 收到Push后，发个广播给界面层，要求把统计量上报（登陆账户UIN）
                     */
                    WnsLog.i(TAG,
                            "recv new push,sending broadcast "
                                    + Const.Push.BROADCASTER_WNS_RECV_PUSH);
                    Intent push = new Intent(Const.Push.BROADCASTER_WNS_RECV_PUSH);
                    push.putExtra("param_uin", this.accountUin);
                    push.putExtra("param_push_count", pushCount);
                    LocalBroadcastManager.getInstance(Global.getContext()).sendBroadcast(push);
                }

                ok = true;
            }
        }
        return ok;
    }

    @Override
    public String toString() {
        // The saved form is account;guest;pushEnabled;pushFlag;-1. fromSavedInstance reads the
        // first four fields, and instanceFactory uses the last field as the serial number, so -1
        // restores nothing: each servant class saves itself with its own serial instead.
        return this.nameAccount + ";" + this.guest + ";" + this.pushEnabled + ";" + this.pushFlag
                + ";-1";
    }

    /**
     * Needs at least five ';' fields and a non-blank account other than "null".
     * "a;false;true;0;-1" passes. "a;false;true;0;" fails, because String.split drops the trailing
     * empty field and leaves four.
     */
    public static boolean isAvailableProtection(String savedInstance) {
        boolean ret = false;
        if (savedInstance != null) {
            String[] paramArr = savedInstance.split(";");
            if (paramArr != null && paramArr.length >= 5 && paramArr[0].trim().length() >= 1
                    && !"null".equalsIgnoreCase(paramArr[0])) {
                ret = true;
            }
        }
        return ret;
    }

    public static AbstractBizServant instanceFactory(WnsBinder binder, String savedInstance) {
        AbstractBizServant re = null;
        try {
            String[] split = savedInstance.split(";");
            // The serial is the last field, whatever the field count. A non-numeric tail, a null
            // input or any constructor exception is logged and yields null, as does an unknown
            // serial.
            int serialNum = Integer.valueOf(split[split.length - 1].trim());
            switch (serialNum) {
                case 0:
                case 4: {
                    // The whole split array is passed, including the serial field.
                    re = new WnsBizServant(binder, split);
                    break;
                }
                case 1:
                case 3:
                case 7:
                case 8: {
                    re = new OAuthBizServant(binder, split);
                    break;
                }
                case 2:
                    re = new AnonymousBizServant(binder, split);
                    break;
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            WnsLog.e("AbstractBizServant", "BizServant Recovery Failed", e);
        }
        return re;
    }

    public static AbstractBizServant instanceFactory(WnsBinder binder, String nameAccount,
                                                     boolean isGuest, int serialNum) {
        AbstractBizServant re = null;
        try {
            switch (serialNum) {
                case 0:
                case 4: {
                    re = new WnsBizServant(binder, nameAccount, isGuest);
                    break;
                }
                case 1:
                case 3:
                case 7:
                case 8: {
                    re = new OAuthBizServant(binder, nameAccount, isGuest);
                    break;
                }
                case 2:
                    // This overload always creates the anonymous servant with push disabled and
                    // ignores nameAccount and isGuest.
                    re = new AnonymousBizServant(binder, false);
                    break;
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            WnsLog.e("AbstractBizServant", "BizServant Recovery Failed", e);
        }
        return re;
    }

    public static AbstractBizServant instanceFactory(WnsBinder binder, String nameAccount,
                                                     boolean isGuest, boolean pushEnabled, int pushFlag,
                                                     int serialNum) {
        AbstractBizServant re = null;
        try {
            switch (serialNum) {
                case 0:
                case 4: {
                    re = new WnsBizServant(binder, nameAccount, isGuest, pushEnabled, pushFlag);
                    break;
                }
                case 1:
                case 3:
                case 7:
                case 8: {
                    re = new OAuthBizServant(binder, nameAccount, isGuest, pushEnabled, pushFlag);
                    break;
                }
                case 2:
                    // The anonymous servant receives only pushEnabled. Name, guest and flag are
                    // dropped.
                    re = new AnonymousBizServant(binder, pushEnabled);
                    break;
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            WnsLog.e("AbstractBizServant", "BizServant Recovery Failed", e);
        }
        return re;
    }

    public void fromSavedInstance(String[] split) {
        try {
            // Fields: 0 account, 1 guest, 2 pushEnabled, 3 pushFlag, with the serial last. The
            // first extra push token is read only when there are more than 5 fields and the second
            // only when there are more than 6. For example, "a;false;true;0;x;h;4" sets both, and
            // a five-field string sets neither.
            String nameAccount = split[0];
            // Boolean.valueOf gives false for anything but "true" in any case. A bad number makes
            // Integer.valueOf throw, and the catch leaves the settings at their defaults.
            boolean isGuest = Boolean.valueOf(split[1]);
            boolean pushEnabled = Boolean.valueOf(split[2]);
            int pushFlag = Integer.valueOf(split[3]);
            if (split.length > 5) {
                this.xiaomiId = split[4];
            }
            if (split.length > 6) {
                this.huaweiId = split[5];
            }

            // A literal "null" account leaves the settings at their defaults, though the push
            // tokens above may already be set.
            if ("null".equals(nameAccount)) {
                WnsLog.e(TAG, "BizServant Recovery Failed : Account = " + nameAccount);
            } else {
                this.setNameAccount(nameAccount);
                this.setGuest(isGuest);
                this.pushEnabled = pushEnabled;
                this.pushFlag = pushFlag;
            }
        } catch (Exception e) {
            WnsLog.e(TAG, "BizServant Recovery Failed", e);
        }
    }

    public WnsBinder getParent() {
        return this.parent;
    }

    public void setParent(WnsBinder parent) {
        this.parent = parent;
    }

    public String getNameAccount() {
        return this.nameAccount;
    }

    public void setNameAccount(String nameAccount) {
        this.nameAccount = nameAccount;
    }

    public boolean isGuest() {
        return this.guest;
    }

    public void setGuest(boolean g) {
        boolean old = this.isGuest();
        this.guest = g;

        // The change handler fires only on a real change. It queues a registration only when
        // moving from guest to non-guest.
        if (old != g) {
            this.onGuestChanged(old, this.isGuest());
        }
    }

    public boolean isPushEnabled() {
        return this.pushEnabled;
    }

    public int getPushFlag() {
        return this.pushFlag;
    }

    /**
     * 设置Push参数，参数改变时重新注册Push
     *
     * @param enable
     * @param pushFlag
     */
    public void setPushArgs(boolean enable, int pushFlag) {
        // Synchronized on this, like the argument comparison in onPushRegisterResult, so that
        // comparison sees either the old pair or the new pair, never a mix.
        synchronized (this) {
            if (this.isGuest()) {
                WnsLog.w(TAG, "Guest DON'T Support PushArgs Change From Now On :(");
            } else {
                boolean en_old = this.pushEnabled;
                int pf_old = this.pushFlag;

                this.pushEnabled = enable;
                this.pushFlag = pushFlag;

                // Only a real change to either value forces a new registration. Guests keep their
                // values.
                if (en_old != this.pushEnabled || pf_old != this.pushFlag) {
                    this.onPushArgsChanged(en_old, pf_old, this.pushEnabled, this.pushFlag);
                }
            }
        }
    }

    /**
     * 设置小米推送token并重新注册Push
     */
    public void setXiaomiId(String xiaomiId) {
        this.xiaomiId = xiaomiId;
        // Unlike setPushArgs, this always forces a new registration, even when the token is
        // unchanged. It has no guest check of its own; registerPush skips guests.
        this.onPushArgsChanged(this.pushEnabled, this.pushFlag, this.pushEnabled, this.pushFlag);
    }

    /**
     * 设置华为推送token并重新注册Push
     */
    public void setHuaweiId(String huaweiId) {
        this.huaweiId = huaweiId;
        this.onPushArgsChanged(this.pushEnabled, this.pushFlag, this.pushEnabled, this.pushFlag);
    }

    public long getAccountUin() {
        return this.accountUin;
    }

    public void setAccountUin(final long uin) {
        this.accountUin = uin;
        // TAG becomes "Biz." plus the UIN, replacing the default "Biz.X". The crash-report ID is
        // set on a pool thread, so this setter does not block.
        this.TAG = "Biz." + this.getAccountUin();

        WnsThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Global.getHostInterface().setCrashReportUserID(String.valueOf(uin));
            }
        });
    }

    public boolean isRecovered() {
        return this.recovered;
    }

    public void setRecovered(boolean r) {
        this.recovered = r;
    }

    protected boolean allowRegPush() {
        // When a subclass returns false, registerPush logs a success and sends no request.
        return true;
    }

    public boolean isAnonymous() {
        // When true, transfer skips ensureB2Login.
        return false;
    }

    public void removeAllPendingPushReg() {
        // The set is copied, then cleared. Clearing makes any task already running or waiting skip
        // its work, and removeCallbacks drops the ones still queued.
        Set<Runnable> tem = new HashSet<Runnable>(pushRegisterRun);
        pushRegisterRun.clear();
        for (Runnable run : tem) {
            bizInvoker.getHandler().removeCallbacks(run);
        }
    }

    private void addLifeTime() {
        // Adds whole seconds since the last update, using integer division, then moves the
        // baseline to now. For example, 125,700 ms adds 125, and the 700 ms remainder is lost.
        Option.putInt("key_lifetime",
                Option.getInt("key_lifetime", 0)
                        + (int) ((SystemClock.elapsedRealtime() - lastLifetime) / 1000));
        Option.apply();
        lastLifetime = SystemClock.elapsedRealtime();
    }

    private void reportLifetimeIfNeed() {
        // 24 * 3600 = 86,400 seconds of accumulated lifetime.
        if (Option.getInt("key_lifetime", 0) >= 24 * 3600) {
            WnsLog.i(TAG, "lifetime bigger than 24 hours, report now ");
            reportLifetime();
        }
    }

    public void reportWhenStart() {
        bizInvoker.getHandler().obtainMessage(MSG_START_REPORT).sendToTarget();
    }

    private void reportStartSource() {
        int startSrc = WnsBinder.Instance.getStartSource();

        // forceDeliver and flush send this record at once rather than batching it.
        Statistic statics = AccessCollector.getInstance().create();
        statics.setValue(Statistic.CommandId, "wns.start.source");
        statics.setValue(Statistic.ToUIN, this.accountUin);
        statics.setValue(Statistic.TimeCost, 0);
        statics.setValue(Statistic.ResultCode_i, startSrc);
        AccessCollector.getInstance().collect(statics);
        AccessCollector.getInstance().forceDeliver();
        AccessCollector.getInstance().flush();
        WnsLog.i(TAG, "start service " + " scene = " + startSrc);
    }

    private void reportLifetime() {
        int lifetime = Option.getInt("key_lifetime", 0);
        // Reports the start source stored by the previous call, falling back to the current one if
        // none is stored. It then saves the current source for the next report.
        int startSrc = Option.getInt("start_source", WnsBinder.Instance
                .getStartSource());
        Option.putInt("start_source", WnsBinder.Instance.getStartSource());
        Option.apply();

        // Reported only when positive. The key is then removed, so the count restarts from 0. The
        // daemon check picks the command name and the scene.
        if (lifetime > 0) {
            String op = "wns.start.lifetime";
            int scene = Const.ZZReport.SCENE_LIFETIME_DAEMON;
            if (!EmptyService.shouldStartDaemon()) {
                op = "wns.start.lifetime.nodaemon";
                scene = Const.ZZReport.SCENE_LIFETIME_NODAEMON;
            }
            Statistic statics = AccessCollector.getInstance().create();
            statics.setValue(Statistic.CommandId, op);
            statics.setValue(Statistic.ToUIN, this.accountUin);
            statics.setValue(Statistic.TimeCost, lifetime);
            statics.setValue(Statistic.ResultCode_i, startSrc);
            AccessCollector.getInstance().collect(statics);
            AccessCollector.getInstance().forceDeliver();
            AccessCollector.getInstance().flush();
            Option.remove("key_lifetime");
            Option.apply();
            ZZReportProxy.getInstance().reportSimpleScene(scene, "lifetime", lifetime);
        }
        WnsLog.i(TAG, "wns lifetime = " + lifetime + "sec" + ", start src = " + startSrc);
    }

    /**
     * 注册Push时的状态（即：是否正在注册Push）
     */
    private enum PushRegState {
        /**
         * NotDone and Failed lead to a new request, Doing blocks a second request, and Success
         * permits only forced registrations and heartbeats.
         */
        NotDone, Doing, Success, Failed
    }

    private enum RenewalToken {
        /**
         * Doing is set only on the biz thread, before a getToken request. Success or Failed is
         * posted back by the reply, which lets the next renewal start.
         */
        NotDone, Doing, Success, Failed
    }
}
