package com.tencent.wns.util.compress;

/**
 * One compression method. Both directions return null for a null input and on any failure.
 */
public interface ICompression {
	/**
	 * NONE returns the very array passed in, not a copy.
	 */
	byte[] compress(byte[] data);

	byte[] decompress(byte[] data);
}
