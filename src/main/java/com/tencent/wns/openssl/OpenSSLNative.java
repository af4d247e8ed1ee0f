package com.tencent.wns.openssl;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * ECDH key exchange of the secret channel, on java.security: one key pair per instance on P-256
 * (secp256r1). Public keys travel X.509-encoded; the agreed key is MD5 of the shared secret, 16
 * bytes, used straight as the TEA key of the reply. Failures give null, never an exception.
 */
public class OpenSSLNative {

	private static final String CURVE = "secp256r1";

	/**
	 * Null until the first check, then fixed for the process.
	 */
	private static volatile Boolean loaded;

	private KeyPair keyPair;

	public OpenSSLNative() {
	}

	/**
	 * True when the platform provides EC key pairs and ECDH; checked once.
	 */
	public static boolean isLoaded() {
		// Two threads may both probe at first. Both store the same result.
		if (loaded == null) {
			boolean ok;
			try {
				KeyPairGenerator.getInstance("EC");
				KeyAgreement.getInstance("ECDH");
				ok = true;
			} catch (Exception e) {
				ok = false;
			}
			loaded = ok;
		}
		return loaded;
	}

	/**
	 * Makes this instance's key pair and returns its public key, X.509-encoded; null on failure.
	 * The id is not needed: the key lives in the instance.
	 */
	public byte[] generatePubKeyPro(String id) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec(CURVE));
			keyPair = g.generateKeyPair();
			return keyPair.getPublic().getEncoded();
		} catch (Exception e) {
			// Cleared so generatePriKeyPro returns null rather than agree with an older pair.
			keyPair = null;
			return null;
		}
	}

	/**
	 * Agrees a key with the peer's public key (X.509, or a 65-byte uncompressed point) and returns
	 * MD5 of the shared secret; null without a key pair or on any error.
	 */
	public byte[] generatePriKeyPro(byte[] serverPub, String id) {
		if (keyPair == null || serverPub == null || serverPub.length == 0) {
			return null;
		}
		try {
			KeyFactory kf = KeyFactory.getInstance("EC");
			PublicKey peer;
			// An uncompressed point is 0x04 followed by 32 bytes of X and 32 bytes of Y, 65 bytes
			// in all.
			if (serverPub[0] == 0x04 && serverPub.length == 65) {
				ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(serverPub, 1, 33)),
						new BigInteger(1, Arrays.copyOfRange(serverPub, 33, 65)));
				// Takes the curve parameters from this instance's own key, so the point is read as
				// a P-256 point.
				peer = kf.generatePublic(new ECPublicKeySpec(w, ((ECPublicKey) keyPair.getPublic()).getParams()));
			} else {
				peer = kf.generatePublic(new X509EncodedKeySpec(serverPub));
			}
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(keyPair.getPrivate());
			ka.doPhase(peer, true);
			// The digest is always 16 bytes, whatever the size of the shared secret (32 bytes on
			// P-256).
			return MessageDigest.getInstance("MD5").digest(ka.generateSecret());
		} catch (Exception e) {
			return null;
		}
	}
}
