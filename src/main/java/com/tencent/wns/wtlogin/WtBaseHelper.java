/*
 * Wraps the wtlogin SDK helper so that each login, ticket, registration and QR-code request made
 * here reports back through one HelperCallback. Request methods build a WUserSigInfo (for most
 * login and sync paths, with the configured domains and an extra sig-map bit) and call the SDK.
 * Their return codes go through convertErrorCode. The SDK's result overrides then pass their data
 * to onLoginResult, onRegisterResult or onStatePassResult, which forward it to the callback set in
 * the constructor. When no callback is set, those results are dropped.
 */
package com.tencent.wns.wtlogin;

import android.content.Context;
import android.content.Intent;

import com.tencent.base.util.StrUtils;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.service.WnsGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oicq.wlogin_sdk.request.WFastLoginInfo;
import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;
import oicq.wlogin_sdk.tools.ErrMsg;
import oicq.wlogin_sdk.tools.util;

/**
 * Implements Const.WtLogin for the APPID_*, REG_*, STATEPASS_* and DefTimeout constants used below
 * without qualification.
 */
public class WtBaseHelper extends WtloginHelper implements Const.WtLogin
{
	public static final int ASYNC = 0;
	public static final int MAINSIGMAP = 37088;
	/**
	 * Target of all forwarded results. It may be null, and every forwarding method checks for that
	 * before calling it.
	 */
	private HelperCallback callback;

	public static interface HelperCallback
	{
		/**
		 * 登录结果回调
		 * 
		 * @param userAccount
		 *            当前操作的账号,可以是Q号也可以是手机号
		 * @param appId
		 *            被登录的 APPID
		 * @param subAppId
		 *            被登录的 子 APPID
		 * @param userSigInfo
		 *            存放登录信息，登录从此结构中获取当前的操作信息
		 * @param fastLoginInfo
		 *            跨域登录后返回的信息
		 * @param verifyCode
		 *            输入验证码时需要从该变量中来
		 * @param errCode
		 *            登录错误码
		 * @param async
		 *            是否由sync()发起的同步登录
		 * @param errMsg
		 *            错误信息
		 */
		void onLoginResult(String userAccount, long appId, long subAppId,
				WUserSigInfo userSigInfo, WFastLoginInfo fastLoginInfo,
				byte[] verifyCode, int errCode, boolean async, String errMsg);

		/**
		 * 注册操作的回调
		 * 
		 * @param reason
		 *            注册操作类型
		 * @param subReason
		 *            注册操作子类型
		 * @param errCode
		 *            注册错误码 0为成功 其他值为失败
		 * @param info
		 *            提示信息
		 * @param nextChkTime
		 *            下一次检测或获取结果的超时时间
		 * @param totalTimeout
		 *            当前整个流程的超时时间
		 * @param u_uin
		 *            注册的帐号q号
		 * @param superSig
		 *            注册的superSig
		 * @param mobile
		 *            当前操作的手机号
		 * @param url
		 *            检测到的url地址
		 * @param pictureData
		 *            图片数据
		 */
		void onRegisterResult(int reason, int subReason, int errCode,
				String info, int nextChkTime, int totalTimeout,
				long u_uin, byte[] superSig, String mobile, String url,
				byte[] pictureData);

		void onStatePassResult(int reason, String userAccount,
				byte[] appClientVeriosn, byte[] transportData,
				long androidSignatureHash, int errCode, byte[][] dstWebAddr);

		void onRegError(int errCode);

		void onLoginError(int reason);
	}

	/**
	 * Copies each domain from WnsGlobal.getDomain() into the sig info's _domains list. Both
	 * callers check that list for null first.
	 */
	protected void addDomain(WUserSigInfo userSigInfo)
	{
		ArrayList<String> list = WnsGlobal.getDomain();
		for (String domain : list)
		{
			userSigInfo._domains.add(domain);
		}
	}

	/**
	 * Builds the parameter object used by the Intent-based login. It carries the app id, the
	 * sub-app id and MAINSIGMAP, plus the configured domains and the 0x100000 bit when domains
	 * exist. onQuickLogin later reads appid, subAppid and userSigInfo back from this same object.
	 */
	public QuickLoginParam getQuickLoginParam(long appId, long hexSubAppId)
	{
		QuickLoginParam param = new QuickLoginParam();
		param.appid = appId;
		param.subAppid = hexSubAppId;

		param.sigMap = MAINSIGMAP;
		if (WnsGlobal.getDomain() != null)
		{
			param.userSigInfo._domains.addAll(WnsGlobal.getDomain());
			// 有域名时额外请求域名相关票据
			param.sigMap |= 0x100000;
		}
		return param;
	}

	/**
	 * 登录获取应用指定的所需票据，密码从onActivityResult返回数据中获取
	 * 
	 * @param appId
	 *            被登录的应用APPID
	 * @param hexSubAppId
	 *            被登录的应用子APPID
	 * @param data
	 *            onActivityResult返回的Intent
	 * @return
	 */
	public int login(long appId, long hexSubAppId, Intent data)
	{
		// Registers this helper with the SDK before the request, so the outcome arrives at this
		// object's SDK listener methods.
		SetListener(this);
		return convertErrorCode(onQuickLoginActivityResultData(getQuickLoginParam(appId, hexSubAppId), data));
	}

	/**
	 * 免密码获取目标应用的票据
	 * 
	 * @param userAccount
	 * @param srcAppId
	 * @param hexSubAppId
	 * @param dstAppId
	 * @return
	 */
	public int login(String userAccount, long srcAppId, long hexSubAppId, long dstAppId)
	{
		// Follows the same domain and sig-map rule as getQuickLoginParam, but fills a fresh
		// WUserSigInfo through addDomain.
		WUserSigInfo userSigInfo = new WUserSigInfo();
		int sigmap = MAINSIGMAP;

		if (WnsGlobal.getDomain() != null)
		{
			addDomain(userSigInfo);
			sigmap |= 0x100000;
		}

		return convertErrorCode(GetStWithoutPasswd(userAccount, srcAppId, dstAppId,
				-1L, sigmap, hexSubAppId, null, userSigInfo, (byte[][]) null, (byte[][]) null));
	}

	/**
	 * 提交用户输入的验证码并获取票据
	 * 
	 * @param userAccount
	 * @param userInput
	 * @return
	 */
	public int login(String userAccount, byte[] userInput)
	{
		// Uses a new, empty WUserSigInfo. The result comes back through OnCheckPictureAndGetSt.
		return convertErrorCode(CheckPictureAndGetSt(userAccount, userInput, new WUserSigInfo()));
	}

	/**
	 * 使用已有票据同步登录，结果通过回调返回
	 * 
	 * @param userAccount
	 * @param appId
	 * @param hexSubAppId
	 * @param A2
	 * @param D2
	 * @param D2Key
	 * @return
	 */
	public int sync(String userAccount, long appId, long hexSubAppId,
			byte[] A2, byte[] D2, byte[] D2Key)
	{
		WUserSigInfo userSigInfo = new WUserSigInfo();
		int sigmap = MAINSIGMAP;

		if (WnsGlobal.getDomain() != null)
		{
			addDomain(userSigInfo);
			sigmap |= 0x100000;
		}

		// When any of the three tickets is missing, the callback fires synchronously with status
		// 528 and nothing is sent. The method still returns the converted -1001, which is 257
		// (-744 - (-1001)).
		if ((A2 == null) || (D2 == null) || (D2Key == null))
		{
			OnGetStWithoutPasswd(userAccount, APPID_MSF, appId,
					sigmap, hexSubAppId, null, userSigInfo, (byte[][]) null, 528, null);

			return convertErrorCode(-1001);
		}

		// Packs the existing tickets for the SDK. Entry 0 is a one-byte array holding 1, followed
		// by A2, D2 and D2Key in that order.
		byte[][] tlv = new byte[4][];
		tlv[0] = new byte[1];
		tlv[0][0] = 1;
		tlv[1] = A2;
		tlv[2] = D2;
		tlv[3] = D2Key;

		int result = GetStWithoutPasswd(userAccount,
				APPID_MSF, appId,
				-1L, sigmap, hexSubAppId, null,
				userSigInfo, (byte[][]) null, tlv);

		// -1001 表示请求仍在进行，结果由异步回调返回
		if (result != -1001)
		{
			// Any other result is reported here right away. Because the source app is APPID_MSF,
			// OnGetStWithoutPasswd marks it async=true.
			OnGetStWithoutPasswd(userAccount, APPID_MSF,
					appId, sigmap, hexSubAppId, null, userSigInfo, (byte[][]) null, result, null);
		}

		// Always returns the converted -1001 (257), whether the result is pending or has already
		// been delivered through the callback.
		return convertErrorCode(-1001);
	}

	/**
	 * 免密码获取开放平台票据
	 * 
	 * @param userAccount
	 * @param appId
	 * @return
	 */
	public int open(String userAccount, long appId, long hexSubAppId)
	{
		WUserSigInfo userSigInfo = new WUserSigInfo();

		// Uses the caller's appId as the source and APPID_OPEN_PLATFORM as the target, with a
		// fixed sig map of 16576 and no domains.
		return convertErrorCode(GetStWithoutPasswd(userAccount, appId, APPID_OPEN_PLATFORM,
				-1L, 16576, hexSubAppId,
				null, userSigInfo, (byte[][]) null, (byte[][]) null));
	}

	/**
	 * 帐号快速登录到目标应用
	 * 
	 * @param userAccount
	 * @param appName
	 *            目标应用包名
	 * @return
	 */
	public int fastLogin(Context context, String userAccount, long appId,
			long hexSubAppId, long dstAppId, long dstSubAppId, byte[] appName)
	{
		WUserSigInfo userSigInfo = new WUserSigInfo();
		WFastLoginInfo fastLoginInfo = new WFastLoginInfo();

		// Turns appName back into a String to look up the target package's signature. The
		// fast-login result arrives through onGetA1WithA1.
		return convertErrorCode(GetA1WithA1(userAccount, appId,
				hexSubAppId, appName, 1L,
				dstAppId, dstSubAppId,
				"1".getBytes(), util.getPkgSigFromApkName(context, new String(appName)), userSigInfo,
				fastLoginInfo));
	}

	/**
	 * 验证码输入错误或需要刷新时重新获取验证码
	 * 
	 * @param userAccount
	 * @return
	 */
	public int refresh(String userAccount)
	{
		// The new picture comes back through OnRefreshPictureData.
		return convertErrorCode(RefreshPictureData(userAccount,
				null));
	}

	/**
	 * QQ 帐号转 uin
	 * 
	 * @param account
	 * @return
	 */
	public long getUinByNameAccount(String account)
	{
		// Null or empty text gives 0. A string under 11 characters that parses as a long is
		// returned directly; for example, "12345" gives 12345.
		if (StrUtils.isTextEmpty(account))
		{
			return 0;
		} else if (account.length() < 11)
		{
			try
			{
				return Long.parseLong(account);
			} catch (NumberFormatException e)
			{
			}

		}

		// Reached for strings of 11 or more characters, or short strings that are not numeric. The
		// uin is read from what GetBasicUserInfo leaves in _uin.
		WloginSimpleInfo simpleInfo = new WloginSimpleInfo();
		GetBasicUserInfo(account, simpleInfo);
		return simpleInfo._uin;
	}

	/**
	 * 注册流程：查询帐号，结果通过onRegisterResult返回
	 * 
	 * @param touxian_cgi
	 *            查询的帐号
	 * @param appId
	 *            查询类型
	 * @param reserver
	 *            应用APPID
	 * @return 错误码
	 */
	public int queryAccount(String touxian_cgi, int appId, long reserver)
	{
		// appId goes first to RegQueryAccount, and the touxian_cgi text is sent as its
		// default-charset bytes. The result arrives through OnRegQueryAccount as
		// REG_QUERY_ACCOUNT.
		return convertErrorCode(RegQueryAccount(appId,
				touxian_cgi.getBytes(), reserver, new WUserSigInfo()));
	}

	/**
	 * 提交注册手机号，当前未实现，始终返回0
	 * 
	 * @return 0
	 */
	public int submitMobile(String areacode, String mobile, long uin,
			String name, int country, int language, int sigPicType)
	{
		return 0;
	}

	/**
	 * 检测上传短信
	 * 
	 * @param msg_data
	 * @return
	 */
	public int submitCheckMsg(String msg_data)
	{
		// The result arrives through OnRegSubmitMsgChk as REG_SUBMIT_CHECKMSG.
		return convertErrorCode(RegSubmitMsgChk(msg_data.getBytes(),
				new WUserSigInfo()));
	}

	/**
	 * 请求服务器重新下发短信
	 * 
	 * @return
	 */
	public int resendDownloadMsg()
	{
		return convertErrorCode(RegRequestServerResendMsg(new WUserSigInfo()));
	}

	/**
	 * 查询上传状态
	 * 
	 * @return
	 */
	public int queryUploadMsgStatus()
	{
		return convertErrorCode(RegRequestServerResendMsg(new WUserSigInfo()));
	}

	public int submitPassword(String original, String password,
			String verifypwd, int cb_version)
	{
		// All three strings are sent as default-charset bytes, so none of them may be null. The
		// result arrives through OnRegGetAccount with the new uin and superSig.
		return convertErrorCode(RegGetAccount(original.getBytes(),
				password.getBytes(), verifypwd.getBytes(), null,
				cb_version, new WUserSigInfo()));
	}

	public int verify2DCode(String userAccount, long appId,
			boolean needReciprocationTlv, byte[] rand_key, int[] act_member,
			int wStatus)
	{
		return convertErrorCode(VerifyCode(userAccount, appId,
				needReciprocationTlv, rand_key, act_member, wStatus,
				new WUserSigInfo()));
	}

	public int close2DCode(String userAccount, long appId, byte[] randKey,
			int wStatus, byte[][] oid_rand_keys)
	{
		// The optional array of extra keys is passed to the SDK as a List, or as null when absent.
		// The result arrives through OnCloseCode.
		return convertErrorCode(CloseCode(
				userAccount,
				appId,
				randKey,
				wStatus,
				oid_rand_keys == null ? null : Arrays
						.asList(oid_rand_keys), new WUserSigInfo()));
	}

	/**
	 * Overload used when there is no fast-login info. It passes null for that argument.
	 */
	public void onLoginResult(String userAccount, long appId, long subAppId,
			WUserSigInfo userSigInfo, byte[] verifyCode, int errCode,
			boolean async, ErrMsg errMsg)
	{
		this.onLoginResult(userAccount, appId, subAppId, userSigInfo, null,
				verifyCode, errCode, async, errMsg);
	}

	public void onLoginResult(String userAccount, long appId, long subAppId,
			WUserSigInfo userSigInfo, WFastLoginInfo fastLoginInfo,
			byte[] verifyCode, int errCode, boolean async, ErrMsg errMsg)
	{
		if (callback != null)
		{
			// Converts the code first, so the default message below is looked up for the converted
			// value. The SDK's own message is used instead whenever errMsg is present.
			errCode = convertErrorCode(errCode);
			String message = errMsg == null ? com.tencent.wns.data.Error.getErrorMessage(errCode) : errMsg.getMessage();
			callback.onLoginResult(userAccount, appId, subAppId, userSigInfo,
					fastLoginInfo, verifyCode, errCode, async, message);
		}
	}

	/**
	 * Unlike the login and state-pass paths, the registration error code is passed to the callback
	 * unconverted.
	 */
	public void onRegisterResult(int reason, int subReason, int errCode,
			String info, int nextChkTime, int totalTimeout, long u_uin,
			byte[] superSig, String mobile, String url, byte[] pictureData)
	{
		if (callback != null)
		{
			callback.onRegisterResult(reason, subReason, errCode, info,
					nextChkTime, totalTimeout, u_uin, superSig, mobile,
					url, pictureData);
		}
	}

	public void onStatePassResult(int reason, String userAccount,
			byte[] appClientVeriosn, byte[] transportData,
			long androidSignatureHash, int errCode, byte[][] dstWebAddr)
	{
		if (callback != null)
		{
			callback.onStatePassResult(reason, userAccount, appClientVeriosn,
					transportData, androidSignatureHash,
					convertErrorCode(errCode), dstWebAddr);
		}
	}

	/**
	 * Non-negative codes pass through unchanged. A negative code c becomes -744 - c, so -1001
	 * becomes 257 and -1 becomes -743.
	 */
	public int convertErrorCode(int errCode)
	{
		return errCode < 0 ? -744 - errCode : errCode;
	}

	/**
	 * Reads a count-prefixed list of key/value entries. It starts with a 4-byte entry count. Each
	 * entry has a 1-byte key length, the key, a 4-byte value length and the value. Each entry read
	 * is logged, and the value of the first "pic_reason" key is returned. It returns null for a
	 * buffer of 3 bytes or less, for a truncated entry, or when that key is absent.
	 */
	public static String getImagePrompt(String userAccount, byte[] buffer)
	{
		String prompt_value = null;
		int pos = 0;
		if (buffer != null && buffer.length > 3)
		{
			int dwCnt = util.buf_to_int32(buffer, pos);
			pos += 4;

			for (int i = 0; i < dwCnt; i++)
			{

				// Each length check stops parsing before a read would run past the end of the
				// buffer.
				if (buffer.length < pos + 1)
					return prompt_value;
				int key_len = util.buf_to_int8(buffer, pos);
				pos++;

				if (buffer.length < pos + key_len)
					return prompt_value;
				String key_data = new String(buffer, pos, key_len);
				pos += key_len;

				if (buffer.length < pos + 4)
					return prompt_value;
				int value_len = util.buf_to_int32(buffer, pos);
				pos += 4;

				if (buffer.length < pos + value_len)
					return prompt_value;
				String value = new String(buffer, pos, value_len);
				pos += value_len;

				WnsLog.w("WtLogin", "key_data:" + key_data + " value:" + value);
				if (key_data.equals("pic_reason"))
				{
					prompt_value = value;
					return prompt_value;
				}

			}
		}

		return prompt_value;
	}

	public WtBaseHelper(Context context, HelperCallback callback)
	{
		super(context);
		setCallback(callback);
		// Sets the SDK timeout from the "WtloginTimeout" WNS setting, falling back to DefTimeout.
		// The value is cast to int.
		SetTimeOut((int)ConfigManager.getInstance().getWnsSettingCfg("WtloginTimeout", DefTimeout));
	}

	public void setCallback(HelperCallback callback)
	{
		this.callback = callback;
	}

	public HelperCallback getCallback()
	{
		return callback;
	}

	@Override
	public void OnException(ErrMsg errMsg, int state, WUserSigInfo userSigInfo)
	{
		// Unlike the login and registration paths, an exception only passes the SDK state to
		// onLoginError.
		WnsLog.w("WtLogin", "WtLogin 异步线程出现异常 :" + errMsg.toString());

		if (getCallback() != null)
		{
			getCallback().onLoginError(state);
		}
	}

	@Override
	public void OnRegError(WUserSigInfo userSigInfo, int errno, byte[] strErrMsg)
	{
		WnsLog.e("WtLogin", "WtLogin 注册发生错误 => ret=" + errno + "  ,msg="
				+ new String(strErrMsg));
		if (getCallback() != null)
		{
			getCallback().onRegError(errno);
		}
	}

	@Override
	public void onQuickLogin(String account, QuickLoginParam param, int errCode, ErrMsg errMsg)
	{

		// On failure, util.shouldKick decides whether the account's stored login data for this app
		// is cleared before the result is reported.
		if (errCode != 0)
		{
			if(true == util.shouldKick(errCode))
			{
				ClearUserLoginData(account, param.appid);
			}
		}

		onLoginResult(account, param.appid, param.subAppid,
				param.userSigInfo, null, errCode, false, errMsg);
	}

	@Override
	public void OnGetStWithPasswd(String userAccount, long appId,
			int errCode, long dwSubDstAppid, String strUserPasswd,
			WUserSigInfo userSigInfo, int status, ErrMsg errMsg)
	{
		// Both password overloads forward status, not errCode, as the result code.
		onLoginResult(userAccount, appId, dwSubDstAppid, userSigInfo,
				null, status, false, errMsg);
	}
	
	@Override
	public void OnGetStWithPasswd(String userAccount, long dwAppid,
			int dwMainSigMap, long dwSubDstAppid, long[] a_dwSubDstAppid,
			String strUserPasswd, WUserSigInfo userSigInfo, byte[][] a_strLoginList,
			int status, ErrMsg errMsg)
	{
		onLoginResult(userAccount, dwAppid, dwSubDstAppid, userSigInfo,
				null, status, false, errMsg);
	}

	// 源APPID为16时表示由sync()发起的同步登录
	@Override
	public void OnGetStWithoutPasswd(String userAccount, long dwSrcAppid, long appId,
			int errCode, long dwSubDstAppid, WUserSigInfo userSigInfo, int status, ErrMsg errMsg)
	{
		onLoginResult(userAccount, appId, dwSubDstAppid, userSigInfo,
				null, status, dwSrcAppid == APPID_MSF, errMsg);
	}
	
	@Override
	public void OnGetStWithoutPasswd(String userAccount, long dwSrcAppid, long appId,
			int errCode, long dwSubDstAppid, long[] a_dwSubDstAppid, WUserSigInfo userSigInfo,byte[][] a_strLoginList, int status, ErrMsg errMsg)
	{
		onLoginResult(userAccount, appId, dwSubDstAppid, userSigInfo,
				null, status, dwSrcAppid == APPID_MSF, errMsg);
	}

	@Override
	public void OnCheckPictureAndGetSt(String userAccount, byte[] vOutData,
			WUserSigInfo userSigInfo, int status, ErrMsg errMsg)
	{
		// Picture checks carry no app ids, so they are reported with appId 0 and subAppId -1.
		onLoginResult(userAccount, 0, -1, userSigInfo, null, status,
				false, errMsg);
	}
	
	@Override
	public void OnCheckPictureAndGetSt(String userAccount, byte[] vOutData, WUserSigInfo userSigInfo,
			byte[][] a_loginlist, int status, ErrMsg errMsg)
	{
		onLoginResult(userAccount, 0, -1, userSigInfo, null, status, false, errMsg);
	}
	

	@Override
	public void OnRefreshPictureData(String userAccount,
			WUserSigInfo userSigInfo, byte[] pictureData, int errCode, ErrMsg errMsg)
	{
		// Refreshed pictures are reported with appId 0, subAppId -2 and null sig info. The new
		// picture bytes travel in the verifyCode slot.
		onLoginResult(userAccount, 0, -2, null, pictureData, errCode,
				false, errMsg);
	}

	@Override
	public void onGetA1WithA1(String userAccount, long dwSrcAppid,
			int dwMainSigMap, long dwSrcSsoSubAppid, byte[] dstWebUrl,
			long dwDstSsoVer, long dwDstAppid, long dwDstSsoSubAppid,
			byte[] dstAppVer, byte[] dstAppSign, WUserSigInfo userSigInfo,
			WFastLoginInfo fastLoginInfo, int errCode, ErrMsg errMsg)
	{
		// The destination app and sub-app ids, not the source ones, are reported along with the
		// fast-login info.
		onLoginResult(userAccount, dwDstAppid, dwDstSsoSubAppid,
				userSigInfo, fastLoginInfo, null, errCode, false, errMsg);
	}

	@Override
	public void OnRegSubmitMsgChk(WUserSigInfo userSigInfo, int errCode, byte[] strErrMsg)
	{
		onRegisterResult(
				REG_SUBMIT_CHECKMSG,
				0, errCode, null, 0, 0, 0, null, null, null, null);
	}

	@Override
	public void OnRegRequestServerResendMsg(WUserSigInfo userSigInfo, int errCode, int nextChkTime, int totalTimeout)
	{
		onRegisterResult(
				REG_RESEND_DOWN_MSG, 0,
				errCode, null, nextChkTime, totalTimeout, 0, null, null,
				null, null);
	}

	@Override
	public void OnRegGetAccount(WUserSigInfo userSigInfo, int errCode, long u_uin, byte[] superSig, byte[] contactssig, byte[] strErrMsg)
	{
		onRegisterResult(
				REG_SUBMIT_PASSWORD, 0,
				errCode, null, 0, 0, u_uin, superSig, null, null, null);
	}

	@Override
	public void OnRegQueryAccount(WUserSigInfo userSigInfo, int errCode, byte[] strErrMsg)
	{
		onRegisterResult(
				REG_QUERY_ACCOUNT, 0,
				errCode,  strErrMsg == null ? null : new String(strErrMsg), 0, 0,
				0, null, null, null, null);
	}

	@Override
	public void OnRegCheckDownloadMsg(WUserSigInfo userSigInfo,
			int errCode, byte[] strErrMsg)
	{
		// Reported under REG_SUBMIT_MOBILE with REG_CHECK_DOWN_MSG as the sub-reason. The error
		// bytes become the info text.
		onRegisterResult(
				REG_SUBMIT_MOBILE,
				REG_CHECK_DOWN_MSG, errCode,
				new String(strErrMsg), 0, 0, 0, null, null, null,
				null);
	}

	@Override
	public void OnRegCheckValidUrl(WUserSigInfo userSigInfo, byte[] strUrl)
	{
		// Always reports success (0) and passes the URL in the url slot under REG_CHECK_URL.
		onRegisterResult(
				REG_SUBMIT_MOBILE,
				REG_CHECK_URL, 0,
				null, 0, 0, 0, null, null, new String(strUrl), null);
	}

	@Override
	public void OnVerifyCode(String odEntityId, byte[] odEntityName,
			long odEntityType, List<byte[]> odUrl, WUserSigInfo odCodeSig,
			byte[] odCodePic, int errCode)
	{
		// Maps the SDK's fields into the callback's slots. The entity name fills appClientVeriosn,
		// the code picture fills transportData and the entity type fills androidSignatureHash. The
		// URL list becomes a byte[][], or null when absent.
		onStatePassResult(
				STATEPASS_VERIFY,
				odEntityId, odEntityName, odCodePic, odEntityType, errCode,
				odUrl == null ? null : odUrl.toArray(new byte[odUrl
						.size()][]));
	}

	@Override
	public void OnCloseCode(String odEntityId, byte[] odEntityName,
			long odEntityType, WUserSigInfo odCodeSig, byte[] odCodePic,
			int errCode)
	{
		// Uses the same slot mapping as OnVerifyCode, but with STATEPASS_CLOSE and no addresses.
		onStatePassResult(
				STATEPASS_CLOSE,
				odEntityId, odEntityName, odCodePic, odEntityType, errCode,
				(byte[][]) null);
	}
}
