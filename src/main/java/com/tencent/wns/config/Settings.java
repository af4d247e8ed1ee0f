/*
 * Keeps the network layer's tunable settings in two maps, one of numbers and one of objects. The
 * constructor seeds defaults, onConfigUpdate overwrites them from grouped server config, and
 * getLong/getObject read them back with a caller-supplied fallback. Incoming values arrive as
 * strings and are converted to stored units, mostly milliseconds. A few updates are also pushed
 * straight into WnsTracer, AccessCollector and WnsLog. Both maps are ConcurrentHashMaps, so
 * readers may run during an update, but an update is applied key by key and is never atomic.
 */
package com.tencent.wns.config;

import android.text.TextUtils;

import com.tencent.base.debug.TraceLevel;
import com.tencent.base.util.CaseInsensitiveConcurrentHashMap;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.debug.WnsTracer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// wns配置项
public class Settings  {
    /**
     * Used as the log tag for the two error messages that onConfigUpdate writes when an update
     * fails.
     */
    private static String TAG = "Settings";
    
    /**
     * Each constant is both the key in the settings maps and the key looked up in the incoming
     * config body. The text must match the server's config exactly, or the value is silently
     * ignored and the default stays.
     */
    public static final String WTLOGIN_TIMEOUT = "WtloginTimeout";
    public static final String CONNECT_TIMEOUT = "ConnectTimeout";
    public static final String RECV_TIMEOUT = "RecvTimeout";
    public static final String SEND_TIMEOUT = "SendTimeout";
    public static final String REQUEST_TIMEOUT = "RequestTimeout";
    public static final String CONNECTION_COUNT = "ConnectionCount";
    public static final String HEARTBEAT_TIME = "HeartbeatTime";
    public static final String HEARTBEAT_TIME_IDLE = "HeartbeatTimeIdle";
    public static final String MAX_PACKET_SIZE = "MaxPacketSize";
    public static final String START_DAEMON = "StartDaemon2";
    public static final String WAKE_LOCK_LIFE_ORECV = "WakeLockOnRecvLife";
    public static final String WAKE_LOCK_LIFE_HANDLE_PUSH = "WakeLockHandlePushLife";
    public static final String PUSH_ACT_HB_INTERVAL = "PushActiveHeartbeatInterval";
    public static final String PUSH_ACT_SHOW = "PushActiveShow";
    public static final String PUSH_ACT_CHECK_TIMES = "PushActiveCheckTimes";
    public static final String PUSH_ACT_CHECK_DELAY = "PushActiveCheckDelay";
    public static final String PUSH_ACT_USE_NET_DETECT = "PushActiveUseDetect";
    public static final String IS_SDK_CACHE_PUSH = "IsSdkCachePush";
    public static final String SDK_CACHE_PUSH_DURATION = "SdkCachePushDuration";
    public static final String WIFI_AUTH_DETECT_SWITCH = "WifiAuthDetectSwitch"; 
    
    public static final String THIRD_PARTY_SPEED_TEST_EXPIRE = "ThirdPartySpeedTestExpire";
    public static final String THIRD_PARTY_SPEED_TEST_INTERVAL = "ThirdPartySpeedTestInterval";
    public static final String THIRD_PARTY_SPEED_TEST_URL_NUM = "ThirdPartySpeedTestUrlNum";
    public static final String THIRD_PARTY_SPEED_TEST_URL_PREFIX = "ThirdPartySpeedTestUrlUrl";
    
    public static final String LOG_CACHE_TIME = "LogCacheTime";
    public static final String MAX_LOG_FILE_SIZE = "MaxLogFileSize";
    public static final String ACC_REPORT_INTERVAL = "AccReportInterval";
    public static final String ACC_REPORT_SAMPLES = "AccReportSamples";
    public static final String ACC_REPORT_COUNT = "AccReportCount";
    public static final String HANDSHAKE_TIMEOUT = "HandshakeTimeout";
    public static final String HEARTBEAT_TIMEOUT = "HeartbeatTimeout";
    public static final String DNS_TIMEOUT = "DNSTimeout";
    public static final String ACC_PORT = "accPort";
    public static final String FREE_ACC_PORT = "freeAccPort";
    public static final String SOCKET_MAX_SEG = "SocketMaxSeg";
    public static final String WNS_DIAGNOSIS_SAMPLES = "WnsDiagnosisSamples";
    public static final String UPLOADER_DIAGNOSIS_SAMPLES = "UploaderDiagnosisSamples";
    public static final String CDN_PORT = "CdnPort";
    public static final String TIMEOUT_RETRY_THRESHOLD = "TimeoutRetryThreshold";
    public static final String HTTP_PARALLEL_CONN_COUNT = "HttpParallelConnCount";
    public static final String TCP_PARALLEL_CONN_COUNT = "TcpParallelConnCount";
    public static final String ENABLE_LOG = "EnableLog";
    public static final String LOG_LEVEL = "LogLevel";
    public static final String SPEED_TEST_SUCCESS_INTERVAL = "TraceSucReportInterval";
    public static final String SPEED_TEST_FAIL_INTERVAL = "TraceFailReportInterval";
    public static final String SPEED_TEST_REQUEST_TIMEOUT = "TestSpeedReqTimeOut";
    public static final String SPEED_TEST_CONNECT_TIMEOUT = "TestSpeedConnTime";

    public static final String FREE_OPTIMUM_SERVER_LIST = "OptimumFreeIP";
    public static final String FREE_BACKUP_SERVER_LIST = "BackupFreeServer";
    
    public static final String UPDATE_OPTIMUM_IP_INTERVAL = "UpdateOptimumIpInterval";
    public static final String NO_TCP_RETRY_INTERVAL = "NoneTcpRetryInterval";    
    
    /**
     * Names of the top-level groups in the map passed to onConfigUpdate. Each group is a map of
     * setting key to string value. These literals must match the incoming group names as written.
     */
    public static final String WNS_SETTINGS = "WNSSettting";
    public static final String TRACE_LOG = "TraceLog";
    public static final String WNS_SERVER_LIST = "WNSServerList";
    public static final String REPORT_SETTING = "ReportSetting";
    
    public static final String ENABLE_SESSION_ID = "EnableSessionId";
    public static final String IP_NO_PMTU_DISC = "ip_no_pmtu_disc";
    public static final String CLEAR_EXPIRE_OPERATOR = "ClearExpireOperator";
    public static final String EXPIRE_TIME_MSG = "ExpireTimeMsg";
    private static final String DEFAULT_REPORT_LOG_SERVER = "203.0.113.173";
    public static final String LOGIN_STATE = "LoginState";
    public static final String STATE_EXPIRE_TIME_QQ = "StateExpireTimeQQ";
    public static final String STATE_EXPIRE_TIME_WECHAT = "StateExpireTimeWechat";
    public static final String ACC_ERROR_REPORT_SAMPLES = "AccErrorReportSamples";
    /**
     * User-facing text used as the EXPIRE_TIME_MSG value until a LoginState group supplies a
     * replacement; RELOGIN_MSG_DEFAULT plays the same role for RELOGIN_MSG.
     */
    public static final String EXPIRE_TIME_MSG_DEFAULT = "由于您长时间未登录，为保护账号安全请重新登录";
    public static final String RELOGIN_MSG = "ReLoginMsg";
    public static final String RELOGIN_MSG_DEFAULT = "由于您密码已修改或存在盗号风险，为保护账号安全请重新登录";
    public static final String ENABLE_WAKELOCK_DELAY = "EnableWakeLockDelay";
    
    /**
     * Numeric settings. The unit depends on the key: most durations are milliseconds, but
     * LogCacheTime is days, MaxLogFileSize is MB, AccReportInterval is seconds, and counts or
     * switches are raw numbers. Keys with no constructor default are absent until config supplies
     * them, so getLong returns the caller's default for them.
     */
    ConcurrentHashMap<String, Long> settingMap = new CaseInsensitiveConcurrentHashMap<String, Long>();  
    /**
     * String-valued settings: port lists, segment sizes, server lists, messages, the IP score
     * triple and the numbered speed-test URLs.
     */
    ConcurrentHashMap<String, Object> settingObjMap = new CaseInsensitiveConcurrentHashMap<String, Object>();
    
    public static final String IP_SCORE_ENABLE = "IPScoreEnable";
    public static final String REQUEST_NUMBER_THRESHOLD = "IPScoreRequstNumberThreshold";
    public static final String UNQUALIFIED_REQUEST_RATIO = "IPScoreUnqualifiedRequestRatio";
    public static final String ECHO_REQUEST_SIZE = "IPScoreEchoRequestSize";
    public static final String BIND_WAIT_TIME_MIN = "BindWaitTimeMin";
    public static final String BIND_WAIT_TIME_MAX = "BindWaitTimeMax";
    public static final String HEARTBEAT_USE_HANDLER_MANU = "HeartbeatHandlerManu";
    public static final String REPORT_LOG_SERVER = "ReportLogServer";
    public static final String PING_REQUEST_TIMEOUT = "PingRequestTimeout";
    public static final String PING_REQUEST_INTERVAL = "PingRequestInterval";

    /**
     * Only used to seed ACC_PORT in the constructor. Later updates replace the map entry, not this
     * field, so callers must read the current list through getObject(ACC_PORT, ...).
     */
    private String accPort = "80,443,8080,14000";
    private String freeAccPort = "8080,14000";
    /**
     * Pipe-separated list seeded into SOCKET_MAX_SEG. Like the port lists, it is stored as one
     * string and is not parsed here.
     */
    private String socketMaxSeg = "1440|1200|700";

    /**
     * Seeds every default. Durations are built from minute = 60000 ms, hour = 3600000 ms and day =
     * 86400000 ms. For example, HeartbeatTimeIdle = 20 * 60000 = 1200000 ms and HeartbeatTime = 3
     * * 60000 = 180000 ms.
     */
    public Settings() {
        long minute = 60 * 1000;
        long hour = 60 * minute;
        long day = 24 * hour;

        settingMap.put(HEARTBEAT_TIME_IDLE, 20 * minute);
        settingMap.put(HEARTBEAT_TIME, 3 * minute);
        settingMap.put(CONNECTION_COUNT, 2L);
        settingMap.put(RECV_TIMEOUT, 20000L);
        settingMap.put(SEND_TIMEOUT, 20000L);
        settingMap.put(REQUEST_TIMEOUT, 60000L);
        // 1024 * 1024 * 2 = 2097152 bytes. A config update gives this in MB and is scaled back to
        // bytes.
        settingMap.put(MAX_PACKET_SIZE, 1024 * 1024 * 2L);
        settingMap.put(CONNECT_TIMEOUT, 20000L);
        settingMap.put(LOG_CACHE_TIME, 7L); // 单位 天
        settingMap.put(MAX_LOG_FILE_SIZE, 6L);// 单位 M
        // Unlike its neighbours, this is kept in seconds (600 = 10 minutes). onConfigUpdate also
        // stores seconds and converts to milliseconds only when it hands the value to
        // AccessCollector.
        settingMap.put(ACC_REPORT_INTERVAL, 10 * 60L);
        settingMap.put(ACC_REPORT_SAMPLES, 10L);
        settingMap.put(ACC_REPORT_COUNT, 50L);
        settingMap.put(HANDSHAKE_TIMEOUT, 30000L);
        settingMap.put(HEARTBEAT_TIMEOUT, 60000L);
        settingMap.put(DNS_TIMEOUT, 20000L);
        settingMap.put(WNS_DIAGNOSIS_SAMPLES, 100L);
        settingMap.put(UPLOADER_DIAGNOSIS_SAMPLES, 300L);
        settingMap.put(CDN_PORT, 80L);
        settingMap.put(TIMEOUT_RETRY_THRESHOLD, 5L);

        settingMap.put(TCP_PARALLEL_CONN_COUNT, 2L);
        settingMap.put(HTTP_PARALLEL_CONN_COUNT, 2L);

        settingMap.put(ENABLE_LOG, 1L);
        settingMap.put(LOG_LEVEL, 3L);
        settingMap.put(SPEED_TEST_SUCCESS_INTERVAL, day); 
        settingMap.put(SPEED_TEST_FAIL_INTERVAL, hour); 
        settingMap.put(SPEED_TEST_REQUEST_TIMEOUT, 20000L);
        settingMap.put(SPEED_TEST_CONNECT_TIMEOUT, 30000L);
        // 7 * 86400000 = 604800000 ms. A config update gives this key in hours, not seconds.
        settingMap.put(UPDATE_OPTIMUM_IP_INTERVAL, 7 * day);
        settingMap.put(NO_TCP_RETRY_INTERVAL, 6 * hour);
        settingMap.put(ENABLE_SESSION_ID, 1L);
        settingMap.put(IP_NO_PMTU_DISC, 1L);
        // 30 days = 2592000000 ms. A config update gives this key in days.
        settingMap.put(CLEAR_EXPIRE_OPERATOR, day * 30L);
        settingMap.put(ACC_ERROR_REPORT_SAMPLES, 1L);
        settingMap.put(ENABLE_WAKELOCK_DELAY, 0L);
        
        settingMap.put(REQUEST_NUMBER_THRESHOLD, 100L);//default 100
        settingMap.put(UNQUALIFIED_REQUEST_RATIO, 50L);//default 50
        settingMap.put(ECHO_REQUEST_SIZE, 1000L);//default 1000
        settingMap.put(PING_REQUEST_TIMEOUT, 30000L);
        settingMap.put(PING_REQUEST_INTERVAL, 60000L);

        settingObjMap.put(ACC_PORT, accPort);// 通道端口
        settingObjMap.put(FREE_ACC_PORT, freeAccPort);// free通道端口
        settingObjMap.put(SOCKET_MAX_SEG, socketMaxSeg);// 最大分段长度

        settingObjMap.put(REPORT_LOG_SERVER, "203.0.113.173");
        settingObjMap.put(EXPIRE_TIME_MSG, EXPIRE_TIME_MSG_DEFAULT);
        settingObjMap.put(RELOGIN_MSG, RELOGIN_MSG_DEFAULT);
        // Stored as one raw pipe-separated string. Neither the constructor nor onConfigUpdate
        // splits it into parts.
        settingObjMap.put(IP_SCORE_ENABLE, "0|0|5000");
        settingObjMap.put(HEARTBEAT_USE_HANDLER_MANU, "vivo,bbk");
    }

    /**
     * Applies a config snapshot group by group: WNSSettting, TraceLog, WNSServerList,
     * ReportSetting, then LoginState. Within a group, only the keys present are overwritten and
     * every other setting keeps its current value. Groups or keys not listed here are ignored.
     */
    public void onConfigUpdate(Map<String, Map<String, Object>> config) {
    	// A null or empty config changes nothing.
    	if (config == null || config.isEmpty()) return;
    	
    	// One try block covers every group. A bad value stops the rest of the update, including
    	// the later groups. Keys already applied keep their new values, and the rest keep their
    	// old ones.
    	try {
    		String mainKey = WNS_SETTINGS;
        	if (config.containsKey(mainKey)) {
        		Map<String, Object> body = config.get(mainKey);
        		if (body != null && !body.isEmpty()) {
        			// Each body value is cast to String. A value of any other type throws
        			// ClassCastException, which the generic catch at the end logs.
        			String value = (String)body.get(WTLOGIN_TIMEOUT);
        			// A missing key leaves the previous value. This key has no default, so before
        			// config arrives getLong returns the caller's fallback.
        			if (value != null)
        				settingMap.put(WTLOGIN_TIMEOUT, Long.parseLong(value));
        			
        			value = (String)body.get(PUSH_ACT_HB_INTERVAL);
        			if (value != null)
        				settingMap.put(PUSH_ACT_HB_INTERVAL, Long.parseLong(value));
        			
        			value = (String)body.get(PUSH_ACT_SHOW);
        			if (value != null)
        				settingMap.put(PUSH_ACT_SHOW, Long.parseLong(value));
        			
        			value = (String)body.get(PUSH_ACT_CHECK_DELAY);
        			if (value != null)
        				settingMap.put(PUSH_ACT_CHECK_DELAY, Long.parseLong(value));
        			
        			value = (String)body.get(PUSH_ACT_CHECK_TIMES);
        			if (value != null)
        				settingMap.put(PUSH_ACT_CHECK_TIMES, Long.parseLong(value));
        			
        			value = (String)body.get(PUSH_ACT_USE_NET_DETECT);
        			if (value != null)
        				settingMap.put(PUSH_ACT_USE_NET_DETECT, Long.parseLong(value));

        			value = (String)body.get(IS_SDK_CACHE_PUSH);
        			if (value != null)
        				settingMap.put(IS_SDK_CACHE_PUSH, Long.parseLong(value));
        			
        			value = (String)body.get(SDK_CACHE_PUSH_DURATION);
        			if (value != null)
        				settingMap.put(SDK_CACHE_PUSH_DURATION, Long.parseLong(value));
        			

        			value = (String)body.get(WIFI_AUTH_DETECT_SWITCH);
        			if (value != null)
        				settingMap.put(WIFI_AUTH_DETECT_SWITCH, Long.parseLong(value));
          			
        			value = (String)body.get(START_DAEMON);
        			if (value != null)
        				settingMap.put(START_DAEMON, Long.parseLong(value));
                    
        			value = (String)body.get(WAKE_LOCK_LIFE_ORECV);
        			if (value != null)
        				settingMap.put(WAKE_LOCK_LIFE_ORECV, Long.parseLong(value) * 1000);

        			value = (String)body.get(WAKE_LOCK_LIFE_HANDLE_PUSH);
        			if (value != null)
        				settingMap.put(WAKE_LOCK_LIFE_HANDLE_PUSH, Long.parseLong(value) * 1000);
        			
        			value = (String)body.get(REQUEST_TIMEOUT);
        			if (value != null)
        				settingMap.put(REQUEST_TIMEOUT, Long.parseLong(value) * 1000);
        			
        			value = (String)body.get(MAX_PACKET_SIZE);
        			if (value != null)
        				settingMap.put(MAX_PACKET_SIZE, Long.parseLong(value) * 1024 * 1024);

        			value = (String)body.get(HEARTBEAT_TIME);
        			if (value != null)
        				settingMap.put(HEARTBEAT_TIME, Long.parseLong(value) * 1000);
        			
        			value = (String)body.get(HEARTBEAT_TIME_IDLE);
        			if (value != null)
        				settingMap.put(HEARTBEAT_TIME_IDLE, Long.parseLong(value) * 1000); 

        			value = (String)body.get(CONNECT_TIMEOUT);
        			if (value != null)
        				settingMap.put(CONNECT_TIMEOUT, Long.parseLong(value) * 1000);

        			value = (String)body.get(RECV_TIMEOUT);
        			if (value != null)
        				settingMap.put(RECV_TIMEOUT, Long.parseLong(value) * 1000);

        			value = (String)body.get(CONNECTION_COUNT);
        			if (value != null)
        				settingMap.put(CONNECTION_COUNT, Long.parseLong(value)); 

        			value = (String)body.get(SEND_TIMEOUT);
        			if (value != null)
        				settingMap.put(SEND_TIMEOUT, Long.parseLong(value) * 1000);
        			
        			//get echotest settings
        			value = (String)body.get(THIRD_PARTY_SPEED_TEST_EXPIRE);
        			if (value != null)
        				settingMap.put(THIRD_PARTY_SPEED_TEST_EXPIRE, Long.parseLong(value) * 1000);

        			value = (String)body.get(THIRD_PARTY_SPEED_TEST_INTERVAL);
        			if (value != null)
        				settingMap.put(THIRD_PARTY_SPEED_TEST_INTERVAL, Long.parseLong(value) * 1000);
        			
        			value = (String)body.get(THIRD_PARTY_SPEED_TEST_URL_NUM);
        			if (value != null)
        				settingMap.put(THIRD_PARTY_SPEED_TEST_URL_NUM, Long.parseLong(value));
        			
        			// Reads the count back from the map, so it uses the value just parsed, or an
        			// earlier one if this body had none, or 0 if the count was never set. With 0
        			// the loop does nothing.
        			long num = getLong(THIRD_PARTY_SPEED_TEST_URL_NUM, 0L);
        			for (int i = 0; i < num; i++) {
        				// URL keys are the prefix plus the index. With a count of 2, the body is
        				// searched for ThirdPartySpeedTestUrlUrl0 and ThirdPartySpeedTestUrlUrl1.
        				String key = THIRD_PARTY_SPEED_TEST_URL_PREFIX + String.valueOf(i);
        				value = (String)body.get(key);
        				// Null or empty URLs are skipped, so an earlier URL at that index
        				// survives. Entries at indexes at or above a lowered count are not removed
        				// either.
        				if ( TextUtils.isEmpty(value) == false) {
        					settingObjMap.put(key, value);
        				}
        			}

        			value = (String)body.get(LOG_CACHE_TIME);
        			if (value != null) {
        				long log_cache_time = Long.parseLong(value);
        				settingMap.put(LOG_CACHE_TIME, log_cache_time);
        				
                        // The map keeps days, but the tracer gets milliseconds: 7 days becomes 7 *
                        // 86400000 = 604800000.
                        WnsTracer.setMaxKeepPeriod(log_cache_time
                                * 24 * 60 * 60 * 1000);
        			}

        			value = (String)body.get(MAX_LOG_FILE_SIZE);
        			if (value != null) {
        				long size = Long.parseLong(value);
        				settingMap.put(MAX_LOG_FILE_SIZE, size);
        				
                        // The map keeps MB, but the tracer gets bytes: 6 becomes 6291456.
                        WnsTracer.setMaxFolderSize(size * 1024 * 1024);  	
        			}

        			value = (String)body.get(ACC_REPORT_INTERVAL);
        			if (value != null) {
        				long interval = Long.parseLong(value);
        				settingMap.put(ACC_REPORT_INTERVAL, interval);
        				
        		        // The map keeps seconds, but AccessCollector gets milliseconds: 600
        		        // becomes 600000.
        		        AccessCollector.setMaxInterval(interval * 1000);
        			}

        			value = (String)body.get(ACC_REPORT_SAMPLES);
        			if (value != null) {
        				long samples = Long.parseLong(value);
        				settingMap.put(ACC_REPORT_SAMPLES, samples);
        				
        				// The long is narrowed to int for AccessCollector, while the map keeps the
        				// full long.
        				AccessCollector.setSampleRate((int)samples);
        			}

        			value = (String)body.get(ACC_REPORT_COUNT);
        			if (value != null) {
        				long count = Long.parseLong(value);
        				settingMap.put(ACC_REPORT_COUNT, Long.parseLong(value));
        				
        				AccessCollector.setMaxCount((int)count);
        			}

        			value = (String)body.get(ACC_ERROR_REPORT_SAMPLES);
        			if (value != null) {
        				long samples = Long.parseLong(value);
        				settingMap.put(ACC_ERROR_REPORT_SAMPLES, samples);
        			}
        			
        			value = (String)body.get(HANDSHAKE_TIMEOUT);
        			if (value != null)
        				settingMap.put(HANDSHAKE_TIMEOUT, Long.parseLong(value) * 1000);

        			value = (String)body.get(HEARTBEAT_TIMEOUT);
        			if (value != null)
        				settingMap.put(HEARTBEAT_TIMEOUT, Long.parseLong(value) * 1000);

        			value = (String)body.get(DNS_TIMEOUT);
        			if (value != null)
        				settingMap.put(DNS_TIMEOUT, Long.parseLong(value) * 1000);

        			value = (String)body.get(PING_REQUEST_TIMEOUT);
        			if (value != null)
        				settingMap.put(PING_REQUEST_TIMEOUT, Long.parseLong(value) * 1000);
        			value = (String)body.get(PING_REQUEST_INTERVAL);
        			if (value != null)
        				settingMap.put(PING_REQUEST_INTERVAL, Long.parseLong(value) * 1000);
        			
        			// Port lists replace the whole stored string, with no validation of its
        			// contents.
        			value = (String)body.get(ACC_PORT);
        			if (value != null)
        				settingObjMap.put(ACC_PORT, value);

        			value = (String)body.get(FREE_ACC_PORT);
        			if (value != null)
        				settingObjMap.put(FREE_ACC_PORT, value);
        			
        			value = (String)body.get(WNS_DIAGNOSIS_SAMPLES);
        			if (value != null)
        				settingMap.put(WNS_DIAGNOSIS_SAMPLES, Long.parseLong(value));

        			value = (String)body.get(UPLOADER_DIAGNOSIS_SAMPLES);
        			if (value != null)
        				settingMap.put(UPLOADER_DIAGNOSIS_SAMPLES, Long.parseLong(value));

        			value = (String)body.get(CDN_PORT);
        			if (value != null)
        				settingMap.put(CDN_PORT, Long.parseLong(value));

        			value = (String)body.get(TIMEOUT_RETRY_THRESHOLD);
        			if (value != null)
        				settingMap.put(TIMEOUT_RETRY_THRESHOLD, Long.parseLong(value));

                    value = (String)body.get(SPEED_TEST_REQUEST_TIMEOUT);
                    if (value != null)
                        settingMap.put(SPEED_TEST_REQUEST_TIMEOUT, Long.parseLong(value) * 1000);

                    value = (String)body.get(SPEED_TEST_CONNECT_TIMEOUT);
                    if (value != null)
                        settingMap.put(SPEED_TEST_CONNECT_TIMEOUT, Long.parseLong(value) * 1000);

                    value = (String)body.get(UPDATE_OPTIMUM_IP_INTERVAL);
                    if (value != null)
                        settingMap.put(UPDATE_OPTIMUM_IP_INTERVAL, Long.parseLong(value) * 60 * 60 * 1000);

                    value = (String)body.get(NO_TCP_RETRY_INTERVAL);
                    if (value != null)
                        settingMap.put(NO_TCP_RETRY_INTERVAL, Long.parseLong(value) * 60 * 60 * 1000);

                    value = (String)body.get(ENABLE_SESSION_ID);
                    if (value != null)
                        settingMap.put(ENABLE_SESSION_ID, Long.parseLong(value));
                    
                    value = (String)body.get(IP_NO_PMTU_DISC);
                    if (value != null)
                        settingMap.put(IP_NO_PMTU_DISC, Long.parseLong(value));
                    
                    value = (String)body.get(CLEAR_EXPIRE_OPERATOR);
                    if (value != null)
                        settingMap.put(CLEAR_EXPIRE_OPERATOR, Long.parseLong(value) * 24 * 60 * 60 * 1000);

                    value = (String)body.get(SOCKET_MAX_SEG);
                    if (value != null)
                        settingObjMap.put(SOCKET_MAX_SEG, value);
                    
        			value = (String)body.get(ENABLE_WAKELOCK_DELAY);
        			if (value != null)
        				settingMap.put(ENABLE_WAKELOCK_DELAY, Long.parseLong(value));
        			
                    value = (String)body.get(REPORT_LOG_SERVER);
                    if (value != null)
                        settingObjMap.put(REPORT_LOG_SERVER, value);
                    //set ipscore enable
                    value = (String)body.get(IP_SCORE_ENABLE);
                    if (value != null)
                        settingObjMap.put(IP_SCORE_ENABLE, value);
                    value = (String)body.get(REQUEST_NUMBER_THRESHOLD);
                    if (value != null)
                        settingMap.put(REQUEST_NUMBER_THRESHOLD, Long.parseLong(value));
                    value = (String)body.get(UNQUALIFIED_REQUEST_RATIO);
                    if (value != null)
                        settingMap.put(UNQUALIFIED_REQUEST_RATIO, Long.parseLong(value));
                    value = (String)body.get(ECHO_REQUEST_SIZE);
                    if (value != null)
                        settingMap.put(ECHO_REQUEST_SIZE, Long.parseLong(value));
                    value = (String)body.get(BIND_WAIT_TIME_MIN);
                    // The bind wait bounds have no defaults. They appear only after config
                    // supplies them, in seconds converted to milliseconds.
                    if (value != null)
                        settingMap.put(BIND_WAIT_TIME_MIN, Long.parseLong(value) * 1000);
                    value = (String)body.get(BIND_WAIT_TIME_MAX);
                    if (value != null)
                        settingMap.put(BIND_WAIT_TIME_MAX, Long.parseLong(value) * 1000);
                    
                    value = (String)body.get(HEARTBEAT_USE_HANDLER_MANU);
                    if (value != null)
                        settingObjMap.put(HEARTBEAT_USE_HANDLER_MANU, value);
                }
        	}
    		
    		mainKey = TRACE_LOG;
        	if (config != null && config.containsKey(mainKey)) {
        		Map<String, Object> body = config.get(mainKey);
        		if (body != null && !body.isEmpty()) {
        			// TraceLog group. EnableLog decides whether file tracing is switched on or
        			// off. LogLevel is considered only in the enabled branch.
        			String value = (String)body.get(ENABLE_LOG);
        			if (value != null) {
        				Long EnableLog = Long.parseLong(value);
        				settingMap.put(ENABLE_LOG, EnableLog);
        				
        				// The Long is unboxed for the comparison. Only the value 1 enables
        				// tracing, and any other number such as 0 or 2 takes the disabling branch.
        				if (1 ==EnableLog){
        					// initialize WnsTracer
         					String strLogleLevel = (String)body.get(LOG_LEVEL);
        					  // LogLevel is only read when EnableLog is 1. If it is absent, the
        					  // level already set stays.
        					  long iLogLevel = strLogleLevel == null ? getLong(LOG_LEVEL, 3L) : Long.parseLong(strLogleLevel);
        					  // The chosen level is stored even when no WnsLog instance exists.
        					  // The tracer itself is configured only inside the following check.
        					  settingMap.put(LOG_LEVEL, iLogLevel);
                             if (WnsLog.getInstance() != null) { 
                            	 WnsLog.getInstance().setFileTracerEnabled(true); 
                                 // Set trace level, unknown log levels enable all bits
  	                             int traceLevel = TraceLevel.ALL;
  				                 // Maps the stored level to a tracer level: 0 gives 48, 1 gives
  				                 // 56, 2 gives 60 and 3 gives 62. For example, LogLevel "2" makes
  				                 // setFileTraceLevel(60).
  				                 switch ((int)iLogLevel) {
  		                          case 0:
                            	        traceLevel = 48;
                            		    break;
                            	     case 1:
                            		    traceLevel = 56;
                            		    break;
                            	    case 2:
                            		    traceLevel = 60;
                            		    break;
                            	    case 3:
                            		    traceLevel = 62;
                            		    break;
                            	    default:
                            		    break;
  				                }
                                 WnsTracer.setFileTraceLevel(traceLevel);
                             }
                        }else{
            		
                            // Reached for any EnableLog other than 1. It turns file tracing off,
                            // and the stored LogLevel is left as it was.
                            WnsLog.getInstance().setFileTracerEnabled(false);
                            
        				}
        			}
        			
        		
        		}
        				
        	}
        	
        	mainKey = WNS_SERVER_LIST;
        	if (config != null && config.containsKey(mainKey)) {
        		Map<String, Object> body = config.get(mainKey);
        		if (body != null && !body.isEmpty()) {
        			// Server lists have no defaults and are stored as raw strings. getObject
        			// returns the caller's default until this group has arrived.
        			String value = (String)body.get(FREE_OPTIMUM_SERVER_LIST);
        			if (value != null)
        				settingObjMap.put(FREE_OPTIMUM_SERVER_LIST, value);

        			value = (String)body.get(FREE_BACKUP_SERVER_LIST);
        			if (value != null)
        				settingObjMap.put(FREE_BACKUP_SERVER_LIST, value);
        		}
        	}

        	mainKey = REPORT_SETTING;
        	if (config != null && config.containsKey(mainKey)) {
        		Map<String, Object> body = config.get(mainKey);
        		if (body != null && !body.isEmpty()) {
        			// ReportSetting values are seconds, stored as milliseconds. "3600" replaces
        			// the one-day default with 3600000 ms.
        			String value = (String)body.get(SPEED_TEST_SUCCESS_INTERVAL);
        			if (value != null)
        	            settingMap.put(SPEED_TEST_SUCCESS_INTERVAL, Long.parseLong(value) * 1000);

        			value = (String)body.get(SPEED_TEST_FAIL_INTERVAL);
        			if (value != null)
        	            settingMap.put(SPEED_TEST_FAIL_INTERVAL, Long.parseLong(value) * 1000);
        		}
        	}
    		
        	mainKey = LOGIN_STATE;
        	if (config != null && config.containsKey(mainKey)) {
        		Map<String, Object> body = config.get(mainKey);
        		if (body != null && !body.isEmpty()) {
        			// LoginState expiry times have no defaults. Values are seconds converted to
        			// milliseconds: "86400" becomes 86400000.
        			String value = (String)body.get(STATE_EXPIRE_TIME_QQ);
        			if (value != null)
        	            settingMap.put(STATE_EXPIRE_TIME_QQ, Long.parseLong(value) * 1000);

        			value = (String)body.get(STATE_EXPIRE_TIME_WECHAT);
        			if (value != null)
        	            settingMap.put(STATE_EXPIRE_TIME_WECHAT, Long.parseLong(value) * 1000);

        			// These messages replace the built-in user-facing defaults with whatever
        			// string the server sends.
        			value = (String)body.get(EXPIRE_TIME_MSG);
        			if (value != null)
        				settingObjMap.put(EXPIRE_TIME_MSG, value);

        			value = (String)body.get(RELOGIN_MSG);
        			if (value != null)
        				settingObjMap.put(RELOGIN_MSG, value);

        		}
        	}
			
    	} catch (NumberFormatException ex) {
			// Failures are only logged. The caller gets no signal and cannot tell which keys were
			// applied before the failure.
			WnsLog.e(TAG, "NumberFormatException fail!");
    	} catch (Exception e) {
			WnsLog.e(TAG, "Exception fail!");
    	}
    }
    
    /**
     * Returns the stored number for the key. It falls back to defaultValue when the key is null or
     * empty, or has never been set by the constructor or an update.
     */
    public long getLong(String key, long defaultValue) {
        long value = defaultValue;
        Long vLong = null;
        if (key != null && key.length() != 0) {
			if (settingMap != null && settingMap.containsKey(key)) {
				vLong = settingMap.get(key);
	        }
			if (vLong != null) {
			    value = vLong;
            }
        }
        return value;
    }
    
    @Deprecated
    public long getLong(String key) {
    	// Uses 0 as the fallback, so a missing key cannot be told apart from a stored 0.
    	return getLong(key, 0L);
    }
    
    /**
     * Returns the stored object for the key, or defaultValue when the key is null, empty or
     * absent. Every value stored by this class is a String, so callers cast the result.
     */
    public Object getObject(String key, Object defaultValue) {
    	Object value = defaultValue;
        
        if (key != null && key.length() != 0) {
			if (settingObjMap != null && settingObjMap.containsKey(key)) {
				value = settingObjMap.get(key);
	        }
        }
        
        return value;
    }
    
}
