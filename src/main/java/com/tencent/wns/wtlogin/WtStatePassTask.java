package com.tencent.wns.wtlogin;

import com.tencent.wns.data.Const;

/**
 * State-pass tasks (300 verify, 301 close) keyed only by action, like registration tasks.
 */
public class WtStatePassTask extends WtBaseTask implements Const.WtLogin {

	private final int action;
	private final boolean close;
	private final String code;
	private final int version;

	/**
	 * Must match the id built in WtHelper.onStatePassResult, which receives only the action.
	 */
	public static String getId(int action) {
		// The id holds only the action. A second task with the same action gets the same id and
		// cannot be told apart from the first.
		return "StatePass#" + action;
	}

	public WtStatePassTask(String nameAccount, long appId, int action, boolean close, String code, int version) {

		setNameAccount(nameAccount);
		setAppId(appId);
		this.action = action;
		this.close = close;
		this.code = code;
		this.version = version;
	}

	@Override
	public String getTaskId() {
		return getId(getAction());
	}

	@Override
	public void run() {
		int resu = run(getAction());
		// 257: the result is delivered asynchronously through the helper callback
		if (resu != 257) {
			WtStatePassResult result = new WtStatePassResult();
			result.setErrCode(resu);
			result.setAction(getAction());
			result.setUserAccount(getNameAccount());
			WtHelper.getInstance().endTask(getTaskId(), result);
		}
	}

	/**
	 * The token is the random key of the code and the password version its status; unknown
	 * actions return 522.
	 */
	public int run(int action) {

		WtBaseHelper helper = WtHelper.getHelper();
		// getBytes uses the platform default charset. A null code passes a null token to the
		// helper.
		byte[] key = code == null ? null : code.getBytes();

		int resu;

		switch (action) {
			case STATEPASS_VERIFY:
				resu = helper.verify2DCode(getNameAccount(), getAppId(), close, key, null, version);
				break;
			case STATEPASS_CLOSE:
				resu = helper.close2DCode(getNameAccount(), getAppId(), key, version, null);
				break;
			default:
				// Any action other than 300 or 301 gives 522 without calling the helper; run()
				// then ends the task with it at once.
				resu = 522;
		}

		return resu;
	}

	public int getAction() {
		return action;
	}
}
