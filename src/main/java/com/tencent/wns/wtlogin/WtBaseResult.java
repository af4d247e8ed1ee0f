package com.tencent.wns.wtlogin;

/**
 * 登陆任务结果基类
 * errCode is the converted wtlogin code: 0 is success; 257 (pending) is never stored here.
 */
public class WtBaseResult
{
	/**
	 * Defaults to 0, which reads as success until setErrCode is called.
	 */
	private int errCode;

	public WtBaseResult()
	{
	}

	public int getErrCode()
	{
		return errCode;
	}

	public void setErrCode(int errCode)
	{
		this.errCode = errCode;
	}
}
