// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had: an error text
// handed to the callbacks.
package oicq.wlogin_sdk.tools;

public class ErrMsg {

	private int type;
	private String title;
	private String message;

	public ErrMsg(int type, String title, String message) {
		this.type = type;
		this.title = title;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "ErrMsg [type=" + type + ", title=" + title + ", message=" + message + "]";
	}
}
