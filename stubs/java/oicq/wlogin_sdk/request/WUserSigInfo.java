// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had: the tickets of
// one sign-in.
package oicq.wlogin_sdk.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filled by a sign-in; read through WtloginHelper.GetUserSigInfoTicket(sig, type). _domains names
 * the domains the per-domain ticket (type 0x100000) is asked for.
 */
public class WUserSigInfo {

	public List<String> _domains = new ArrayList<String>();

	final Map<Integer, Ticket> tickets = new HashMap<Integer, Ticket>();

	public WUserSigInfo() {
	}
}
