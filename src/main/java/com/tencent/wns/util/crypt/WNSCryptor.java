package com.tencent.wns.util.crypt;

/**
 * Packet cipher: TEA keyed by the B2 GT key (enc type 1) or the A2 ST key (enc type 3). The enc
 * type goes into the packet header.
 */
public class WNSCryptor extends TeaCryptor {
	private final byte encType;

	/**
	 * Nothing checks that encType matches the key; the caller pairs them, and getEncType returns
	 * exactly the byte given.
	 */
	public WNSCryptor(byte encType, byte[] key) {
		super(key);
		this.encType = encType;
	}

	public byte getEncType() {
		return encType;
	}
}
