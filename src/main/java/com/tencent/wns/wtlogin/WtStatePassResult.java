/*
 * Result of a state-pass task. WtStatePassTask.run fills the error code, action and user account
 * whenever the helper's answer is not the pending 257. The remaining fields hold what the helper
 * callback reports and are plain stored values.
 */
package com.tencent.wns.wtlogin;

/**
 * 状态通行结果, filled from WtBaseHelper.HelperCallback.onStatePassResult.
 */
public class WtStatePassResult extends WtBaseResult
{
	private int action;
	private String userAccount;
	private byte[] appName;
	/**
	 * Unlike WtLoginResult, errMsg is raw bytes rather than a String, so decoding is left to the
	 * reader.
	 */
	private byte[] errMsg;
	private long time;
	/**
	 * The outer array and its rows are stored by reference, with no copy.
	 */
	private byte[][] data;

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public String getUserAccount()
	{
		return userAccount;
	}

	public void setUserAccount(String userAccount)
	{
		this.userAccount = userAccount;
	}

	public byte[] getAppName()
	{
		return appName;
	}

	public void setAppName(byte[] appName)
	{
		this.appName = appName;
	}

	public byte[] getErrMsg()
	{
		return errMsg;
	}

	public void setErrMsg(byte[] errMsg)
	{
		this.errMsg = errMsg;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public byte[][] getData()
	{
		return data;
	}

	public void setData(byte[][] data)
	{
		this.data = data;
	}
}
