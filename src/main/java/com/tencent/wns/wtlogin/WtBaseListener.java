/*
 * Callback through which a finished login task hands back both the task and its result.
 */
package com.tencent.wns.wtlogin;

/**
 * 登陆任务完成回调
 */
public interface WtBaseListener
{
	void onTaskComplete(WtBaseTask task, WtBaseResult result);
}
