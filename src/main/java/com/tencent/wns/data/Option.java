package com.tencent.wns.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.base.Global;

/**
 * Small persistent settings of the library, in one SharedPreferences file. put* and remove hand
 * back one shared editor, so both Option.putX(..).commit() and Option.putX(..); Option.commit()
 * save the change.
 */
public final class Option {

    private static final String NAME = "wns_option";

    /**
     * Cached with the editor so that every put* shares one editor until the preferences object
     * changes. Guarded by the class lock of the synchronized methods.
     */
    private static SharedPreferences preferences;

    private static SharedPreferences.Editor editor;

    private Option() {
    }

    private static SharedPreferences preferences() {
        // Needs Global's context to be set; every getter and setter goes through here.
        return Global.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The editor is made again only when the preferences object changes (a new context).
     */
    private static SharedPreferences.Editor editor() {
        SharedPreferences p = preferences();
        // Compared by identity. Changes put but not committed before a swap stay on the old
        // editor, and a later commit does not save them.
        if (editor == null || p != preferences) {
            preferences = p;
            editor = p.edit();
        }
        return editor;
    }

    /**
     * Reads always go to the preferences themselves, so changes not yet committed on the shared
     * editor are not seen.
     */
    public static synchronized String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static synchronized long getLong(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    public static synchronized int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static synchronized SharedPreferences.Editor putString(String key, String value) {
        return editor().putString(key, value);
    }

    public static synchronized SharedPreferences.Editor putLong(String key, long value) {
        return editor().putLong(key, value);
    }

    public static synchronized SharedPreferences.Editor putInt(String key, int value) {
        return editor().putInt(key, value);
    }

    public static synchronized SharedPreferences.Editor remove(String key) {
        return editor().remove(key);
    }

    /**
     * commit writes before returning and reports success. apply returns at once and writes later.
     */
    public static synchronized boolean commit() {
        return editor().commit();
    }

    public static synchronized void apply() {
        editor().apply();
    }
}
