// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had: the basic
// profile of a signed-in account.
package oicq.wlogin_sdk.sharemem;

public class WloginSimpleInfo {

	public long _uin;

	public byte[] _age;

	public byte[] _gender;

	public byte[] _face;

	public byte[] _nick;

	public WloginSimpleInfo() {
	}
}
