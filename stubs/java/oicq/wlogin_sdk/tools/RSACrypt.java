// Stand-in for the sign-in service's library (oicq.wlogin_sdk), which can't be had: RSA sealing of a
// ticket for another app.
package oicq.wlogin_sdk.tools;

import android.content.Context;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSACrypt {

	public RSACrypt(Context context) {
	}

	/**
	 * RSA/ECB/PKCS1Padding under an X.509-encoded public key; null without a key or on any error.
	 */
	public byte[] EncryptData(byte[] pubKey, byte[] data) {
		if (pubKey == null || data == null) {
			return null;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
