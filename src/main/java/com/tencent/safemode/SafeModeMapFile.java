/*
 * Readers and writers share one in-memory Properties map, loaded once in the constructor. Puts
 * change only that map until commit writes the whole map out. An instance already built does not
 * see later changes another process makes to the file.
 */
package com.tencent.safemode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A small persistent map. Values are kept as text (a Properties file), so every typed get parses
 * them; a missing or unparsable value gives the default. commit writes a temp file and renames it,
 * because two processes share the file. Without a path it lives in memory only.
 */
public class SafeModeMapFile {

    private final String path;

    private final Properties map = new Properties();

    public SafeModeMapFile() {
        this(null);
    }

    public SafeModeMapFile(String path) {
        this.path = path;
        // A null path or a path that is not a file leaves the map empty. A file that fails to load
        // also leaves it empty rather than half read.
        if (path != null && new File(path).isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(path);
                map.load(in);
            } catch (Exception e) {
                map.clear();
            } finally {
                close(in);
            }
        }
    }

    public int getInt(String key, int def) {
        try {
            // A missing key gives null, and parseInt(null) throws NumberFormatException, so it
            // also falls back to def.
            return Integer.parseInt(map.getProperty(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            // Same rule as getInt: missing or non-numeric text gives def.
            return Long.parseLong(map.getProperty(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getString(String key, String def) {
        return map.getProperty(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        String v = map.getProperty(key);
        // Only the exact texts "true" and "false" are recognised; e.g. "TRUE" or "1" gives def.
        if ("true".equals(v)) {
            return true;
        }
        return "false".equals(v) ? false : def;
    }

    public void putInt(String key, int value) {
        map.setProperty(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        map.setProperty(key, String.valueOf(value));
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.setProperty(key, value);
        }
    }

    public void putBoolean(String key, boolean value) {
        map.setProperty(key, String.valueOf(value));
    }

    public SafeModeMapFile clear() {
        map.clear();
        return this;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void commit() {
        if (path == null) {
            return;
        }
        File file = new File(path);
        File temp = new File(path + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            map.store(out, null);
            // Closed before the rename so all bytes are in the temp file; out is set to null so
            // the finally block does not close it again.
            out.close();
            out = null;
            // The main file changes only through this rename, so it holds either the old store or
            // the complete new one. A failed rename leaves it as it was.
            if (!temp.renameTo(file)) {
                temp.delete();
            }
        } catch (Exception e) {
            // Any write error leaves the main file untouched and discards the temp file.
            temp.delete();
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
