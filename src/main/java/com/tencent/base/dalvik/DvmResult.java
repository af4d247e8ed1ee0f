/*
 * Maps integer status codes from the native LinearAlloc resize call to enum constants, each
 * carrying a readable message. fromError scans the constants in declaration order and returns the
 * first whose code matches, falling back to UNKNOWN.
 */
package com.tencent.base.dalvik;

public final class DvmResult {
    public static enum LinearAllocResult {
        FAIL_NO_NATIVE_LIB(-999, "cannot load the native library"),
        SUCCESS(0, "success"),
        /**
         * LinearAllocCrack also returns SUCCESS_NO_NEED without any native call, on API 11 and
         * above or when the requested size is under 5 MB.
         */
        SUCCESS_NO_NEED(-1, "LinearAlloc size isn't less than yours"),
        FAIL_READING_SELF_MMAP(-2, "fail to read self mmap"),
        FAIL_FIND_HEAP_OR_LINEAR_ALLOC(-3, "cannot find heap or LinearAlloc"),
        FAIL_NO_LIBDVM(1, "cannot find libdvm.so"),
        FAIL_NO_GDVM(2, "cannot find gDvm"),
        FAIL_NO_LIBCUTILS(3, "cannot find libcutils.so"),
        FAIL_NO_ASHMEM_CREATE(4, "cannot find ASHMEM_CREATE func"),
        FAIL_INVALID_PARAM(5, "invalid param"),
        FAIL_NO_LINEARALLOC_IN_HEAP(6, "cannot find LinearAlloc in Heap"),
        FAIL_CANNOT_REMAP(7, "cannot remap the old buffer"),
        FAIL_CANNOT_ASHMEM_CREATE(8, "cannot create new ashmem region"),
        /**
         * This constant shares code 8 with FAIL_CANNOT_ASHMEM_CREATE, which is declared earlier,
         * so fromError(8) returns FAIL_CANNOT_ASHMEM_CREATE.
         */
        FAIL_CANNOT_MMAP(8, "cannot create new mmap"),
        UNKNOWN(Integer.MIN_VALUE, "unknown result");

        int mError;
        String mMessage;

        LinearAllocResult(int error, String msg) {
            mError = error;
            mMessage = msg;
        }

        public int getError() {
            return mError;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * Linear search over values(). Any code not listed, for example 9, yields UNKNOWN.
         */
        public static LinearAllocResult fromError(int error) {
            for (LinearAllocResult currResu : values()) {
                if (currResu.getError() == error) {
                    return currResu;
                }
            }

            return UNKNOWN;
        }
    } // LinearAllocResult
}
