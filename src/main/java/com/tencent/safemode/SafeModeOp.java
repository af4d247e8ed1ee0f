package com.tencent.safemode;

import android.content.Context;

import com.tencent.base.debug.TraceLevel;

import java.io.File;
import java.io.IOException;

/**
 * Wipes the app's data folder.
 */
public class SafeModeOp {

    /**
     * Deletes everything under the app's data folder except entries named in keepNames, which are
     * neither deleted nor entered; a folder goes when it is empty afterwards. Links are removed,
     * never followed. Errors are swallowed.
     */
    public static void cleanApplicationData(Context c, String... keepNames) {
        try {
            // A null c is caught and traced like any other error.
            File dataDir = new File(c.getApplicationInfo().dataDir);
            clean(dataDir, keepNames);
        } catch (Throwable e) {
            SafeModeLog.trace(TraceLevel.ERROR, "SafeModeOp", "cleanApplicationData failed", e);
        }
    }

    private static void clean(File dir, String[] keepNames) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Kept names match at any depth, so an entry with a kept name inside a subfolder
            // survives too.
            if (isKept(child.getName(), keepNames)) {
                continue;
            }
            try {
                // A link to a folder is deleted as a file, so the contents of its target stay.
                if (child.isDirectory() && !isLink(child)) {
                    clean(child, keepNames);
                    String[] left = child.list();
                    // A folder that still holds kept entries or undeletable files stays.
                    if (left != null && left.length == 0) {
                        child.delete();
                    }
                } else {
                    child.delete();
                }
            } catch (Throwable e) {
                // go on with the rest
            }
        }
    }

    /**
     * A link's real path is not its own name in its (real) parent folder.
     */
    private static boolean isLink(File f) throws IOException {
        // Only the parent is canonicalised, so links above f cancel out and only f itself decides.
        File real = new File(f.getParentFile().getCanonicalFile(), f.getName());
        return !real.equals(f.getCanonicalFile());
    }

    private static boolean isKept(String name, String[] keepNames) {
        if (keepNames != null) {
            for (String keep : keepNames) {
                if (name.equals(keep)) {
                    return true;
                }
            }
        }
        return false;
    }
}
