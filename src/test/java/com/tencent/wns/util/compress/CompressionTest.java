/*
 * Checks that every CompressionFactory METHOD gives back the exact input for mixed data and for an
 * empty array. It also checks that ZIP, GZIP and SNAPPY return null for junk bytes, and that ZIP
 * returns null for a truncated stream.
 */
package com.tencent.wns.util.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.tencent.wns.util.compress.CompressionFactory.METHOD;

import org.junit.Test;

public class CompressionTest {

	@Test
	public void everyMethodRoundTrips() {
		// Mostly the letter 'a', so the data compresses well. Every seventh byte is its index cast
		// to byte, which wraps past 127 and keeps the data from being uniform.
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 7 == 0 ? i : 'a');
		}
		for (METHOD m : METHOD.values()) {
			ICompression c = CompressionFactory.createCompression(m);
			assertArrayEquals(m.name(), data, c.decompress(c.compress(data)));
			assertArrayEquals(m.name(), new byte[0], c.decompress(c.compress(new byte[0])));
		}
	}

	@Test
	public void brokenInputGivesNull() {
		byte[] junk = { 1, 2, 3, 4, 5, 6, 7, 8 };
		assertNull(CompressionFactory.createCompression(METHOD.ZIP).decompress(junk));
		assertNull(CompressionFactory.createCompression(METHOD.GZIP).decompress(junk));
		// Half of the ZIP output for 1000 zero bytes, so the decoder meets a valid start and then
		// runs out of input.
		byte[] zipped = CompressionFactory.createCompression(METHOD.ZIP).compress(new byte[1000]);
		assertNull(CompressionFactory.createCompression(METHOD.ZIP).decompress(
				java.util.Arrays.copyOf(zipped, zipped.length / 2)));
		assertNull(CompressionFactory.createCompression(METHOD.SNAPPY).decompress(new byte[] { (byte) 0xff, (byte) 0xff }));
	}
}
