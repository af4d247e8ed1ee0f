/*
 * Base for one login or registration operation. start() hands the task to WtHelper's executor,
 * which runs run(); that method is empty here. finish() delivers a result to the primary listener
 * first and then to each appended listener, in the order they were added. The account and app id
 * together form the task id.
 */
package com.tencent.wns.wtlogin;

import java.util.ArrayList;
import java.util.List;

/**
 * 登陆任务基类
 * 每笔登陆,注册等操作都对应一个Task实例
 * 
 */
public class WtBaseTask implements Runnable
{
	protected static final String TAG = "WtBaseTask";
	private List<WtBaseListener> appendListeners;
	private WtBaseListener listener;
	/**
	 * Set when the task object is created. It can be overwritten through setBeginTime.
	 */
	private long beginTime = System.currentTimeMillis();
	private String nameAccount;
	private long appId;

	public String getTaskId()
	{
		// Concatenates '#', the account and the app id. For example, account "abc" with app id 7
		// gives "#abc#7", and a null account yields "#null#7".
		return '#' + getNameAccount() 
				+ '#' + getAppId();
	}

	public WtBaseTask()
	{
	}

	@Override
	public void run()
	{

	}

	public void start()
	{
		WtHelper.getInstance().execute(this);
	}

	public void finish(final WtBaseResult result)
	{
		if (listener != null)
		{
			listener.onTaskComplete(this, result);
		}

		if (appendListeners != null)
		{
			for (WtBaseListener appendListener : appendListeners)
			{
				appendListener.onTaskComplete(this, result);
			}
		}
	}

	public String getNameAccount()
	{
		return nameAccount;
	}

	public void setNameAccount(String nameAccount)
	{
		this.nameAccount = nameAccount;
	}

	public long getAppId()
	{
		return appId;
	}

	public void setAppId(long appId)
	{
		this.appId = appId;
	}

	public long getBeginTime()
	{
		return beginTime;
	}

	public void setBeginTime(long beginTime)
	{
		this.beginTime = beginTime;
	}

	public WtBaseListener getListener()
	{
		return listener;
	}

	public void setListener(WtBaseListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Lazily creates the extra-listener list under the task's lock. The same listener may be added
	 * more than once, and it is then notified once per addition.
	 */
	public void appendListener(WtBaseListener listener)
	{
		synchronized (this)
		{
			if (appendListeners == null)
			{
				appendListeners = new ArrayList<WtBaseListener>();
			}

			appendListeners.add(listener);
		}
	}

	/**
	 * Removes only one occurrence, and only from the appended listeners, never the primary one.
	 */
	public void removeListener(WtBaseListener callback)
	{
		synchronized (this)
		{
			if (appendListeners != null)
			{
				appendListeners.remove(callback);
			}
		}
	}
}
