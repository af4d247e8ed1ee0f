/*
 * True only when external storage is mounted; read-only media count as not mounted.
 */
package com.tencent.base.os.info;

import android.os.Environment;

public class StorageDash {
	public static boolean hasExternal() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
