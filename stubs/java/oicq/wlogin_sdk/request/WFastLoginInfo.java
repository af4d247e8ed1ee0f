// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had: the result of a
// sign-in handed to another app.
package oicq.wlogin_sdk.request;

public class WFastLoginInfo {

	public byte[] _outA1;

	public WFastLoginInfo() {
	}
}
