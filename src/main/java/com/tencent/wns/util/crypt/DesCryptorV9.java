package com.tencent.wns.util.crypt;

import android.content.Context;

/**
 * As DesCryptor, with the account joined to the ANDROID_ID seed, so each account's rows have
 * their own key.
 */
public class DesCryptorV9 extends DesCryptor {
	public DesCryptorV9(Context context, String account) {
		// A different account gives a different seed, so one account's rows don't decrypt under
		// another.
		super(context, account);
	}
}
