/*
 * Holds each value one registration step reports, on top of the inherited error code. Every field
 * has a plain getter and setter, and none is checked or derived from another, so whoever fills the
 * result decides which fields mean something for a given type and action.
 */
package com.tencent.wns.wtlogin;

/**
 * 注册结果, one field per value of WtBaseHelper.HelperCallback.onRegisterResult.
 */
public class WtRegResult extends WtBaseResult
{
	private int hasError;
	private int type;
	private int action;
	private String msg;
	private int nextChkTime;
	private int totalTime;
	/**
	 * uin is the only long among the numeric fields; the others are ints.
	 */
	private long uin;
	/**
	 * superSig and pic keep the arrays handed to their setters, so changes made by the caller
	 * afterwards show through here.
	 */
	private byte[] superSig;
	private String mobile;
	private String url;
	/**
	 * Picture bytes are kept as given, with no copy or decoding.
	 */
	private byte[] pic;

	public int getHasError()
	{
		return hasError;
	}

	public void setHasError(int hasError)
	{
		this.hasError = hasError;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public int getNextChkTime()
	{
		return nextChkTime;
	}

	public void setNextChkTime(int nextChkTime)
	{
		this.nextChkTime = nextChkTime;
	}

	public int getTotalTime()
	{
		return totalTime;
	}

	public void setTotalTime(int totalTime)
	{
		this.totalTime = totalTime;
	}

	public long getUin()
	{
		return uin;
	}

	public void setUin(long uin)
	{
		this.uin = uin;
	}

	public byte[] getSuperSig()
	{
		return superSig;
	}

	public void setSuperSig(byte[] superSig)
	{
		this.superSig = superSig;
	}

	public String getMobile()
	{
		return mobile;
	}

	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public byte[] getPic()
	{
		return pic;
	}

	public void setPic(byte[] pic)
	{
		this.pic = pic;
	}
}
