/*
 * Bridges a native networking library to Java. The static initializer loads two shared libraries,
 * and each instance registers a weak reference to itself through native_setup. Connecting, sending
 * and disconnecting run in native methods. Native code reports events through postEventFromNative,
 * which resolves the weak reference and forwards each event to the IConnectionCallback given to
 * setCallback. PostMessage parks a Java object in a map and passes only a reference number to
 * native code; OnMsgProc looks the object up again when native code echoes that number. When
 * loading fails, the constructor skips native_setup and PostMessage returns false.
 */
package com.tencent.wns.network;

import android.util.SparseArray;

import com.tencent.base.os.Native;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.session.MsgProc;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionImpl implements IConnection {
    private static final String TAG = "ConnectionImpl";
    /**
     * Objects handed to native code by PostMessage, keyed by the reference number that crosses the
     * boundary instead of the object.
     */
    private ConcurrentHashMap<Integer, Object> mMsgObjectMap = new ConcurrentHashMap<Integer, Object>();
    /**
     * Starts at 1 because 0 is the number PostMessage sends when there is no object.
     */
    private AtomicInteger mReferenceNo = new AtomicInteger(1);
    /**
     * Read and written only by native code; the native side reaches JNI fields by name, so
     * renaming this field breaks that binding.
     */
    private long mNativeContext; // accessed by native methods

    /**
     * Event codes arriving as the what argument of postEventFromNative; the values must match the
     * native side.
     */
    private final static int MSG_ID_ON_START = 0;
    private final static int MSG_ID_ON_CONNECT = 1;
    private final static int MSG_ID_ON_DISCONNECT = 2;
    private final static int MSG_ID_ON_ERROR = 3;
    private final static int MSG_ID_ON_TIMEOUT = 4;
    private final static int MSG_ID_ON_RECV = 5;
    private final static int MSG_ID_ON_SENDBEGIN = 6;
    private final static int MSG_ID_ON_SENDEND = 7;
    private final static int MSG_ID_ON_MSGPROC = 8;

    private int mType = 0;

    /**
     * Replaced on every PostMessage call, so only the most recent caller's MsgProc receives
     * OnMsgProc.
     */
    private MsgProc mMsgProc = null;

    private IConnectionCallback mCallback = null;

    private static volatile boolean mIsLoaded = false;

    private static SparseArray<String> msgMap;

    static {
        try {
            boolean isLoadedSo1 = Native.loadLibrary("networkbase_v1.3");
            boolean isLoadedSo2 = Native.loadLibrary("wnsnetwork_v1.3");
            // Both libraries must load for mIsLoaded to be true, so the first library is tried
            // once more when only the second succeeded.
            if (!isLoadedSo1 && isLoadedSo2) {
                isLoadedSo1 = Native.loadLibrary("networkbase_v1.3");
            }
            mIsLoaded = isLoadedSo1 && isLoadedSo2;
            // Runs even if a load returned false; a link error raised here is caught below and
            // leaves mIsLoaded false.
            native_init();

        } catch (UnsatisfiedLinkError e) {
            WnsLog.e(TAG, "System.loadLibrary failed", e);
            mIsLoaded = false;
        } catch (Exception e) {
            WnsLog.e(TAG, "System.loadLibrary failed", e);
            mIsLoaded = false;
        }

        WnsLog.i(TAG, "loadLibrary return " + mIsLoaded);

        // Used only to name events in the verbose log of postEventFromNative.
        msgMap = new SparseArray<String>();
        msgMap.put(MSG_ID_ON_START, "onStart");
        msgMap.put(MSG_ID_ON_CONNECT, "onConnect");
        msgMap.put(MSG_ID_ON_DISCONNECT, "onDisconnect");
        msgMap.put(MSG_ID_ON_ERROR, "onError");
        msgMap.put(MSG_ID_ON_TIMEOUT, "onTimeout");
        msgMap.put(MSG_ID_ON_RECV, "onRecv");
        msgMap.put(MSG_ID_ON_SENDBEGIN, "onSendBegin");
        msgMap.put(MSG_ID_ON_SENDEND, "onSendEnd");
        msgMap.put(MSG_ID_ON_MSGPROC, "onMsgProc");
    }

    private native static final void native_init();

    private native final void native_setup(Object connectionimplRef, int type, int iIsUseTHead);

    private native final void native_finalize();

    public ConnectionImpl(int type) {
        if (mIsLoaded) {
            mType = type;

            try {
                // Native code gets only a weak reference, so it does not keep this object alive;
                // events arriving after collection are dropped.
                native_setup(new WeakReference<ConnectionImpl>(this), mType, 1);
            } catch (Throwable e) {
                WnsLog.e(TAG, "native_setup failed", e);
            }
        }
    }

    public static boolean isLibLoaded() {
        return mIsLoaded;
    }

    @Override
    protected void finalize() {
        try {
            native_finalize();
        } catch (UnsatisfiedLinkError e) {
            // no-op, native library is not available
        }
    }

    public native boolean PostMessage(int uMsg, int referenceNo, int lParam);

    @Override
    public boolean PostMessage(int uMsg, Object lParam, int lParamLen, MsgProc msgProc) {
        boolean result = false;

        if (!mIsLoaded) {
            WnsLog.e(TAG, "PostMessage failed:lib is unloaded");

            return result;
        }
        
        // Stored before posting, so it replaces the previous handler even when this post fails.
        mMsgProc = msgProc;

        Integer referenceNo = 0;
        // The object stays in the map until OnMsgProc removes it, or until a post that fails
        // drops it below; if native code never echoes the number back, the entry is never freed.
        if (lParam != null) {
            referenceNo = mReferenceNo.getAndIncrement();
            mMsgObjectMap.put(referenceNo, lParam);
        }

        try {
            // Any throwable from the native call, including a link error, is logged and leaves
            // result false.
            result = PostMessage(uMsg, referenceNo.intValue(), lParamLen);
        } catch (Throwable e) {
            WnsLog.e(TAG, "postMessage failed", e);
        }
        // A post that did not go through is never echoed back.
        if (!result && lParam != null) {
            mMsgObjectMap.remove(referenceNo);
        }

        return result;
    }

    public native boolean start();

    public native boolean stop();

    public native boolean connect(String serverIP, int serverPort, String proxyIP, int proxyPort,
        int timeOut, int connectType);

    public native void wakeUp();

    public native boolean isRunning();

    public native boolean disconnect();

    public native boolean SendData(byte[] buf, int cookie, int sendTimeout, int recvTimeout);

    public native boolean isSendDone(int dwCookie);

    public native void removeAllSendData();

    public native void removeSendData(int dwCookie);

    @Override
    public void setCallback(IConnectionCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns null, and getServerPort returns 0; the connect arguments go only to native code.
     */
    @Override
    public String getServerIP() {
        return null;
    }

    @Override
    public int getServerPort() {
        return 0;
    }

    @Override
    public int getConnectionType() {
        return mType;
    }

    /**
     * arg1, arg2 and obj change meaning by event. On connect, a nonzero arg1 means success and
     * arg2 is the reason. On timeout they are the cookie and the reason. On receive, obj is the
     * byte array. On message processing, arg1 is the message, obj the reference number and arg2
     * the length.
     */
    private static void postEventFromNative(Object connectionimpl_ref, int what, int arg1,
        int arg2, Object obj) {
        try {
            ConnectionImpl imp = (ConnectionImpl) ((WeakReference) connectionimpl_ref).get();
            if (imp == null)
                return;

            WnsLog.v(TAG, "postEventFromNative msg:" + msgMap.get(what));

            switch (what) {
                case MSG_ID_ON_START: {
                    imp.onStart();
                }
                    break;
                case MSG_ID_ON_CONNECT: {
                    imp.OnConnect(arg1 != 0, arg2);
                }
                    break;
                case MSG_ID_ON_DISCONNECT: {
                    imp.OnDisconnect();
                }
                    break;
                case MSG_ID_ON_ERROR: {
                    imp.onError(arg1);
                }
                    break;
                case MSG_ID_ON_TIMEOUT: {
                    imp.OnTimeOut(arg1, arg2);
                }
                    break;
                case MSG_ID_ON_RECV: {
                    imp.OnRecv((byte[]) obj);
                }
                    break;
                case MSG_ID_ON_SENDBEGIN:
                    imp.onSendBegin(arg1);
                    break;
                case MSG_ID_ON_SENDEND:
                    imp.onSendEnd(arg1);
                    break;
                case MSG_ID_ON_MSGPROC:
                    imp.OnMsgProc(arg1, obj, arg2);
                    break;
                default:
                    WnsLog.e(TAG, "Unknown message type " + what);
                    return;
            }
        } catch (Exception e) {
            WnsLog.e(TAG, "postEventFromNative Exception", e);
        }
    }

    public static void printLog(int prio, String text) {
        WnsLog.d("wnsnetwork", text);
    }

    /**
     * This and the other forwarding methods return false when no callback is set, and otherwise
     * return the callback's result.
     */
    public boolean onStart() {
        return (mCallback == null) ? false : mCallback.onStart();
    }

    public boolean OnConnect(boolean bSuccess, int reason) {
        return (mCallback == null) ? false : mCallback.OnConnect(bSuccess, reason);
    }

    public boolean OnDisconnect() {
        return (mCallback == null) ? false : mCallback.OnDisconnect();
    }

    public boolean onError(int iError) {
        return (mCallback == null) ? false : mCallback.onError(iError);
    }

    public boolean OnTimeOut(int dwCookie, int reason) {
        return (mCallback == null) ? false : mCallback.OnTimeOut(dwCookie, reason);
    }

    public boolean OnRecv(byte[] pbytesBuffer) {
        return (mCallback == null) ? false : mCallback.OnRecv(pbytesBuffer);
    }

    public boolean onSendBegin(int cookie) {
        return (mCallback == null) ? false : mCallback.onSendBegin(cookie);
    }

    public boolean onSendEnd(int cookie) {
        return (mCallback == null) ? false : mCallback.onSendEnd(cookie);
    }

    /**
     * referenceNo is used directly as the map key, and removing the entry delivers each object at
     * most once. For a post made with a null object, the number is 0, no entry exists, and lParam
     * is null. If no MsgProc is set, the entry stays in the map.
     */
    public boolean OnMsgProc(int uMsg, Object referenceNo, int lParamLen) {
        boolean result = false;

        if (mMsgProc == null) {
            return result;
        }

        Object lParam = mMsgObjectMap.remove(referenceNo);

        mMsgProc.OnMsgProc(uMsg, lParam, lParamLen);

        result = true;
        
        return result;
    }
}
