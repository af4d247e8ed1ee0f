/*
 * Carries one registration step, run on WtHelper's worker thread, and sends it to the matching
 * helper call by action. The id depends on the action alone, so one task per step can be pending,
 * and the helper's registration callback ends it by the same id. A code other than 257 ends the
 * task at once with that code.
 */
package com.tencent.wns.wtlogin;

import com.tencent.wns.data.Const;

public class WtRegTask extends WtBaseTask implements Const.WtLogin {

	/**
	 * Chooses both the helper call in run(int) and the task id.
	 */
	private int action;
	private int type;
	private String mobile;
	private String appName;
	private String appVersion;
	private int country;
	private int language;
	private int sigpictype;
	private String checkMsg;
	private String cgiMsg;
	private String password;

	/**
	 * For example, action 220 gives "Register#220".
	 */
	public static String getId(int action) {
		return "Register#" + action;
	}
	
	/**
	 * Every field is stored as given; fields the chosen action does not use are kept but never
	 * read.
	 */
	public WtRegTask(String nameAccount, long appId, int action, int type, String mobile, String appName, String appVersion, int country, int language, int sigpictype, String checkMsg, String cgiMsg, String password) {

		setNameAccount(nameAccount);
		setAppId(appId);
		setAction(action);
		setType(type);
		setMobile(mobile);
		setAppName(appName);
		setAppVersion(appVersion);
		setCountry(country);
		setLanguage(language);
		setSigpictype(sigpictype);
		setCheckMsg(checkMsg);
		setCgiMsg(cgiMsg);
		setPassword(password);

	}

	public WtRegTask() {

	}

	@Override
	public String getTaskId() {
		// 230 asks the same as 220 and is answered as 220
		return getId(getAction() == REG_QUERY_UPMSG_STATUS ? REG_RESEND_DOWN_MSG : getAction());
	}
	
	@Override
	public void run() {
		int resu = run(getAction());
		// 257: the result is delivered asynchronously through the helper callback
		if (resu != 257) {
			WtRegResult result = new WtRegResult();
			result.setErrCode(resu);
			// Ends the task under the id getTaskId gives, so a status query ends the shared resend
			// entry.
			WtHelper.getInstance().endTask(getTaskId(), result);
		}
	}
	
	public int run(int action) {

		WtBaseHelper helper = WtHelper.getHelper();

		int resu;

		switch (action) {

			case REG_QUERY_ACCOUNT:
				resu = helper.queryAccount(getNameAccount(), getType(), getAppId());
				break;
			case REG_SUBMIT_MOBILE:
				resu = helper.submitMobile(getMobile(), getAppName(), getAppId(), getAppVersion(), getCountry(), getLanguage(), getSigpictype());
				break;
			case REG_RESEND_DOWN_MSG:
				resu = helper.resendDownloadMsg();
				break;
			case REG_QUERY_UPMSG_STATUS:
				resu = helper.queryUploadMsgStatus();
				break;
			case REG_SUBMIT_CHECKMSG:
				resu = helper.submitCheckMsg(getCheckMsg());
				break;
			case REG_SUBMIT_PASSWORD:
				// The password step sends the check message again along with the CGI message,
				// password and type.
				resu = helper.submitPassword(getCheckMsg(), getCgiMsg(), getPassword(), getType());
				break;
			default:
				// An unknown action gives 522, which run() delivers at once.
				resu = 522;
		}

		return resu;

	}

	public int getAction() {

		return action;
	}

	public void setAction(int action) {

		this.action = action;
	}

	public int getType() {

		return type;
	}

	public void setType(int type) {

		this.type = type;
	}

	public String getMobile() {

		return mobile;
	}

	public void setMobile(String mobile) {

		this.mobile = mobile;
	}

	public String getAppName() {

		return appName;
	}

	public void setAppName(String appName) {

		this.appName = appName;
	}

	public String getAppVersion() {
	
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
	
		this.appVersion = appVersion;
	}
	

	public int getCountry() {

		return country;
	}

	public void setCountry(int country) {

		this.country = country;
	}

	public int getLanguage() {

		return language;
	}

	public void setLanguage(int language) {

		this.language = language;
	}

	public int getSigpictype() {

		return sigpictype;
	}

	public void setSigpictype(int sigpictype) {

		this.sigpictype = sigpictype;
	}

	public String getCheckMsg() {

		return checkMsg;
	}

	public void setCheckMsg(String checkMsg) {

		this.checkMsg = checkMsg;
	}

	public String getCgiMsg() {

		return cgiMsg;
	}

	public void setCgiMsg(String cgiMsg) {

		this.cgiMsg = cgiMsg;
	}

	public String getPassword() {

		return password;
	}

	public void setPassword(String password) {

		this.password = password;
	}

}
