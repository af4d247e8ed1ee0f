/*
 * Turns Message notifications from an Observable into calls to typed abstract callbacks. update()
 * accepts only Message data and sets the bundle's class loader. It then switches on event.what
 * against Const.Event codes, reading numbers from arg1/arg2 and extra values from the bundle keys
 * event.extra and event.extra2. Unlisted codes go to onOtherEvent. Observable calls update on the
 * thread that notifies, so every callback runs there.
 */
package com.tencent.wns.client;

import android.os.Message;

import com.tencent.base.debug.TraceLevel;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsTracer;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * WNS Client(后台服务)事件观察者
 */
public abstract class WnsObserver implements Observer, Const.Event {

    /**
     * Tag used when tracing notifications that are not Messages.
     */
    final static String TAG = "WnsObserver";

    @Override
    public void update(Observable observable, Object data) {

        // Anything other than a Message, including null, is traced at INFO and dropped.
        if (data != null && data instanceof Message) {
            Message event = (Message) data;

            int errCode;

            // peekData returns null when the message has no bundle, without creating one. The
            // class loader is set so that values such as the serializable config map resolve
            // classes through this observer's loader.
            if (event.peekData() != null) {
                event.peekData().setClassLoader(getClass().getClassLoader());
            }

            switch (event.what) {
                case SUICIDE_TIME:
                    errCode = event.arg1;
                    onSuicideTime(errCode);
                    break;
                case WNS_HEARTBEAT:
                    // The int 0 and the long from getLong give a long, which is boxed into Long
                    // and unboxed again for the callback; a missing bundle gives uin 0. uin and
                    // msg are declared once and reused by later cases, which Java allows because
                    // all case labels share one scope.
                    Long uin = event.peekData() == null ? 0 : event.peekData().getLong("event.extra");
                    errCode = event.arg1;
                    this.onWnsHeartbeat(errCode, uin);
                    break;
                case SAFE_MODE_B2_SUCC:
                    uin = event.peekData() == null ? 0 : event.peekData().getLong("event.extra");
                    errCode = event.arg1;
                    // Note the argument order: uin first, then errCode, the reverse of the
                    // heartbeat callback.
                    this.onServerLoginSucc(uin, errCode);
                    break;
                case SERVER_LOGIN_FAIL:
                    uin = event.peekData() == null ? 0 : event.peekData().getLong("event.extra");
                    errCode = event.arg1;
                    // A missing bundle gives an empty message here, while the other string extras
                    // default to null.
                    String msg = event.peekData() == null ? "" : event.peekData().getString("event.extra2");
                    this.onServerLoginFailed(uin, errCode, msg);
                    break;
                case SERVER_STATE_UPDATED:
                    int oldState = event.arg1;
                    int newState = event.arg2;
                    // The old and new state come straight from arg1 and arg2, with no bundle read.
                    this.onServerStateUpdate(oldState, newState);
                    break;
                case WNS_INTERNAL_ERROR:
                    errCode = event.arg1;
                    String errMsg = event.peekData() == null ? null : event.peekData().getString("event.extra");
                    onInternalError(errCode, errMsg);
                    break;
                case SERVICE_CONNECTED:
                    long startAt = event.peekData() == null ? 0 : event.peekData().getLong("event.extra");
                    onServiceConnected(startAt);
                    break;
                case ON_MASTER_SESSION_UPDATE:
                    onlineStateUpdate();
                    break;
                case AUTH_FAIL:
                    // The event.extra string is passed as the first (acc) argument and arg1 as the
                    // reason.
                    String code = event.peekData() == null ? null : event.peekData().getString("event.extra");
                    errCode = event.arg1;
                    onAuthFailed(code, errCode);
                    break;
                case CONFIG_UPDATED:
                    // The serializable extra is cast unchecked to the nested map; a value of
                    // another type raises ClassCastException here.
                    Map<String, Map<String, Object>> extra = event.peekData() == null ? null
                            : (Map<String, Map<String, Object>>) event.peekData().getSerializable("event.extra");
                    onConfigUpdate(extra);
                    break;
                case EXP_VERSION_LIMIT:
                    errCode = event.arg1;
                    msg = event.peekData() == null ? null : event.peekData().getString("event.extra");
                    // event.extra holds the message and event.extra2 the version limit.
                    String versionLimit = event.peekData() == null ? null : event.peekData().getString("event.extra2");
                    this.onExpVersionLimit(errCode, msg, versionLimit);
                    break;
                default:
                    // Any code not listed above reaches onOtherEvent with the full Message.
                    onOtherEvent(event);
                    break;
            }

        } else {

            WnsTracer.autoTrace(TraceLevel.INFO, TAG, "recv notify  data invalid " + data, null);
        }
    }

    /**
     * 后台服务连接成功
     */
    public abstract void onServiceConnected(long startAt);

    /**
     * 后台服务即将自行关闭
     *
     * @param servicePid 后台服务进程id
     */
    public abstract void onSuicideTime(int servicePid);

    /**
     * 心跳结果
     *
     * @param errCode 错误码
     * @param uin 帐号
     */
    public abstract void onWnsHeartbeat(int errCode, long uin);

    /**
     * 登录成功
     *
     * @param uin 帐号
     * @param errCode 错误码
     */
    public abstract void onServerLoginSucc(long uin, int errCode);

    /**
     * 登录失败
     *
     * @param uin 帐号
     * @param reason 失败的的错误码
     * @param msg 失败的提示信息
     */
    public abstract void onServerLoginFailed(long uin, int reason, String msg);

    /**
     * 服务器状态更新
     */
    public abstract void onServerStateUpdate(int oldState, int newState);

    /**
     * 内部错误
     *
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    public abstract void onInternalError(int errCode, String errMsg);

    /**
     * 在线状态更新
     */
    public abstract void onlineStateUpdate();

    /**
     * 鉴权失败
     *
     * @param reason 失败的的错误码
     * @param acc 帐号
     */
    public abstract void onAuthFailed(String acc, int reason);

    /**
     * 其他事件
     */
    public abstract void onOtherEvent(Message event);

    /**
     * 配置更新
     */
    public abstract void onConfigUpdate(Map<String, Map<String, Object>> config);

    /**
     * 达到体验版限制
     *
     * @param code      限制码
     * @param version 版本
     */
    public abstract void onExpVersionLimit(int code, String msg, String version);
}
