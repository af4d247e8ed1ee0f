/*
 * Uploads a file to a log-report server in 512 KB pieces over HTTP, falling back to a backup
 * server. Two async entry points queue work on WnsThreadPool. One swaps unusable input for an
 * error-description file; the other rejects bad input up front and reports to a callback.
 * uploadFile reads the file piece by piece and wraps each piece in a WnsCmdReportLog carrying its
 * offset and the total size. Each request is encoded with WupTool and LogReportRequest and POSTed
 * through doSend, and every piece's result is recorded via reportFileUpload. proxyMode and
 * HttpRetCode are static and shared by all uploads in the process.
 */
package com.tencent.wns.service.upload;

import android.text.TextUtils;

import com.tencent.base.data.Convert;
import com.tencent.base.os.Device;
import com.tencent.base.os.Http;
import com.tencent.base.os.WnsThreadPool;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.NetworkType;
import com.tencent.base.util.DataUtils;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.protocol.LogReportRequest;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.debug.WnsTracer;
import com.tencent.wns.jce.QMF_LOG.LogInfo;
import com.tencent.wns.jce.QMF_LOG.WnsCmdReportLog;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.util.WupTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WnsUploader {
    private static final String TAG = "WnsUploader";
    /**
     * A 1,300,000-byte file is sent as 524288, 524288 and 251424 bytes at offsets 0, 524288 and
     * 1048576.
     */
    private static final int PIECE_SIZE = 512 * 1024; // 一帧大小 512K

    /**
     * Starts at NeverTry and changes only in doAutoWapSend. It moves to Direct or ViaProxy on the
     * first success, and is then kept for all later uploads.
     */
    private static volatile Http.HttpProxyMode proxyMode = Http.HttpProxyMode.NeverTry;

    // Http Post请求返回码
    private static int HttpRetCode = 0;
    /**
     * These are the result codes reported to statistics: 0 on success and -1 for a missing or
     * empty file. Other failures report whatever HttpRetCode last held.
     */
    private final static int HttpRetCode_SUCC = 0;
    private final static int HttpRetCode_NO_FILE = -1;

    /**
     * 异步上传数据
     * 
     * @param uin
     *            用户uin
     * @param svr
     *            第一参与上传的服务器
     * @param backupSvr
     *            第一参与上传的服务器失败后,进行上传的服务器
     * @param file
     *            要上传的文件
     * @param batchid
     *            序列号，用于服务器端的资源上传
     * @param attachInfo
     *            服务器认为必须的业务标记
     */
    public static boolean uploadFileAsync(final long uin, final String svr, final String backupSvr,
                                          final File file, final long batchid, final String attachInfo) {
        // The result only means the work was queued; the real upload result is logged, not
        // returned.
        boolean success = true;
        if (file == null) {
            WnsLog.e(TAG, "uploadFileAsync file object is null");
            success = false;
        } else {
            WnsThreadPool.getInstance().execute(new Runnable() {
                public void run() {
                    File uploadFile = prepareUploadFile(file);
                    if (uploadFile == null) {
                        WnsLog.e(TAG, "prepare upload file fault.");
                    } else {
                        // The original file name is used as title and in the category even when
                        // the error file is what gets sent.
                        boolean resu = uploadFile(uin, svr, uploadFile, file.getName(), "", "uploadfile_" + file.getName(), backupSvr, batchid, attachInfo);
                        if (!resu) {
                            WnsLog.e(TAG, "uplaod file fault.");
                        }
                    }
                }
            });
        }
        return success;
    }

    /**
     * 准备上传文件；文件不可用或为目录时改为上传一份错误说明文件
     *
     * @return 返回实际要上传的文件
     */
    private static File prepareUploadFile(File file) {
        // Checks run in order: existence, readability, empty regular file, size of 10485760 bytes
        // or more, then directory. The first match decides the message. A directory yields a
        // listing with one line per entry, such as "F\tR\t2048\t\tapp.log". The original file is
        // returned when no check matches, and null only for null input.
        File waitFile = file;
        if (null == waitFile) {
            return null;
        }

        File rootFile = WnsTracer.getLogFilePath();
        String promptMsg = null;
        if (!waitFile.exists()) {
            promptMsg = "wns tips : file [" + waitFile.getPath() + "] not exists";
        } else if (!waitFile.canRead()) {
            promptMsg = "wns tips : file [" + waitFile.getPath() + "] can not access.";
        } else if (waitFile.isFile() && 0 == waitFile.length()) {
            promptMsg = "wns tips : file [" + waitFile.getPath() + "] length = 0";
        } else if (waitFile.length() >= 10 * 1024 * 1024) {
            promptMsg = "wns tips : file [" + waitFile.getPath() + "] length = " + waitFile.length() + " > 10485760 , is too large.";
        } else if (waitFile.isDirectory()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Directory : " + waitFile.getPath() + "\nfile list:\n\n");
            for (File curFile : waitFile.listFiles()) {
                builder.append(curFile.isDirectory() ? "D" : "F").append("\t").append(curFile.canRead() ? "R" : "-").append("\t").append(curFile.length()).append("\t\t").append(curFile.getName()).append("\n");
            }
            promptMsg = builder.toString();
        }

        if (!TextUtils.isEmpty(promptMsg)) {
            WnsLog.e(TAG, "upload error.");
            // The error file lives under WnsTracer's log path, and any earlier copy is deleted
            // before the message is written.
            waitFile = new File(rootFile, "uploadfile.err.txt");
            if (waitFile.exists()) {
                waitFile.delete();
            }
            WnsTracer.writeTagToFile(waitFile, promptMsg);
        }

        return waitFile;
    }

    public static boolean uploadFileAsync(final long uin, final String svr, final File file, final String title,
                                          final String content, final String category, final String backupSvr, final UploadCallback callback) {
        // Bad input is handled on the caller's thread: the call reports -1, calls back with false
        // and returns false. Otherwise the callback fires later on a pool thread.
        if (file == null || !file.exists() || 0 == file.length()) {
            reportFileUpload(uin, HttpRetCode_NO_FILE);
            if (callback != null) {
                callback.onComplete(false);
            }
            return false;
        }
        WnsThreadPool.getInstance().execute(new Runnable() {
            public void run() {
                // A batch id of 0 makes uploadFile derive one from the clock.
                boolean resu = uploadFile(uin, svr, file, title, content, category, backupSvr, 0, "");
                if (resu) {
                    // This adds one statistic for the whole upload on top of the per-piece ones
                    // that uploadFile records.
                    reportFileUpload(uin, HttpRetCode_SUCC);
                } else {
                    reportFileUpload(uin, HttpRetCode);
                }
                if (callback != null) {
                    callback.onComplete(resu);
                }
            }
        });
        return true;
    }

    /**
     * Only uin and the result code vary; cost, sizes, server, port and sequence are fixed. The
     * collector is asked to deliver and flush right away rather than batch the record.
     */
    public static void reportFileUpload(long uin, int srvRet) {
        Statistic statistic = AccessCollector.getInstance().create();
        statistic.setValue(Statistic.ToUIN, uin);
        statistic.setValue(Statistic.CommandId, "feedback.uploadfile");
        statistic.setValue(Statistic.TimeCost, 1);
        statistic.setValue(Statistic.ResultCode_i, srvRet);
        statistic.setValue(Statistic.Detail, "");
        statistic.setValue(Statistic.RequestSize, 0);
        statistic.setValue(Statistic.ResponseSize, 0);
        statistic.setValue(Statistic.ServerIP, "N/A");
        statistic.setValue(Statistic.Port, "0");
        statistic.setValue(Statistic.Sequence, 0);
        AccessCollector.getInstance().collect(statistic);
        AccessCollector.getInstance().forceDeliver();
        AccessCollector.getInstance().flush();
    }

    /**
     * Blocks until done, and returns true only if every piece was sent. It stops at the first
     * failed piece, a network-type change or an IOException. A batchid of 0 becomes the current
     * time in seconds, for example 1234567890123 ms becomes 1234567890.
     */
    public static boolean uploadFile(long uin, String svr, File file, String title, String content,
                                      String category, String backupSvr, long batchid, String attachInfo) {
        if (file == null || !file.exists() || 0 == file.length()) {
        	reportFileUpload(uin, HttpRetCode_NO_FILE);
            return false;
        }
        long fileSize = file.length();
        BufferedInputStream bis = null;
		
		if (0 == batchid) {
			batchid = System.currentTimeMillis() / 1000;
		}
		WnsLog.w(TAG, "uploadFile svr = " + svr + ", batchid = " + batchid + ", attachinfo = " + attachInfo);
        // The buffer is reused, and each piece is copied to an exact-length array so a short last
        // piece is not padded with stale bytes.
        byte[] buffer = new byte[PIECE_SIZE];
        long curOffset=0;
        boolean resu = false;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            int readLen = -1;

            // This snapshot is compared before every piece. A change aborts the upload without
            // recording a statistic.
            NetworkType type = Device.Network.getType();
            if (type == null) {
                type = NetworkType.NONE;
            }
            
            while (-1 != (readLen = bis.read(buffer, 0, buffer.length))) {
                if (type != Device.Network.getType()) {
                    WnsLog.w(TAG, "Network switching, cancel the file send ~_~!, [" + type + "->" + Device.Network.getType() + "]");
                    return false;
                }
                
                byte[] data = new byte[readLen];
                System.arraycopy(buffer, 0, data, 0, data.length);
                resu = sendPassiveData(svr, backupSvr, uin, data, data.length, title, content, category, batchid, attachInfo, fileSize, curOffset);
                if (resu) {
                    reportFileUpload(uin, HttpRetCode_SUCC);
                } else {
                    reportFileUpload(uin, HttpRetCode);
                }
                if (!resu) {
                    return false;
                } else {
                    // The offset advances only after a piece succeeds, so it always equals the
                    // bytes confirmed so far.
                    curOffset += readLen;
                }
            }
        } catch (IOException e) {
            WnsTracer.autoTrace(8, TAG, "", e);
            return false;
        } finally {
            // Runs on every exit path, including the early returns inside the loop.
            DataUtils.closeDataObject(bis);
        }

        // Empty files are rejected above, so the loop runs at least once and resu is the last
        // piece's result, which is true if all pieces succeeded.
        return resu;
    }

    /**
     * 发送被动消息
     */
    private static boolean sendPassiveData(String svr, String backupSvr, long uin, byte[] dataDetail, int len, String title, String content, String category, long batchid, String attachInfo, long total_size, long offset) {
        boolean success = false;

        try {
            WnsCmdReportLog request = new WnsCmdReportLog();
            request.loglist = new ArrayList<LogInfo>();

            LogInfo logInfo = new LogInfo();
            logInfo.time = 0;
            logInfo.uin = (int) uin;
            logInfo.hint1 = 0;
            logInfo.hint2 = 0;
            logInfo.loglevel = 0;
            logInfo.log_detail = "";
            logInfo.log_binary_detail = dataDetail;
            logInfo.offset = (int) offset;
            request.loglist.add(logInfo);

            request.qua = WnsGlobal.getClient().getQUA();
            request.plat = Const.Build.Platform;
            request.version = (short) WnsGlobal.getClient().getRelease();
            request.size = request.loglist.size();

            // The device UID is sent both as bytes and as its ASCII string form.
            request.UID = TicketDB.getDeviceUID(uin);
            request.sUID = Convert.bytesToASCIIString(request.UID);

            request.sFeedbackTitle = title;
            request.sFeedback = content;
            request.category = category;

            request.total_size = (int) total_size;
            request.attach_info = attachInfo;
            request.batchid = batchid;

            byte[] body = WupTool.encodeWup(request);
            // The WUP-encoded request is wrapped by LogReportRequest, and the resulting bytes are
            // what gets POSTed.
            byte[] reportData = new LogReportRequest(uin, body, true, false).executeRequest(0, true);

            success = doSend(svr, backupSvr, "POST", reportData);
        } catch (Exception e) {
            // An exception here leaves HttpRetCode at its previous value, so the failure report
            // may carry an older code.
            success = false;
            WnsTracer.autoTrace(8, TAG, "", e);
        }

        return success;
    }

    /**
     * The backup is tried only when the primary fails and a backup URL is given. HttpRetCode ends
     * up holding the code of the last attempt.
     */
    private static boolean doSend(String url, String backupSvr, String method, byte[] reportData) {
        boolean resu;
        resu = doAutoWapSend(url, null, method, reportData); // 先用正常上网上传

        if (!resu && backupSvr != null) {
            resu = doAutoWapSend(backupSvr, null, method, reportData); // 再用备用服务器上传

        }
        return resu;
    }

    /**
     * In NeverTry mode a direct request is tried first. If it fails on a WAP network, a second
     * request goes through the default proxy. Whichever succeeds is stored in proxyMode, and if
     * neither does the mode stays NeverTry so the next call probes again. Once set, Direct or
     * ViaProxy is used alone, with no fallback to the other route. Both timeouts are passed as
     * 60000.
     */
    private static boolean doAutoWapSend(String serverUrl, String redirectHost, String method, byte[] reportData) {
        boolean resu = false;

        switch (proxyMode) {
            case NeverTry:
                // first try direct, then choose the best
                HttpRetCode = Http.doRequest(serverUrl, method, reportData, false, null, 60000, 60000,
                        redirectHost);
                resu = Http.isSuccess(HttpRetCode);
                if (resu) {
                    proxyMode = Http.HttpProxyMode.Direct;
                } else if (NetworkDash.isWap()) {
                    HttpRetCode = Http.doRequest(serverUrl, method, reportData, false, Http.HttpProxy.Default, 60000,
                            60000, redirectHost);
                    resu = Http.isSuccess(HttpRetCode);
                    if (resu) {
                        proxyMode = Http.HttpProxyMode.ViaProxy;
                    }
                }
                break;

            case Direct:
                HttpRetCode = Http.doRequest(serverUrl, method, reportData, false, null, 60000, 60000, redirectHost);
                resu = Http.isSuccess(HttpRetCode);
                break;
            case ViaProxy:
                HttpRetCode = Http.doRequest(serverUrl, method, reportData, false, Http.HttpProxy.Default, 60000, 60000,
                        redirectHost);
                resu = Http.isSuccess(HttpRetCode);
                break;
            default:
                break;
        }
        return resu;
    }
}
