/*
 * Stand-in for libnetworkbase_v1.3, the base library (another product's binary) that
 * com.tencent.wns.network.ConnectionImpl loads before libwnsnetwork_v1.3. Nothing calls into it:
 * it only has to exist and load, because ConnectionImpl needs both loads to succeed. The
 * connection code lives in wnsnetwork.c.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	(void) vm;
	(void) reserved;
	return JNI_VERSION_1_6;
}
