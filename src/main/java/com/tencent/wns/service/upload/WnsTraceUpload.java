/*
 * Uploads a time-bounded trace log on a shared thread pool and reports the boolean outcome to an
 * optional callback. The static send helpers build an instance and call start, which queues run on
 * WnsThreadPool. The constructors normalize the time window before any of that happens. run asks
 * WnsTracer for a report file covering the window that ends at endTime. It then passes that file,
 * with title, content, category, batch id and attach info, to WnsUploader.uploadFile, which tries
 * the primary server and then the backup.
 */
package com.tencent.wns.service.upload;

import com.tencent.base.os.WnsThreadPool;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.debug.WnsTracer;

import java.io.File;

/**
 * 此处开启一个线程用于发送日志文件到调试IDC<br>
 */
public class WnsTraceUpload implements Runnable {

    private static final String TAG = "TraceSender";

    private long uin = 999L;
    private String serverUrl;
    private String backupServerUrl;
    /**
     * Both constructors overwrite these -1 defaults, and checkTimespan treats any non-positive
     * value as unspecified.
     */
    private long startTime = -1L; 
    private long endTime = -1L;
    private int level = -1;
    private String title;
    private String content;
    private UploadCallback listener;
    private String category;
    private long batchid = 0L;
    private String attachInfo;

    /**
     * send trace log to wns debug server
     */
    public static void send(long uin, String serverUrl, String backupServerUrl, long startTime, long endTime, int level, long batchid, String attachinfo) {
        // This variant has no title, content, category or listener, so those stay null and no
        // completion is reported.
        new WnsTraceUpload(uin, serverUrl, backupServerUrl, startTime, endTime, level, batchid, attachinfo).start();
    }

    public static void send(long uin, String serverUrl, String backupServerUrl, long startTime, long endTime, int level, String title, String content, int sendSize, String category, long batchid, String attachInfo, UploadCallback listener) {
        new WnsTraceUpload(uin, serverUrl, backupServerUrl, startTime, endTime, level, title, content, sendSize, category, batchid, attachInfo, listener).start();
    }

    public WnsTraceUpload(long uin, String serverUrl, String backupServerUrl, long startTime, long endTime, int level, long batchid, String attachInfo) {
        this.uin = uin;
        this.serverUrl = serverUrl;
        this.backupServerUrl = backupServerUrl;
        this.startTime = startTime;
        this.endTime = endTime;
        this.level = level;
        this.batchid = batchid;
        this.attachInfo = attachInfo;
        checkTimespan();
    }

    public WnsTraceUpload(long uin, String serverUrl, String backupServerUrl, long startTime, long endTime, int level, String title, String content, int sendSize, String category, long batchid, String attachinfo, UploadCallback listener) {
        this.uin = uin;
        this.serverUrl = serverUrl;
        this.backupServerUrl = backupServerUrl;
        this.startTime = startTime;
        this.endTime = endTime;
        this.level = level;
        this.title = title;
        this.content = content;
        this.listener = listener;
        this.category = category;
        this.batchid = batchid;
        this.attachInfo = attachinfo;
        checkTimespan();
    }

    /**
     * The swap runs before the defaults are filled in, so a missing bound is never swapped. For
     * example, 5000 and 1000 become 1000..5000. With both bounds 0, end becomes now and start
     * becomes now - 86400000, which is one day. With start -1 and end 100, start becomes 100 -
     * 86400000.
     */
    private void checkTimespan() {
        if (startTime > endTime) {
            long temp = startTime;
            startTime = endTime;
            endTime = temp;
        }
        if (endTime > System.currentTimeMillis()) {
        }
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }
        if (startTime <= 0) {
            startTime = endTime - 24 * 3600 * 1000;// 一天的数据
        }

    }

    /**
     * Returns at once, and the upload runs later on a pool thread. run reads whatever field values
     * are set when that thread executes it.
     */
    public void start() {
        WnsThreadPool.getInstance().execute(this);
    }

    @Override
    public void run() {
        WnsLog.i(TAG, "BEGIN TraceUpload of " + this.getUin() + " with SERVER = " + serverUrl);
        // The window passed on is the span that ends at endTime and has length |end - start|, so
        // the order of the fields does not matter here.
        File file = WnsTracer.prepareReportLogFileByTime(getEndTime(), Math.abs(getEndTime() - getStartTime()));
        WnsLog.i(TAG, String.format("Upload LogTime from [%s] to [%s]", WnsTracer.printTimeStr(getEndTime()) ,   WnsTracer.printTimeStr(getStartTime())  ));
        // A null, missing or zero-length file skips the upload.
        if (null != file && file.exists() && file.length() != 0) {
            // The upload is synchronous on this pool thread. It is false if any piece fails, if
            // the network type changes mid-upload, or if reading fails.
            boolean resu = WnsUploader.uploadFile(uin, getServerUrl(), file, title, content, category, getBackupServerUrl(), getBatchid(), getAttachInfo());
            if (null != listener) {
            	listener.onComplete(resu);
            }
        } else {
            // file may be null here, in which case the log shows "null".
            WnsLog.e(TAG, "END TraceUpload of " + this.getUin() + " With File Error : " + file);
            if (null != listener) {
            	listener.onComplete(false);
            }
        }
    }

    public long getUin() {
        return uin;
    }

    public void setUin(long uin) {
        this.uin = uin;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getBackupServerUrl() {
        return backupServerUrl;
    }

    public void setBackupServerUrl(String backupServerUrl) {
        this.backupServerUrl = backupServerUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getBatchid() {
        return batchid;
    }

    public void setBatchid(long batchid) {
        this.batchid = batchid;
    }

    public String getAttachInfo() {
        return attachInfo;
    }

    public void setAttachInfo(String attachInfo) {
        this.attachInfo = attachInfo;
    }

}
