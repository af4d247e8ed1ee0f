/*
 * Initializes Global once when the process starts. It passes a host interface whose methods are
 * all placeholders: the getters return null or 0, and the void callbacks do nothing.
 */
package com.tencent.base;

import android.app.Application;

import java.util.Map;

/**
 * 底层依赖的Application类
 * 统一管理底层初始化工作
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		//初始化Global
		Global.HostInterface hostInterface = new Global.HostInterface() {

			public String getVersionName()
			{
				return null;
			}

			public int getVersionCode()
			{
				return 0;
			}

			public void showDialog(String title, String content)
			{
				
			}

			public Map<String, String> getBusiDeviceinfos()
			{
				return null;
			}

			public void mailLog(String title, String content)
			{
				
			}

			public int getForegroundNotiIcon()
			{
				return 0;
			}

			public Global.AbstractZZReport getZZReport()
			{
				return null;
			}

			public void setCrashReportUserID(String uin)
			{
				
			}
		};
		// Global.init receives this Application instance, and runs only after super.onCreate has
		// returned.
		Global.init(this, hostInterface);
	}
}
