package com.tencent.base.debug;

/**
 * Trace level bits; a file trace level is a mask of them.
 */
public interface TraceLevel {
	int VERBOSE = 1;

	int DEBUG = 2;

	int INFO = 4;

	int WARN = 8;

	int ERROR = 16;

	int ASSERT = 32;

	int ALL = 63;
}
