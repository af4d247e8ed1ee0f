/*
 * Turns app-level account, login, logout, logging and settings calls into requests for a
 * background service. Most public methods pack their arguments into a RemoteData args object and
 * pass it, with the caller's callback, to an inherited dispatch method such as auth, oauth,
 * regGid, register, statePass, login, logout, reportLog or uploadFile. Settings methods turn
 * values into string key/value pairs through setExtraParams. Server overrides are cached first and
 * pushed to the service only when it is available. A static initializer cancels two alarm
 * broadcasts when the class loads.
 */
package com.tencent.wns.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.base.Global;
import com.tencent.base.data.Convert;
import com.tencent.base.debug.PerfLog;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.account.AccountDB;
import com.tencent.wns.config.Operator;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.WtFastLoginAccInfo;
import com.tencent.wns.export.EmptyService;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the dispatch methods and the isBackground and customizeServer fields from
 * WnsServiceHost. The unqualified action and app id constants used below come from Const.WtLogin.
 */
public class WnsClient extends WnsServiceHost implements Const.WtLogin {

    /**
     * The no-argument constructor skips the AccessCollector registration done by the other
     * constructor, so no client is handed to AccessCollector on this path.
     */
    protected WnsClient() {
    }

    public WnsClient(Client proxy) {
        super(proxy);
        long t0 = System.currentTimeMillis();
        // Runs after super(proxy) and registers the same Client with the AccessCollector
        // singleton. The elapsed milliseconds between t0 and t1 cover only this call.
        AccessCollector.getInstance().setClient(proxy);
        long t1 = System.currentTimeMillis();
        PerfLog.w("WnsClient init cost=" + (t1 - t0));
    }

    /**
     * OAuth注册
     *
     * @param appName 帐号名
     * @param sig 业务数据
     * @param openid 命令字
     * @param callback 回调
     * @param loginType 登录类型
     */
    public void oAuthRegister(String appName, byte[] sig, String openid, RemoteCallback.RegGidCallback callback, int loginType) {
        // The openid travels in the command field and appName in the account-name field. The
        // action is fixed at 0, and the result arrives through the callback given to regGid.
        RemoteData.RegGidArgs args = new RemoteData.RegGidArgs();

        args.setCommand(openid);
        args.setNameAccount(appName);
        args.setBusiData(sig);
        args.setAction(0);
        args.setLoginType(loginType);

        regGid(args, callback);
    }

    public void oAuthPassword(String password, RemoteCallback.OAuthLocalCallback callback, int loginType) {
        // Passes a null business buffer, so the four-argument overload must accept null for
        // busiBuff.
        oAuthPassword(password, callback, loginType, null);
    }

    /**
     * OAuth验证
     *
     * @param password 第三方授权string
     * @param callback 回调
     * @param loginType 登录类型
     * @param busiBuff   业务数据
     */
    public void oAuthPassword(String password, RemoteCallback.OAuthLocalCallback callback, int loginType, byte[] busiBuff) {
        RemoteData.AuthArgs args = new RemoteData.AuthArgs();

        // The third-party string is carried in the code field. busiBuff may be null, which is what
        // the three-argument overload passes.
        args.setCode(password);
        args.setLoginType(loginType);
        args.setBusiBuff(busiBuff);

        oauth(args, callback);
    }

    /**
     * OAuth验证
     *
     * @param openID 第三方认证ID
     * @param token 第三方认证令牌
     * @param loginType 登录类型
     * @param callback 回调
     */
    public void oAuthPassword(String openID, String token, int loginType, RemoteCallback.OAuthLocalCallback callback) {
        RemoteData.AuthArgs args = new RemoteData.AuthArgs();

        // Unlike the password overloads, this one sets openId and token and leaves the code and
        // business buffer unset.
        args.setOpenId(openID);
        args.setToken(token);
        args.setLoginType(loginType);

        oauth(args, callback);
    }

    public void oAuthPasswordQQ(String openID, String token, long expireTime, RemoteCallback.OAuthLocalCallback callback) {
        // Delegates with a null business buffer.
        oAuthPasswordQQ(openID, token, expireTime, callback, null);
    }

    /**
     * QQ互联OAuth验证
     *
     * @param openID 第三方认证ID
     * @param token 第三方认证令牌
     * @param expireTime 第三方认证令牌有效时间
     * @param callback 回调
     */
    public void oAuthPasswordQQ(String openID, String token, long expireTime,
                                RemoteCallback.OAuthLocalCallback callback, byte[] busibuf) {
        RemoteData.AuthArgs args = new RemoteData.AuthArgs();

        args.setOpenId(openID);
        args.setExpireTime(expireTime);
        args.setToken(token);
        // The login type is fixed here, so callers cannot choose it. expireTime is the only field
        // this path adds over the openId/token overload.
        args.setLoginType(Const.LoginType.OAUTH_QQ);
        args.setBusiBuff(busibuf);

        oauth(args, callback);
    }

    @Override
    public void setDomain(ArrayList<String> domainList) {
        // A list longer than five entries is rejected as a whole rather than truncated: six
        // domains log an error and nothing is forwarded, while five pass to the parent. The list
        // must be non-null, since size() is called on it.
        int max = 5;
        if (domainList.size() > max) {
            WnsClientLog.e("WnsClient", "the number of domain names over the limit. domain size = " + domainList.size());
        } else {
            super.setDomain(domainList);
        }
    }

    /**
     * 授权开放平台的帐号登录
     */
    public void authOpenPlatform(String nameAccount, long subAppID, RemoteCallback.AuthCallback callback) {
        long t0 = System.currentTimeMillis();
        // Uses APPID_OPEN_PLATFORM where authRefreshTickets uses APPID_WNS, and the caller's
        // subAppID where that method uses the client's app id.
        RemoteData.AuthArgs args = new RemoteData.AuthArgs(nameAccount, ACTION_OPEN_PLATFORM, null, APPID_WNS, APPID_OPEN_PLATFORM,
                subAppID, 0);
        auth(args, callback);
        long t1 = System.currentTimeMillis();
        // The logged cost covers only building the arguments and returning from auth.
        PerfLog.w("authOpenPlatform cost=" + (t1 - t0));
    }

    /**
     * 登录已经登录过的账号
     */
    public void authRefreshTickets(String nameAccount, RemoteCallback.AuthCallback callback) {
        long t0 = System.currentTimeMillis();
        // Both app id slots hold APPID_WNS, and the last id comes from the Client given to the
        // constructor, so getClient() must be non-null here.
        RemoteData.AuthArgs args = new RemoteData.AuthArgs(nameAccount, ACTION_A2, null, APPID_WNS, APPID_WNS,
                getClient().getAppId(), 0);
        auth(args, callback);
        long t1 = System.currentTimeMillis();
        PerfLog.w("authRefreshTickets cost=" + (t1 - t0));
    }

    /**
     * 登录已经登录过的账号
     */
    public void authWithLogined(String nameAccount, RemoteCallback.AuthCallback callback) {
        // Pure alias: sends the same arguments and callback as authRefreshTickets.
        authRefreshTickets(nameAccount, callback);
    }

    /**
     * 查询账号存在性
     */
    public void regQueryAccount(String nameAccount, int type, RemoteCallback.RegCallback callback) {
        long t0 = System.currentTimeMillis();
        // Each reg* method builds a RegArgs with one action constant and passes it to register.
        // Only the query and submit-mobile steps set the app id from the client.
        RemoteData.RegArgs args = new RemoteData.RegArgs();

        args.setAction(REG_QUERY_ACCOUNT);
        args.setNameAccount(nameAccount);
        args.setType(type);
        args.setAppId(getClient().getAppId());

        register(args, callback);
        long t1 = System.currentTimeMillis();
        PerfLog.w("regQueryAccount cost=" + (t1 - t0));
    }

    /**
     * 提交手机号
     */
    public void regSubmitMobile(String mobile, String name, String version, int country, int lang, int picWidth,
                                RemoteCallback.RegCallback callback) {
        long t0 = System.currentTimeMillis();
        RemoteData.RegArgs args = new RemoteData.RegArgs();

        args.setAction(REG_SUBMIT_MOBILE);
        args.setMobile(mobile);
        args.setAppId(getClient().getAppId());
        args.setAppName(name);
        args.setAppVersion(version);
        args.setCountry(country);
        args.setLanguage(lang);
        // picWidth is stored as the signature picture type.
        args.setSigPicType(picWidth);

        register(args, callback);
        long t1 = System.currentTimeMillis();
        PerfLog.w("regSubmitMobile cost=" + (t1 - t0));
    }

    /**
     * 重发短信
     */
    public void regResendDownloadMsg(RemoteCallback.RegCallback callback) {
        long t0 = System.currentTimeMillis();
        RemoteData.RegArgs args = new RemoteData.RegArgs();

        // Only the action is set, so no account or mobile number is sent with this request.
        args.setAction(REG_RESEND_DOWN_MSG);

        register(args, callback);
        long t1 = System.currentTimeMillis();
        PerfLog.w("regResendDownloadMsg cost=" + (t1 - t0));
    }

    /**
     * 查询短信上行状态
     */
    public void regQueryUploadMsgStatus(RemoteCallback.RegCallback callback) {
        RemoteData.RegArgs args = new RemoteData.RegArgs();

        args.setAction(REG_QUERY_UPMSG_STATUS);

        register(args, callback);
    }

    /**
     * 提交验证信息.
     */
    public void regSubmitCheckMsg(String checkMsg, RemoteCallback.RegCallback callback) {
        RemoteData.RegArgs args = new RemoteData.RegArgs();

        args.setAction(REG_SUBMIT_CHECKMSG);
        args.setCheckMsg(checkMsg);

        register(args, callback);
    }

    /**
     * 提交密码
     */
    public void regSubmitPassword(String checkMsg, String cgiMsg, String password, int verifyType,
                                  RemoteCallback.RegCallback callback) {
        RemoteData.RegArgs args = new RemoteData.RegArgs();

        args.setAction(REG_SUBMIT_PASSWORD);
        // checkMsg, cgiMsg and password are sent together, with verifyType stored in the type
        // field.
        args.setCheckMsg(checkMsg);
        args.setCgiMsg(cgiMsg);
        args.setPassword(password);
        args.setType(verifyType);

        register(args, callback);
    }

    /**
     * 状态签名/摘要校验
     *
     * @param uin 帐号
     * @param bCloseAccount 校验无误后是否关闭该帐号的状态签权功能
     */
    public void statepassVerify(String uin, boolean bCloseAccount, String token, int pwdVersion,
                                RemoteCallback.StatePassCallback callback) {
        RemoteData.StatePassArgs args = new RemoteData.StatePassArgs();

        // Both statepass methods use APPID_WNS. Only verify sets the close flag, so statepassClose
        // leaves it at the StatePassArgs default.
        args.setAction(STATEPASS_VERIFY);
        args.setNameAccount(uin);
        args.setAppId(APPID_WNS);
        args.setClose(bCloseAccount);
        args.setCode(token);
        args.setVersion(pwdVersion);

        statePass(args, callback);
    }

    /**
     * 状态签名/摘要校验
     */
    public void statepassClose(String uin, String token, int pwdVersion, RemoteCallback.StatePassCallback callback) {
        RemoteData.StatePassArgs args = new RemoteData.StatePassArgs();

        args.setAction(STATEPASS_CLOSE);
        args.setNameAccount(uin);
        args.setAppId(APPID_WNS);
        args.setCode(token);
        args.setVersion(pwdVersion);

        statePass(args, callback);
    }

    public void login(String nameAccount, boolean bGuest, boolean bEnablePush, int pushRidType,
                    RemoteCallback.LoginCallback fn) {
        // Delegates with subAppid 0 and needAcc false. The start log line is written after the
        // delegate returns, so the reported cost covers building the arguments, dispatching and
        // that log call.
        PerfLog.w("login begin from client");

        long t0 = System.currentTimeMillis();

        login(nameAccount, bGuest, bEnablePush, pushRidType, fn, 0, false);

        WnsClientLog.w("starttime", "Login--WnsClient login()-Start(TO WNS) >>");
        
        long t1 = System.currentTimeMillis();
        PerfLog.w("login cost=" + (t1 - t0));
    }

    /**
     * 指定登录业务类型
     *
     * @param nameAccount 帐号
     * @param bGuest 是否访客帐号
     * @param bEnablePush 是否启用推送
     * @param pushRidType 推送标志
     * @param fn 回调
     * @param subAppid 登录类型
     * @param needAcc 是否需要帐号信息
     */
    public void login(String nameAccount, boolean bGuest, boolean bEnablePush, int pushRidType,
                    RemoteCallback.LoginCallback fn, int subAppid, boolean needAcc) {
        RemoteData.LoginArgs args = new RemoteData.LoginArgs();

        args.setNameAccount(nameAccount);
        args.setGuest(bGuest);
        args.setPushEnabled(bEnablePush);
        args.setPushFlag(pushRidType);
        // subAppid is stored as the login type.
        args.setLoginType(subAppid);
        args.setNeedAcc(needAcc);

        login(args, fn);
    }

    /**
     * 指定登录业务类型
     *
     * @param nameAccount 帐号
     * @param openid OAuth第三方用户的openid
     * @param bGuest 是否访客帐号
     * @param bEnablePush 是否启用推送
     * @param pushRidType 推送标志
     * @param fn 回调
     * @param loginType 登录类型
     */
    public void oAuthLogin(String nameAccount, String openid, boolean bGuest, boolean bEnablePush, int pushRidType,
                           RemoteCallback.LoginCallback fn, int loginType) {
        RemoteData.LoginArgs args = new RemoteData.LoginArgs();

        args.setNameAccount(nameAccount);
        // The openid goes into the uid field.
        args.setUid(openid);
        args.setGuest(bGuest);
        args.setPushEnabled(bEnablePush);
        args.setPushFlag(pushRidType);
        args.setLoginType(loginType);

        login(args, fn);
    }

    /**
     * 匿名登录
     *
     * @param fn 回调
     */
    public void loginAnonymous(RemoteCallback.LoginCallback fn) {
        RemoteData.LoginArgs args = new RemoteData.LoginArgs();

        // Anonymous login always uses the fixed account string "999", with guest off and push on
        // with flag 0. registerAnonymous uses the same account string.
        args.setNameAccount("999");
        args.setGuest(false);
        args.setPushEnabled(true);
        args.setPushFlag(0);
        args.setLoginType(Const.LoginType.ANONYMOUS);

        login(args, fn);
    }

    /**
     * 匿名授权
     *
     * @param callback 回调
     */
    public void registerAnonymous(RemoteCallback.AuthCallback callback, byte[] busiBuf) {
        RemoteData.AuthArgs args = new RemoteData.AuthArgs();

        // Anonymous authorisation uses the fast-login anonymous action and the same fixed account
        // "999" as loginAnonymous.
        args.setAction(ACTION_WT_FASTLOGIN_ANONY);
        args.setNameAccount("999");
        args.setLoginType(Const.LoginType.ANONYMOUS);
        args.setBusiBuff(busiBuf);

        auth(args, callback);
    }

    public void logout(long uin, boolean tellServer, RemoteCallback.LogoutCallback fn) {
        // Each short overload fills the five-argument form. It passes -1 for the numeric uin when
        // a name is given and null for the name when a uin is given, with the except flag as the
        // method name implies.
        logout(uin, null, tellServer, false, fn);
    }

    public void logout(String nameAccount, boolean tellServer, RemoteCallback.LogoutCallback fn) {
        logout(-1, nameAccount, tellServer, false, fn);
    }

    public void logoutAll(boolean tellServer, RemoteCallback.LogoutCallback fn) {
        // Logging out all accounts is except mode with uin -1 and no name.
        logout(-1, null, tellServer, true, fn);
    }

    public void logoutExcept(long noLogoutUin, boolean tellServer, RemoteCallback.LogoutCallback fn) {
        // Same except mode as logoutAll, but with the uin to spare filled in.
        logout(noLogoutUin, null, tellServer, true, fn);
    }

    public void logoutExcept(String noLogoutUin, boolean tellServer, RemoteCallback.LogoutCallback fn) {
        logout(-1, noLogoutUin, tellServer, true, fn);
    }

    public void logout(long uin, boolean tellServer, boolean exceptUin, RemoteCallback.LogoutCallback fn) {
        logout(uin, null, tellServer, exceptUin, fn);
    }

    public void logout(String uin, boolean tellServer, boolean exceptUin, RemoteCallback.LogoutCallback fn) {
        logout(-1, uin, tellServer, exceptUin, fn);
    }

    /**
     * @param uin 账号
     */
    public void logout(long uin, String strUin, boolean tellServer, boolean exceptUin, RemoteCallback.LogoutCallback fn) {
        long t0 = System.currentTimeMillis();
        RemoteData.LogoutArgs args = new RemoteData.LogoutArgs();

        // Both identifiers are sent as given; callers pass -1 or null for the one they do not use.
        args.setUin(uin);
        args.setNameAccount(strUin);
        args.setTellServer(tellServer);
        args.setExceptMode(exceptUin);

        logout(args, fn);

        long t1 = System.currentTimeMillis();
        PerfLog.w("logout cost=" + (t1 - t0));
    }

    /**
     * 配置后台服务的闲置策略
     *
     * @param enable true - 开启后台模式； false - 关闭后台模式
     */
    public void setBackgroundMode(boolean enable) {
        // The flag is sent as the string "true" or "false" under the idle.timespan key, and the
        // inherited isBackground field is updated afterwards.
        setExtraParams("idle.timespan", String.valueOf(enable));
        isBackground = enable;
    }

    /**
     * 设置后台服务闲置超时时间
     *
     * @param timespan 后台服务的闲置时间范围
     */
    public void setSuicideTimespan(long timespan) {
        // String.valueOf turns the long into its decimal text, e.g. 60000 becomes "60000".
        setExtraParams("suicide.time.startup", String.valueOf(timespan));
    }

    /**
     * 后台服务是否允许在闲置一段时间后主动关闭
     *
     * @param enabled true - 允许主动关闭； false - 不允许关闭
     */
    public void setSuicideEnabled(boolean enabled) {
        setExtraParams("suicide.enabled", String.valueOf(enabled));
    }

    /**
     * @param ip 接入点的IPv4地址，数组共四个表示ip的元素
     */
    @Deprecated
    public void setDebugIp(byte[] ip, int port) {
        // Convert.IPv4ToStr turns the four IP bytes into text, which is joined with the port (port
        // 8080 gives "<ip>:8080") and then handled as a plain ipPort string.
        setDebugIp(Convert.IPv4ToStr(ip) + ":" + port);
    }

    /**
     * @param ipPort 接入点的IP、端口
     */
    public void setDebugIp(String ipPort) {
        WnsClientLog.i("WnsClient", "Set Debug Server => " + ipPort);

        // The value is cached first, so it is kept even when the service is not yet available. It
        // is pushed to the service only when isServiceAvailable() is true.
        setPrivateServer("wns.debug.ip", ipPort);

        if (isServiceAvailable()) {
            setCustomizeServer();
        }
    }

    /**
     * @param ipPort 接入点JSON格式信息
     */
    public void setDebugIp(String ipPort, boolean try_port) {
        try {
            // ipPort must be a JSON object here: a bare "host:port" text fails to parse, is
            // logged, and nothing is set. On success the try_port flag is added and the object is
            // re-serialised with a two-space indent before reaching the one-argument overload.
            JSONObject jObj = new JSONObject(ipPort);
            jObj.put("try_port", try_port);
            setDebugIp(jObj.toString(2));
        } catch (JSONException e) {
            WnsClientLog.e("WnsClient", "set debug ip fail", e);
        }
    }

    /**
     * 配置免流的接入点domain
     *
     * @param thirdPartyBiz 业务数据
     * @param operator 运营商
     * @param ipPort 接入点的domain
     */
    public void setFreeFlowIp(String ipPort, Operator operator, byte[] thirdPartyBiz) {
        // Caches the domain together with the operator and business data. The push to the service
        // also requires customizeServer to be non-null after caching.
        cacheCustomServer("wns.free.flow.domain", ipPort, operator, thirdPartyBiz);

        if (isServiceAvailable() && customizeServer != null) {
            setCustomizeServer();
        }
    }

    public void setFreeFlowIp(String ipPort) {
        WnsClientLog.i("WnsClient", "Set free flow Server => " + ipPort);

        // Cached under wns.free.flow.ip and, when the service is available, also sent directly as
        // an extra param with the same key and value.
        setPrivateServer("wns.free.flow.ip", ipPort);

        if (isServiceAvailable()) {
            setExtraParams("wns.free.flow.ip", ipPort);
        }
    }

    public void setGuestPostfix(String[] postfixes) {
        if (postfixes != null) {
            // Each postfix is followed by a semicolon, so {"a","b"} becomes "a;b;" and an empty
            // array sends an empty string. A null array sends nothing.
            StringBuilder sb = new StringBuilder();

            for (String s : postfixes) {
                sb.append(s).append(';');
            }

            setExtraParams("guest.postfix", sb.toString());
        }
    }

    public void setGuestMode(String uin, boolean guestMode) {
        // Converts the account string with AccountDB.toUin and calls the numeric overload.
        setGuestMode(AccountDB.toUin(uin), guestMode);
    }

    /**
     * 快速登录
     *
     * @param data 快速登录的授权数据
     * @param fn 回调
     */
    public void authFastLogin(Intent data, RemoteCallback.AuthCallback fn) {
        // Fast login uses the fixed account string "998", carries the caller's Intent data, and
        // takes the app id from the client.
        RemoteData.AuthArgs args = new RemoteData.AuthArgs("998", ACTION_WT_FASTLOGIN, data, 0L,
                APPID_WNS, getClient().getAppId());

        auth(args, fn);
    }

    public WtFastLoginAccInfo getWtFastLoginAccInfo(String packageName) {
        WtFastLoginAccInfo out = null;

        // A null or empty package name returns null. Dots become path separators, e.g. "a.b.c"
        // yields the segment /app/a/b/c. The dot is escaped because replaceAll takes a regex,
        // where a bare dot would match every character.
        if (!TextUtils.isEmpty(packageName)) {
            StringBuilder sb = new StringBuilder("http://imgcache.qq.com/wtlogin");
            sb.append("/app/").append(packageName.replaceAll("\\.", "/"));

            out = new WtFastLoginAccInfo();
            // Each URL is the builder's current text plus a fixed file name; these concatenations
            // do not modify sb.
            out.iconUrl = sb + "/icon.png";
            out.adUrl = sb + "/ad_img.png";
            out.profileUrl = sb + "/profile.js";
        }

        return out;
    }

    @Deprecated
    public void reportLog(long uin, String msg, String category, long timeout, RemoteCallback.ReportLogCallback fn) {
        // Delegates with an empty strReport.
        reportLog(uin, msg, category, timeout, "", fn);
    }

    /**
     * 上报日志
     *
     * @param uin 用户号码
     * @param msg 日志标题
     * @param category 日志内容
     * @param tip 起始时间
     * @param timeout 时间跨度
     * @param fn 回调
     */
    public void reportLog(long uin, String msg, String category, long tip, long timeout, RemoteCallback.ReportLogCallback fn) {
        reportLog(uin, msg, category, tip, timeout, "", fn);
    }

    public void reportLog(long uin, String msg, String category, long timeout, String strReport, RemoteCallback.ReportLogCallback fn) {
        // Forwards its timeout argument in the tip (start time) position, with a fixed span of
        // 24*60*60*1000 = 86,400,000 ms as the timeout.
        reportLog(uin, msg, category, timeout, 24*60*60*1000, strReport, fn);
    }

    /**
     * 上报日志
     *
     * @param uin 用户号码
     * @param msg 日志标题
     * @param category 日志内容
     * @param tip 起始时间
     * @param timeout 时间跨度
     * @param strReport 上报日志时传递给后台的字段
     * @param fn 回调
     */
    public void reportLog(long uin, String msg, String category, long tip, long timeout, String strReport, RemoteCallback.ReportLogCallback fn) {
        RemoteData.ReportLogArgs args = new RemoteData.ReportLogArgs();
        args.setAccountUin(uin);
        args.setTitle(msg);
        args.setContent(category);
        args.setStartTime(tip);
        args.setInfo(strReport);
        // The end time is the start minus the span, so it lies before the start: tip 100,000,000
        // with timeout 86,400,000 gives 13,600,000.
        args.setEndTime(tip - timeout);

        reportLog(args, fn);
    }

    /**
     * 上报日志
     *
     * @param uid 用户id
     * @param msg 日志标题
     * @param category 日志内容
     * @param tip 起始时间
     * @param timeout 时间跨度
     * @param fn 回调
     */
    public void reportLog(String uid, String msg, String category, long tip, long timeout, RemoteCallback.ReportLogCallback fn) {
        RemoteData.ReportLogArgs args = new RemoteData.ReportLogArgs();
        // The uid-based overloads set uid instead of the account uin and set no info field.
        args.setUid(uid);
        args.setTitle(msg);
        args.setContent(category);
        args.setStartTime(tip);
        args.setEndTime(tip - timeout);

        reportLog(args, fn);
    }

    public void reportLog(String uid, String msg, String category, long tip, long timeout,
                          String externCategory, HashMap<String, String> externMap, RemoteCallback.ReportLogCallback fn) {
        RemoteData.ReportLogArgs args = new RemoteData.ReportLogArgs();
        args.setUid(uid);
        args.setTitle(msg);
        args.setContent(category);
        args.setStartTime(tip);
        args.setEndTime(tip - timeout);
        // Adds the category and extern map on top of the uid-based fields.
        args.setCategory(externCategory);
        args.setExternMap(externMap);

        reportLog(args, fn);
    }

    /**
     * 上传日志文件
     *
     * @param uin 用户号码
     * @param msg 日志标题
     * @param category 日志内容
     * @param strReport zip日志名称
     * @param filePath 日志文件路径
     * @param fn 回调
     */
    public void uploadFile(long uin, String msg, String category, String strReport, String filePath, RemoteCallback.ReportLogCallback fn) {
        // The zip name must be non-empty and end with ".zip", and the check is case-sensitive, so
        // "log.ZIP" fails. The path must also be non-empty. Otherwise fn, if present, gets
        // onTimeout(null, -1) at once and nothing is sent.
        if (TextUtils.isEmpty(strReport) || !strReport.endsWith(".zip") || TextUtils.isEmpty(filePath)) {
            if (fn != null) {
                fn.onTimeout(null, -1);
            }
            return;
        }
        RemoteData.ReportLogArgs args = new RemoteData.ReportLogArgs();
        args.setAccountUin(uin);
        args.setTitle(msg);
        args.setContent(category);
        // The zip name is carried in the category field and the file path in the info field.
        args.setCategory(strReport);
        args.setInfo(filePath);

        uploadFile(args, fn);
    }

    /**
     * 通过前缀清/删除定时器
     */
    public void removeTimerByPrefix(String prefix) {
        // Appending "*" turns the prefix into a wildcard pattern, e.g. "sync" becomes "sync*".
        // checkTimerByPrefix builds the same pattern.
        removeTimer(prefix + "*");
    }

    public boolean checkTimerByPrefix(String prefix) {
        return checkTimer(prefix + "*");
    }

    /**
     * 清除帐号的登录数据
     */
    public void clearLoginData(String account) {
        // The account is sent as the value of the wtlogin.clear.login extra param.
        setExtraParams("wtlogin.clear.login", account);
    }

    public void setFeedPicDeviceinfos(String key, String value) {
        // The pair is packed into one "key=value" string, e.g. "model" and "x" give "model=x".
        setExtraParams("extra.deviceinfos", key + "=" + value);
    }

    public void setExtraDeviceinfosMem(String key, String value) {
        // Unlike setFeedPicDeviceinfos, the key and value are passed separately to the in-memory
        // variant.
        setExtraParamsMem(key, value);
    }

    public int getNetType() {
        // Alias for the inherited getNetModeType.
        return getNetModeType();
    }

    public void startDaemon() {
        // Starts EmptyService through Global.startService with start_source set to 0.
        Intent intent = new Intent(Global.getContext(), EmptyService.class);
        intent.putExtra("start_source", 0);
        Global.startService(intent);
    }

    static {
        // Runs once when the class is loaded, before any instance exists. Any exception is caught
        // and logged, so a failure here does not fail class initialisation.
        try {
            AlarmManager am = (AlarmManager) Global.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Cancel wns master/slave alarm
                Intent master = new Intent("com.tencent.wns.alarm.MASTER");
                Intent slave = new Intent("com.tencent.wns.alarm.SLAVE");
                // AlarmManager.cancel removes alarms whose PendingIntent matches by
                // Intent.filterEquals and request code. Using action-only intents with request
                // code 0 therefore targets both the master and the slave alarm registered that
                // way.
                PendingIntent pMaster = PendingIntent.getBroadcast(Global.getContext(),
                        0, master, 0);
                PendingIntent pSlave = PendingIntent.getBroadcast(Global.getContext(),
                        0, slave, 0);
                am.cancel(pMaster);
                am.cancel(pSlave);
            }

        } catch (Exception e) {
            WnsClientLog.w("WnsBinder", "There's Something Happened, Sam may Know ... ");
        }
    }
}
