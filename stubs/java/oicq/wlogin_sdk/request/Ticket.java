// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had: one ticket.
package oicq.wlogin_sdk.request;

import java.util.Map;

/**
 * One signature of a sign-in. Which fields are filled depends on the ticket type (see
 * WtloginHelper): most types carry only _sig, the ST and open-platform types also _sig_key, and the
 * per-domain type only _pskey_map.
 */
public class Ticket {

	public byte[] _sig;

	public byte[] _sig_key;

	public Map<String, byte[]> _pskey_map;

	public Ticket() {
	}

	Ticket copy() {
		Ticket t = new Ticket();
		t._sig = _sig;
		t._sig_key = _sig_key;
		t._pskey_map = _pskey_map;
		return t;
	}
}
