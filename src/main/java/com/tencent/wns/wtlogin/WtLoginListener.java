package com.tencent.wns.wtlogin;

/**
 * Listener of login tasks: only login tasks ("Login#...") end with a WtLoginResult.
 */
public abstract class WtLoginListener implements WtBaseListener
{
	@Override
	public final void onTaskComplete(WtBaseTask task, WtBaseResult result)
	{
		// A task or result that is not a login one throws ClassCastException here, so register
		// this only for login tasks.
		onWtLoginComplete((WtLoginTask) task, (WtLoginResult) result);
	}

	public abstract void onWtLoginComplete(WtLoginTask task, WtLoginResult result);
}
