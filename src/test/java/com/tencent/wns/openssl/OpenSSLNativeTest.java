package com.tencent.wns.openssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpenSSLNativeTest {

	/**
	 * Two key pairs that swap public keys agree on one 16-byte key; without a key pair, or with a
	 * broken peer key, there is none.
	 */
	@Test
	public void twoKeyPairsAgree() {
		assertTrue(OpenSSLNative.isLoaded());
		OpenSSLNative client = new OpenSSLNative();
		OpenSSLNative server = new OpenSSLNative();
		byte[] clientPub = client.generatePubKeyPro("a");
		byte[] serverPub = server.generatePubKeyPro("b");

		// Each side pairs the peer's public key with the same string it made its own pair with.
		byte[] clientKey = client.generatePriKeyPro(serverPub, "a");
		assertEquals(16, clientKey.length);
		assertArrayEquals(clientKey, server.generatePriKeyPro(clientPub, "b"));

		// A fresh instance has made no key pair, so there is nothing to agree on.
		assertNull(new OpenSSLNative().generatePriKeyPro(serverPub, "c"));
		// Three bytes that cannot be read as a public key.
		assertNull(client.generatePriKeyPro(new byte[] { 0x30, 1, 2 }, "a"));
	}
}
