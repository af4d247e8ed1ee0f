/*
 * Shared constants for the wns code, grouped into nested interfaces by area: debug logging limits
 * and config keys, report command names, login and login-type codes, IPC timeouts and request
 * codes, event codes, push intent keys, startup-source codes and safe-mode bit flags. Interface
 * fields are implicitly public static final. Most values are fixed literals. FileRoot and the two
 * push broadcast actions are built when their interface is first initialized, and the broadcast
 * actions use whatever Global.getPackageName() returns at that moment. BusinessType is the only
 * member with behavior: it crosses a Parcel as its ordinal and is read back through a
 * bounds-checked lookup.
 */
package com.tencent.wns.data;

import android.os.Parcel;

import com.tencent.base.Global;

import java.io.File;

/**
 * 定义wns中使用到的内部常量 <br>
 * 
 */

public final class Const {

    /**
     * Settings for the log files and for debug tracing; the String fields at the end are config
     * keys, not values.
     */
    public interface Debug {

        boolean Enabled = true;

        String REPORT_DEFAULT_SVR = "203.0.113.10";

        String FileExt = ".wns.log";

        String ClientFileExt = ".app.log";

        int DataThreshold = 8192;

        int TimeThreshold = 10000;

        /**
         * Joined with the platform separator and with no leading separator, so on Android it reads
         * Tencent/wns/Logs, a relative path.
         */
        String FileRoot = new StringBuilder()
                                    .append("Tencent").append(File.separator)
                                    .append("wns").append(File.separator)
                                    .append("Logs").toString();

        int DefFileTraceLevel = 63;

        /**
         * 1024 * 256 = 262,144 bytes, i.e. 256 KiB per block.
         */
        int FileBlockSize = 1024 * 256;

        /**
         * 24 blocks of 256 KiB add up to 6 MiB.
         */
        int DefFileBlockCount = 24;

        // ///////////////////////////////////////////////////////////////////////////////
        // 实验版本上报日志配置
        // /////////////////////////////////////////////////////////////////////////////////

        boolean ShowErrorCode = false;

        // /////////////////////////////////////////////////////////////////////////////////
        // 优化实验版本上报日志配置
        // /////////////////////////////////////////////////////////////////////////////////

        // 是否要将日志信息附加到异常中去, default=false
        boolean NeedAttached = false;
        /**
         * Plain compile-time flags; changing one takes a rebuild, since no runtime setting is read
         * here.
         */
        boolean InfiniteTraceFile = false;
        boolean FileTracerEnabled = true;

        // 日志保留时间，默认7天
        long DefFileKeepPeriod = 1000L * 60 * 60 * 24 * 7;

        // Wns日志保留空间大小b
        long MinSpaceRequired = 1024l * 1024 * 8;

        /**
         * Tied to Enabled, so setting Enabled to false also turns this off.
         */
        boolean LogcatTracerEnabled = Enabled;

        String FileTracerName = "Wns.File.Tracer";

        String ClientFileTracerName = "Wns.Client.File.Tracer";

        // Debug任务配置
        String FileBlockCount = "debug.file.blockcount";

        /**
         * Config key strings; the Def-prefixed fields above hold the numeric defaults of the same
         * names.
         */
        String FileKeepPeriod = "debug.file.keepperiod";

        String FileTraceLevel = "debug.file.tracelevel";
    }

    /**
     * Report command names, which all start with wns., followed by access.* config keys and their
     * defaults.
     */
    public interface Access {

        /**
         * A suffix that is appended to a key rather than used as a full key.
         */
        String RefreshKeySuffix = ".refresh";

        String WnsPushCloseCmd = "wns.push.close";

        String WnsPushMobileqqCmd = "wns.push.mobileqq";

        String WnsPushCachedCmd = "wns.push.cache";

        String WnsPushCachedExpiredCmd = "wns.push.cache.expire";

        String WnsPushLogoffCmd = "wns.push.logoff";

        String WnsPushCountCmd = "wns.push.count";

        String Connect = "wns.internal.connect";

        String HandShake = "wns.internal.handshake";

        /**
         * wns3.0 中增加的登录命令，是用于代理wt.2.0的a2快速登录的
         */
        String B2Login = "wns.internal.login.b2";

        /**
         * wt.2.0的登录统计命令
         */
        String WtLogin = "wns.internal.login.wt";

        /**
         * wt.2.0的a2快速登录统计命令
         */
        String WtLoginFast = "wns.internal.login.wt.fast";

        String OpenSession = "wns.internal.opensession";

        String Heartbeat = "wns.internal.heartbeat";

        // 当前网络环境的质量信息
        String NetMatchInfo = "wns.internal.netmatchinfo";

        // 统计域名解析的时间和结果
        String DnsResolve = "wns.internal.dnsresolve";

        // wns后台推送失败
        String PushFail = "wns.push.fail";

        // 收到业务Push的统计
        String PushActCount = "wns.push.act.count";

        // 收到业务Push之后关联一个RefreshKey的个数
        String PushActDataCount = "wns.push.act.data.count";

        // 收到非法业务Push统计
        String PushActDataInvalid = "wns.push.act.data.invalid";

        // 处理业务Push广播给BusinessObserver数量的统计
        String PushBroadcaster = "wns.push.broad";

        /**
         * There is no default backup address; the value is null rather than an empty string.
         */
        String DefBackupIP = null;

        String BackupIP = "access.server.backup";

        String SampleRate = "access.samplerate";

        String TimeThreshold = "access.time.interval";

        String DataThreshold = "access.data.count";

        /**
         * Defaults for the access.samplerate and access.data.count keys above.
         */
        int DefSampleRate = 10;

        int DefDataThreshold = 50;

        /**
         * 1000L * 60 * 10 = 600,000, ten minutes when read as milliseconds.
         */
        long DefTimeThreshold = 1000L * 60 * 10;

        String GuestPostfix = ".qq";
    }

    public interface Database {
        /**
         * Version and VERSION_A2_ENCRYPT are separate numbers; 17 is below the current 19.
         */
        int Version = 19;

        // 为a2加密标示存储
        int VERSION_A2_ENCRYPT = 17;
    }

    /**
     * Result codes 0, -1 and 2, plus two reserved uins, each with a matching string form; if a uin
     * changes, its string must change with it.
     */
    public interface Login {

        int Success = 0;

        int InvalidParams = -1;

        int NeedPasswordOrSync = 2;

        long FastLoginUin = 998L;

        String FastLoginAccount = "998";

        long AnonymousUin = 999;

        String AnonymousAccount = "999";
    }

    /**
     * Codes 0 to 8 plus NONE = -1. TINY_QQ and Temp_A2 come after NONE in the source, so source
     * order is not numeric order; any new code must not reuse a value.
     */
    public interface LoginType {
        int WNS = 0;

        int OAUTH_WECHAT = 1;

        int ANONYMOUS = 2;

        int OAUTH_QQ = 3;

        int AUTH_QQ_DIRECT = 4;

        int NONE_ACCOUNT = 5;

        int WNS_GUEST = 6;

        int NONE = -1;

        int TINY_QQ = 7;

        int Temp_A2 = 8;

    }

    public interface OAuth {
        int REG_GID_CREATE = 0;

        int REG_GID_CHANGE = 1;
    }

    public interface Build {
        String Version = "3.5.0";
        /**
         * Held as a byte rather than an int.
         */
        byte Platform = 2;
    }

    public interface Extra {

        /**
         * 1000L * 60 * 60 * 12 below is 43,200,000, twelve hours in milliseconds, and the
         * background span works out to 900,000, fifteen minutes.
         */
        boolean DefSuicideEnabled = true;

        long DefSuicideTimespan = 1000L * 60 * 60 * 12;

        long DefBackgroundTimespan = 1000L * 60 * 15;

        String SuicideEnabled = "suicide.enabled";

        String SuicideTimespan = "suicide.time.startup";

        String BackgroundMode = "idle.timespan";

        String GuestPostfix = "guest.postfix";

        String WtLoginTestIP = "wtlogin.debug.ip";

        String WnsDebugIP = "wns.debug.ip";

        String SetExtraDeviceinfos = "extra.deviceinfos";

        String WnsFreeFlowDomain = "wns.free.flow.domain";

        String WnsFreeFlowIp = "wns.free.flow.ip";

        String CLEAR_LOGIN_DATA = "wtlogin.clear.login";

        String report_log_title = "report_log_title";

        String report_log_content = "report_log_content";
    }

    // 当前网络类型信息
    public interface ServiceNetInfo {
        /**
         * Key under which a NetType value is stored.
         */
        String netType = "net.type";

        interface NetType {
            // 预网
            int NETTYPE_DEBUG = 2;

            // 正网
            int NETTYPE_RELEASE = 1;

            // 未知
            int NETTYPE_UNKOWN = 0;

            // freeFlow
            int NETTYPE_FREEFLOW = 3;
        }
    }

    public interface ServiceInfo {
        // 当前wns 的网络信息
        String WnsNetInfo = "wns.net.info";
    }

    /**
     * Three connection states, numbered 0 to 2 in the order a connection moves through them.
     */
    public interface ServerState {
        int NotConnected = 0;

        int Connecting = 1;

        int Connected = 2;
    }

    public interface Service {
        /**
         * 180,000 ms is three minutes; the power-save interval is 20 * 60 * 1000 = 1,200,000 ms,
         * twenty minutes; the deviation is 30,000 ms, thirty seconds.
         */
        long DefHeartBeatInterval = 180000L;

        long DefPowerSaveHeartBeatInterval = 20 * 60 * 1000L;

        long HEARTBEAT_INTERVAL_DEVIATION = 30000L;

        int DefPingTime = 3;

        String ActionName = "wns.heartbeat";
    }

    public interface ZZReport {
        int SCENE_LIFETIME_DAEMON = 4;
        int SCENE_LIFETIME_NODAEMON = 5;
    }

    public interface Startup {
        /**
         * Keys for stored startup data, then the report commands that send it.
         */
        String KEY_LIFETIME = "key_lifetime";
        String KEY_START_SOURCE = "start_source";

        // 上报的命令
        String REPORT_LIFETIME_CMD = "wns.start.lifetime";
        String REPORT_LIFETIME_NO_DAEMON_CMD = "wns.start.lifetime.nodaemon";
        String REPORT_START_SOURCE_CMD = "wns.start.source";
        String REPORT_ALL_START_SOURCE_CMD = "wns.start.source.all";

        // empty service
        String EMPTY_SERVICE_NAME = "com.tencent.wns.export.EmptyService";

        /**
         * Codes for what started the process: 0 to 10, then 12 for a newly started daemon, with
         * negative values for unknown sources.
         */
        int MAIN_PROC = 0;
        int EMPTY_SERVICE = 1;
        int EMPTY_SERVICE_FROM_QQ_PUSH = 2;
        int DAEMON_SERVICE = 3;
        int BROADCAST_BOOT = 4;
        int BROADCAST_NET = 5;
        int BROADCAST_INSTALL = 6;
        int BROADCAST_UNINSTALL = 7;
        int BROADCAST_UPDATE_INSTALL = 8;
        int BROADCAST_WIFI = 9;
        int BROADCAST_UNLOCK = 10;
        // daemon新启动
        int NEW_DAEMON = 12;

        int UNKNOWN = -1;
        int UNKNOWN_BROADCAST = -2;
    }

    /**
     * Event codes passed to listeners; Extra and Extra2 are the keys for the values that go with
     * an event.
     */
    public interface Event {
        int CONFIG_UPDATED = 1;

        int TICKET_UPDATED = 2;

        int SUICIDE_TIME = 4;

        int AUTH_FAIL = 5;

        int SERVER_STATE_UPDATED = 6;

        int SERVER_LOGIN_FAIL = 7;

        int WNS_HEARTBEAT = 8;

        int WNS_INTERNAL_ERROR = 9;

        int SERVICE_CONNECTED = 10;

        int EXP_VERSION_LIMIT = 11;

        int RUNTIME_CHANGED = 12;

        int SAFE_MODE_B2_SUCC = 13;

        int ON_MASTER_SESSION_UPDATE = 14;

        String Extra = "event.extra";

        String Extra2 = "event.extra2";
    }

    public interface Protection {
        String Client = "protect.client";

        String Account = "protect.biz";
    }

    /**
     * Intent extra keys for push delivery. PushData adds the item index to the end of the per-item
     * keys, so item 0's payload is stored under push.data0. The two broadcast action strings at
     * the end begin with the app's package name, so each app gets its own actions.
     */
    public interface Push {

        String SrcField = "push.src";

        String CountField = "push.count";

        String TypeField = "push.type";

        String DataField = "push.data";

        /**
         * A format pattern: filling %s with x gives wns.push.to.x.
         */
        String ActionFormat = "wns.push.to.%s";

        String TimeField = "push.time";

        String AddTimeField = "push.addTime";

        String ExpiredField = "push.expired";

        String FlagField = "push.flag";

        String PARAM_UIN = "uin";

        int TYPE_NONE = 0;

        int TYPE_BIZ_PUSH = 1;

        int TYPE_REBORN = 2;

        int TYPE_TIMER = 3;

        /**
         * Source codes are bytes. PushData.fromIntent falls back to PUSH_SRC_SVR when the extra is
         * missing.
         */
        byte PUSH_SRC_SVR = 0;

        byte PUSH_SRC_DB = 1;

        byte PUSH_SRC_QQ = 2;

        byte PUSH_SRC_UNKNOWN = -1;

        // wns业务push消息通知广播
        String BROADCASTER_WNS_RECV_PUSH = Global.getPackageName() + ".wns.push.recv";

        // wns业务push消息处理广播
        String BROADCASTER_WNS_RECV_PUSH_ACT = Global.getPackageName() + ".wns.push.act";
    }

    /**
     * 服务端下推监听中，应用注册时的scene值
     */
    public interface PushRegScene {
        /**
         * Held as shorts, numbered 0 to 3.
         */
        short UNKNOWN = 0;

        short AFTER_AUTH = 1;

        short ARG_CHANGED = 2;

        short AUTO_LOGIN = 3;
    }

    public interface IPC {

        /**
         * 1000L * 60 * 2 + 1000L * 30 = 150,000 ms, two and a half minutes; the timeouts below are
         * 15, 20 and 90 seconds.
         */
        long DefAsyncTimeout = 1000L * 60 * 2 + 1000L * 30;

        long LogoutAsyncTimeout = 1000L * 15;

        long LogoutAsyncTellServerTimeout = 1000L * 20;

        long TransferAsyncTimeoutEx = 1000L * 90;

        String ServiceName = "com.tencent.wns.service.WnsMain";

        int MaxRestartTimes = 3;

        /**
         * Request codes 1 to 10, each naming one kind of IPC call.
         */
        int Auth = 1;

        int Register = 2;

        int StatePass = 3;

        int Login = 4;

        int Transfer = 5;

        int Logout = 6;

        int RegGid = 7;

        int ReportLog = 8;

        int TransferAnony = 9;

        int UploadFile = 10;

        /**
         * Keys for the values that go with an IPC call.
         */
        String ClientInfo = "ipc.client.info";

        String ClientNotifier = "ipc.client.notifier";

        String ServerInfo = "ipc.server.info";

        String ClientProcName = "ipc.client.proc_name";
    }

    public interface WtLogin {
        /**
         * 15,000 ms. The codes below fall into ranges: actions in the 100s, registration steps in
         * the 200s and state-pass steps in the 300s.
         */
        int DefTimeout = 15000;

        int ACTION_A2 = 102;

        int ACTION_SYNC_FROM_MSF = 103;

        int ACTION_LOCAL = 104;

        int ACTION_VERIFY_CODE = 105;

        int ACTION_REFRESH_VERIFY_CODE = 106;

        int ACTION_OPEN_PLATFORM = 107;

        int ACTION_WT_FASTLOGIN_ANONY = 110;

        int ACTION_WT_FASTLOGIN = 112;

        int REG_QUERY_ACCOUNT = 200;

        int REG_SUBMIT_MOBILE = 210;

        int REG_CHECK_DOWN_MSG = 211;

        int REG_CHECK_UP_MSG = 212;

        int REG_CHECK_URL = 213;
        // 检测用户是否已经上传头像
        int REG_CHECK_PIC = 214;
        // 查询上行短信的状态
        int REG_QUERY_UPMSG_STATUS = 230;
        // 重发短信验证码
        int REG_RESEND_DOWN_MSG = 220;
        // 提交校验码
        int REG_SUBMIT_CHECKMSG = 240;
        // 提交密码
        int REG_SUBMIT_PASSWORD = 250;

        // 注册类型：QQ号，手机号，邮箱
        int REG_TYPE_QQ = 0;

        /**
         * The registration types skip 2: QQ is 0, mobile is 1 and email is 3.
         */
        int REG_TYPE_MOBILE = 1;

        int REG_TYPE_EMAIL = 3;

        int STATEPASS_VERIFY = 300;

        int STATEPASS_CLOSE = 301;

        /**
         * Long app ids, where 0 means none.
         */
        long APPID_NONE = 0;

        long APPID_WNS = 549000910;

        long APPID_OPEN_PLATFORM = 715019303;

        long APPID_MSF = 16;

        long APPID_FASTLOGIN_DEFAULT_SUB = 1;

        long VKeyExpiredTimespan = 0;
    }

    /**
     * Log tag strings.
     */
    public interface Tag {
        String Main = "WnsMain";

        String Service = "WnsBinder";

        String Account = "Biz.";

        String Client = "WnsClient";

        String Access = "Reporter";

        String Database = "Ticket/Account";

        String WtLogin = "WtLogin";

        String Alarm = "WnsAlarm";
    }

    /**
     * Each constant stores a string equal to its own name, and toString returns that string.
     */
    public enum BusinessType {

        SIMPLE("SIMPLE"), IM("IM");

        private String type;

        BusinessType(String type) {
            this.type = type;
        }

        public String getType() {
            return this.type;
        }

        @Override
        public String toString() {
            return getType();
        }

        /**
         * Only the ordinal is written, so reordering or inserting constants changes which value a
         * written int reads back as.
         */
        public void writeToParcel(Parcel dest) {
            dest.writeInt(ordinal());
        }

        public static BusinessType fromParcel(Parcel in) {
            return fromOrdinal(in.readInt());
        }

        /**
         * Returns null for any value outside the range instead of throwing; with two constants, 2
         * or -1 both give null.
         */
        public static BusinessType fromOrdinal(int ordinal) {
            BusinessType[] values = values();
            return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
        }
    }

    /**
     * Uses the same numbers as Android's API levels; L and LOLLIPOP both stand for 21.
     */
    public interface AndroidVersionCode {
        int BASE = 1;
        int BASE_1_1 = 2;
        int CUPCAKE = 3;
        int DONUT = 4;
        int ECLAIR = 5;
        int ECLAIR_0_1 = 6;
        int ECLAIR_MR1 = 7;
        int FROYO = 8;
        int GINGERBREAD = 9;
        int GINGERBREAD_MR1 = 10;
        int HONEYCOMB = 11;
        int HONEYCOMB_MR1 = 12;
        int HONEYCOMB_MR2 = 13;
        int ICE_CREAM_SANDWICH = 14;
        int ICE_CREAM_SANDWICH_MR1 = 15;
        int JELLY_BEAN = 16;
        int JELLY_BEAN_MR1 = 17;
        int JELLY_BEAN_MR2 = 18;
        int KITKAT = 19; // CHECKSTYLE IGNORE
        int KITKAT_WATCH = 20;

        int L = 21;
        int LOLLIPOP = 21;
        int LOLLIPOP_MR1 = 22;
        int M = 23; // CHECKSTYLE IGNORE
    }

    // 安全模式的相关标志位
    public interface SafeMode {
        // 走最基础的路，连接，发送心跳，登录，再重发消息和数据上报功能
        int ENTER_SAFE_MODE = 1 << 0;
        // 删除业务票据功能（暂时无法获知需要那些个业务）
        int DELETE_TICKET = 1 << 1;
        // 需要关闭朋友圈业务
        int FORBID_FEEDS = 1 << 2;
        // 需要关闭朋友圈删除功能
        int DELETE_FEEDS = 1 << 4;
        // 需要关闭图片业务
        int FORBID_PIC = 1 << 3;
        // 需要关闭小视频业务
        int FORBID_MINI_VIDEO = 1 << 5;
        // 需要关闭水印相机
        int FORBID_WATERMARK_CAMERA = 1 << 6;
        // 重新打开水印相机
        int ENABLE_WATERMARK_CAMERA = 1 << 19;
        // 需要清理朋友圈封面图缓存
        int CLEAR_COVER_CACHE = 1 << 7;
        // 需要禁止Push引导条
        int CLEAR_PUSH_BANNER = 1 << 8;
        // 需要关闭开扉广告
        int FORBID_AD_SPLASH = 1 << 9;
        // 需要清理开屏广告
        int CLEAR_AD_SPLASH = 1 << 10;
        // 重新打开朋友圈
        int ENABLE_FEEDS = 1 << 16;
        // 重新打开图片业务
        int ENABLE_PIC = 1 << 17;
        // 重新打开小视频
        int ENABLE_MINI_VIDEO = 1 << 18;
        // 重新打开开屏广告
        int ENABLE_AD_SPLASH = 1 << 20;
    }

    /**
     * Tells whether an app id comes from wns (0) or from wt (1).
     */
    public interface AppidSource {

        /**
         * 来自wns，由我们管理
         */
        int FROM_WNS = 0;

        /**
         * 来自wt，不由我们来管理
         */
        int FROM_WTLOGIN = 1;
    }
}
