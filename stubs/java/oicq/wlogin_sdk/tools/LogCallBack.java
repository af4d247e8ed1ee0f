// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had: its log sink.
package oicq.wlogin_sdk.tools;

import org.json.JSONObject;

public interface LogCallBack {

	void OnLog(String log);

	void OnLog(String tag, String log);

	void OnLog(JSONObject json);
}
