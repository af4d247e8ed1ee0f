package com.tencent.safemode;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Safe mode's counters and flags in the shared preferences "safe_mode_pre", opened afresh on
 * every access in multi-process mode so the other process's writes are seen. Writers return an
 * editor holding the one change; callers commit it.
 */
public class SafeModePre {

    private static final String NAME = "safe_mode_pre";

    // the counters; flags (ENABLE, ENTER_NOW*, LastRepairItems, REPORT_RECORD, ...) are kept
    private static final String[] COUNTERS = { "CRASH_COUNT", "B2_FAIL_COUNT" };

    @SuppressWarnings("deprecation")
    private static SharedPreferences pre() {
        Context c = SafeModeManagerClient.getContext();
        // This is null before a context is known. The getters then return def.
        return c == null ? null : c.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
    }

    public static boolean getBoolean(String key, boolean def) {
        SharedPreferences p = pre();
        return p == null ? def : p.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        SharedPreferences p = pre();
        return p == null ? def : p.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        SharedPreferences p = pre();
        return p == null ? def : p.getLong(key, def);
    }

    public static String getString(String key, String def) {
        SharedPreferences p = pre();
        return p == null ? def : p.getString(key, def);
    }

    /**
     * Writers need the context to be set, because unlike the getters they have no null fallback.
     */
    public static SharedPreferences.Editor putBoolean(String key, boolean value) {
        return pre().edit().putBoolean(key, value);
    }

    public static SharedPreferences.Editor putInt(String key, int value) {
        return pre().edit().putInt(key, value);
    }

    public static SharedPreferences.Editor putString(String key, String value) {
        return pre().edit().putString(key, value);
    }

    public static SharedPreferences.Editor remove(String key) {
        return pre().edit().remove(key);
    }

    /**
     * Resets the counters: crash and login-failure counts and one per scene.
     */
    public static void removeAllExceptTag() {
        SharedPreferences p = pre();
        if (p == null) {
            return;
        }
        SharedPreferences.Editor editor = p.edit();
        // Keys not listed here survive. A new counter key must be added to COUNTERS to be reset.
        for (String key : COUNTERS) {
            editor.remove(key);
        }
        for (SafeModeConst.SafeModeScene scene : SafeModeConst.SafeModeScene.values()) {
            // Scene names double as keys, so renaming a scene leaves its stored count behind.
            editor.remove(scene.name());
        }
        // commit writes synchronously, so the reset is on disk when this returns.
        editor.commit();
    }
}
