package com.tencent.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it; false for null, a missing file or a
     * failed delete.
     */
    public static boolean deleteFile(File f) {
        if (f == null || !f.exists()) {
            return false;
        }
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // listFiles gives null on an I/O error. The folder delete below then fails and returns
            // false.
            if (children != null) {
                for (File child : children) {
                    // Children's results are ignored. Any child left behind makes the parent's
                    // delete fail instead.
                    deleteFile(child);
                }
            }
        }
        return f.delete();
    }

    /**
     * Java-serialises o into f (parent folders created); false on any error.
     */
    public static boolean writeObj2File(File f, Object o) {
        ObjectOutputStream out = null;
        try {
            File parent = f.getParentFile();
            if (parent != null) {
                // The mkdirs result is ignored, because a missing folder shows up as the stream's
                // failure below.
                parent.mkdirs();
            }
            out = new ObjectOutputStream(new FileOutputStream(f));
            out.writeObject(o);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            DataUtils.closeDataObject(out);
        }
    }

    /**
     * Null for a missing or empty file; a file that does not deserialise throws, so the caller can
     * drop it.
     */
    public static Object readObjFromFile(File f) throws IOException, ClassNotFoundException {
        // Empty files are skipped because ObjectInputStream throws on a stream with no header.
        if (f == null || !f.isFile() || f.length() == 0) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
