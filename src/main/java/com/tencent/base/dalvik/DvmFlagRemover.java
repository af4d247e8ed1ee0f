/*
 * Deletes the file at a given path when it exists; a null or empty path and a failed delete are
 * silently ignored.
 */
package com.tencent.base.dalvik;

import android.text.TextUtils;

import java.io.File;

public class DvmFlagRemover {

    public DvmFlagRemover() {

    }

    public void removeFlag(String flagFilePath) {
        if (!TextUtils.isEmpty(flagFilePath)) {
            File flagFile = new File(flagFilePath);
            if (flagFile.exists()) {
                flagFile.delete();
            }
        }
    }

}
