/*
 * Carries what a login task yields beyond the inherited error code: the account, the A2 ticket, a
 * message and a verify-code picture. Each field is set and read on its own, and nothing links
 * them. toString builds a log line from them.
 */
package com.tencent.wns.wtlogin;

import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;

/**
 * 登陆结果: account, tickets, message and, when one is asked for, the verify-code picture.
 */
public class WtLoginResult extends WtBaseResult
{
	private AccountInfo accountInfo;
	/**
	 * Stays null when no ticket came back; toString then prints <NULL> in its place.
	 */
	private A2Ticket a2Ticket;
	private String errMsg;
	/**
	 * The setter stores the array it is given, so the caller and this result share the same bytes.
	 */
	private byte[] verifyCodeImage;

	public AccountInfo getAccountInfo()
	{
		return accountInfo;
	}

	public void setAccountInfo(AccountInfo accountInfo)
	{
		this.accountInfo = accountInfo;
	}

	public A2Ticket getA2Ticket()
	{
		return a2Ticket;
	}

	public void setA2Ticket(A2Ticket a2Ticket)
	{
		this.a2Ticket = a2Ticket;
	}

	public String getErrMsg()
	{
		return errMsg;
	}

	public void setErrMsg(String errMsg)
	{
		this.errMsg = errMsg;
	}

	public byte[] getVerifyCodeImage()
	{
		return verifyCodeImage;
	}

	public void setVerifyCodeImage(byte[] verifyCodeImage)
	{
		this.verifyCodeImage = verifyCodeImage;
	}

	/**
	 * For logs: no ticket bytes, only whether a ticket is there.
	 */
	@Override
	public String toString()
	{
		// A null accountInfo gives account=null and uin=0 instead of a NullPointerException.
		return "WtLoginResult [errCode=" + getErrCode()
				+ ", account=" + (accountInfo == null ? null : accountInfo.getNameAccount())
				+ ", uin=" + (accountInfo == null ? 0 : accountInfo.getUin())
				+ ", ticket=" + (a2Ticket == null ? "<NULL>" : "<OK>")
				+ ", errMsg=" + errMsg + "]";
	}
}
