package com.tencent.wns.wtlogin;

import android.content.Context;

/**
 * Takes over the sign-in of the other app on this device. That app is not here, so every sync
 * reports "no account" at once, and the login then ends through WtBaseHelper.sync with 528.
 */
public class MobileQQSync {

	public interface OnSyncAccountCompleteListener {
		void onSyncAccountComplete(MobileQQAccount account, String extraData);
	}

	public static class MobileQQAccount {
		public byte[] A2;
		public byte[] D2;
		public byte[] A2Key;

		@Override
		public String toString() {
			// Only whether each ticket is present is printed, never its bytes, so the account is
			// safe to log.
			return "MobileQQAccount [A2=" + (A2 == null ? "<NULL>" : "<OK>") + ", D2="
					+ (D2 == null ? "<NULL>" : "<OK>") + ", A2Key=" + (A2Key == null ? "<NULL>" : "<OK>") + "]";
		}
	}

	public static class MobileQQSyncHelper {

		public MobileQQSyncHelper() {
		}

		/**
		 * Calls the listener on the calling thread.
		 */
		public void sync(Context ctx, int appId, String account, OnSyncAccountCompleteListener l) {
			// A null listener makes this a no-op. Otherwise the account is always null, and the
			// listener runs before sync returns.
			if (l != null) {
				l.onSyncAccountComplete(null, "other app not available");
			}
		}
	}
}
