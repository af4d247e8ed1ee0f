package com.tencent.base.util;

public class Utils {
    public static class Bit {
        /**
         * True when every bit of mask is set in value.
         */
        public static boolean has(int value, int mask) {
            // A zero mask is always true. For example, has(6, 2) is true and has(6, 3) is false.
            return (value & mask) == mask;
        }
    }
}
