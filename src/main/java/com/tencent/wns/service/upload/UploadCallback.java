package com.tencent.wns.service.upload;

/**
 * Outcome of a log or file upload.
 */
public interface UploadCallback {
    /**
     * False on failure; no error detail is passed.
     */
    void onComplete(boolean success);
}
