/*
 * Static helpers that read the version code of this or another installed package, and this app's
 * ApplicationInfo, from the package manager. They return 0 or null when the context is null or the
 * lookup fails.
 */
package com.tencent.wns.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppUtil {
	/**
	 * Returns 0 when the context is null or when the lookup throws anything.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		if (context != null) {
			try {
				PackageInfo packageInfo = context
						.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionCode = packageInfo.versionCode;
			} catch (Throwable e) {

			}
		}

		return versionCode;
	}
	
	/**
	 * Also returns 0 for an empty package name or a package that is not installed.
	 */
	public static int getVersionCode(Context context, String pkgName) {
		int versionCode = 0;
		if (context != null && !TextUtils.isEmpty(pkgName)) {
			try {
				PackageInfo packageInfo = context
						.getPackageManager()
						.getPackageInfo(pkgName, 0);
				versionCode = packageInfo.versionCode;
			} catch (Throwable e) {

			}
		}

		return versionCode;
	}

	/**
	 * Looks up this app with the given flags; null when the context is null or the package is not
	 * found.
	 */
	public static ApplicationInfo getAppInfoWithFlags(Context context, int flags) {

		ApplicationInfo appInfo = null;

		if (context != null) {

			try {
				appInfo = context.getPackageManager().getApplicationInfo(
						context.getPackageName(),
						flags);
				return appInfo;
			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}
		}

		return appInfo;

	}

	/**
	 * Skips the package manager and returns the context's own ApplicationInfo; the result is null
	 * only for a null context.
	 */
	public static ApplicationInfo getSimpleAppInfo(Context context) {

		ApplicationInfo appInfo = null;

		if (context != null) {

			appInfo = context.getApplicationInfo();
		}

		return appInfo;

	}
}
