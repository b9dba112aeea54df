/*
 * Checks ByteUtil: reads and writes of integers with the least significant byte first, hex
 * strings, range comparison, bit tests and the arguments it refuses.
 */
package de.seldelia.event.util.raw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilTest {
	@Test
	public void integersLsbFirst() {
		byte[] data = ByteUtil.toByteArray(new int[]{0x11, 0x22, 0xFF, 0xFF, 0xFF, 0xFF});
		assertEquals(0x2211, ByteUtil.getIntegerLSB(data, 0, 2));
		assertEquals(-1, ByteUtil.getIntegerLSB(data, 2, 4));
		assertEquals(4294967295L, ByteUtil.getUnsingedIntegerLSB(data, 2, 4));
		byte[] target = new byte[3];
		// Only the two requested bytes are written, 22 then 11; the 0x33 above them is dropped and
		// the third byte stays 0.
		ByteUtil.setIntegerLSB(0x331122, target, 0, 2);
		assertArrayEquals(new byte[]{0x22, 0x11, 0}, target);
		assertEquals(255, ByteUtil.getInteger((byte)-1));
	}

	@Test(expected = IllegalArgumentException.class)
	public void moreThanFourBytesIsRefused() {
		ByteUtil.getIntegerLSB(new byte[5], 0, 5);
	}

	@Test
	public void hexComparisonAndBits() {
		byte[] data = {0x0A, (byte)0xFF, 0x10};
		assertEquals("0A FF 10", ByteUtil.toHexString(data));
		assertEquals("FF", ByteUtil.toHexString(data, 1, 1));
		assertTrue(ByteUtil.equals(data, 1, new byte[]{(byte)0xFF, 0x10}, 0, 2));
		// From index 2 only one byte of data is left to compare against two, and the test expects
		// false rather than an exception.
		assertFalse(ByteUtil.equals(data, 2, new byte[]{0x10, 0x00}, 0, 2));
		assertTrue(ByteUtil.isBitSet(0x80, 7));
		assertFalse(ByteUtil.isBitSet(0x80, 6));
		assertTrue(ByteUtil.isBitSet(0x100000000L | 0x40000000L, 30));
	}

	@Test(expected = IllegalArgumentException.class)
	public void bitOutsideAByteIsRefused() {
		// For an int value the test expects bit 8 to be refused, while the long value above is
		// tested at bit 30.
		ByteUtil.isBitSet(0x100, 8);
	}
}
