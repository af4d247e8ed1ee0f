/*
 * Null-or-empty check; whitespace-only text counts as not empty.
 */
package com.tencent.base.util;

public class StrUtils {
    public static boolean isTextEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
