/*
 * Builds RuntimeExceptions, typed as Exception, carrying a given message or an empty one.
 */
package com.tencent.base.util;

public class ExceptionUtil {
    public static Exception here(final String str) {
        return new RuntimeException(str);
    }

    public static Exception here() {
        return new RuntimeException(""); // NOPMD
    }
}
