/*
 * Checks Convert's byte, hex and IPv4 helpers. Multi-byte numbers are big-endian and survive a
 * round trip. Hex parsing returns null for odd-length or non-hex input. IPv4 parsing returns null
 * for an out-of-range, missing, extra, empty or non-numeric part, and for null.
 */
package com.tencent.base.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConvertTest {

	@Test
	public void numbersAreBigEndianAndRoundTrip() {
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, Convert.intToBytes(0x12345678));
		assertEquals(-2, Convert.bytesToInt(Convert.intToBytes(-2)));
		byte[] b = { 0, (byte) 0xff, (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 1 };
		// From offset 1 the bytes ff fe are read, which as a signed short is -2.
		assertEquals((short) -2, Convert.bytesToShort(b, 1));
		assertEquals(0xfffe, Convert.bytesToUshort(new byte[] { (byte) 0xff, (byte) 0xfe }));
		// From offset 2 the bytes fe ff ff ff are read as unsigned, so the value stays positive in
		// a long.
		assertEquals(0xfeffffffL, Convert.bytesToUint(b, 2));
		// With no offset the first eight bytes 00 ff fe ff ff ff ff 01 are read, most significant
		// first.
		assertEquals(0x00fffeffffffff01L, Convert.bytesToLong(b));
	}

	@Test
	public void hexRoundTripsAndRejectsBadInput() {
		byte[] x = { 0, 1, (byte) 0xab, (byte) 0xff };
		assertEquals("0001abff", Convert.bytesToHexStr(x));
		// The second argument stops conversion after two bytes.
		assertEquals("0001", Convert.bytesToHexStr(x, 2));
		assertArrayEquals(x, Convert.hexStrToBytes("0001ABff"));
		// Three hex digits cannot make whole bytes, so the result is null and not a partial array.
		assertNull(Convert.hexStrToBytes("abc"));
		assertNull(Convert.hexStrToBytes("zz"));
	}

	@Test
	public void ipv4RoundTripsAndInvalidGivesNull() {
		assertEquals("1.2.3.4", Convert.intToIPv4_Reverse(Convert.bytesToInt(Convert.strToIPv4("1.2.3.4"))));
		assertEquals("255.0.10.200", Convert.IPv4ToStr(Convert.strToIPv4("255.0.10.200")));
		assertNull(Convert.strToIPv4("256.1.1.1"));
		assertNull(Convert.strToIPv4("1.2.3"));
		assertNull(Convert.strToIPv4("1.2.3.4.5"));
		assertNull(Convert.strToIPv4("a.b.c.d"));
		assertNull(Convert.strToIPv4("1..3.4"));
		assertNull(Convert.strToIPv4(null));
	}
}
