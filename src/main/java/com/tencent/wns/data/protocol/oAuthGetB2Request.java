package com.tencent.wns.data.protocol;

import com.tencent.wns.account.TicketDB;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.WNSCryptor;

/**
 * wns.login for an OAuth account (no A2): sent under the B2 that the secret channel left, with the
 * account's refresh token; the reply is a B2Ticket, as for B2Request.
 */
public class oAuthGetB2Request extends B2Request {

	public oAuthGetB2Request(long uin) {
		super(uin);
		setUID(TicketDB.getDeviceUID(uin));
	}

	@Override
	protected Cryptor getCryptor() {
		Cryptor cryptor = getB2Cryptor();
		// Falls back to the base cryptor when getB2Cryptor does not give a WNSCryptor.
		return cryptor instanceof WNSCryptor ? cryptor : super.getCryptor();
	}
}
