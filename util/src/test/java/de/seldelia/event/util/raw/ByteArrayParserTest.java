/*
 * Runs the expectations both parsers share against each of them, then tests text, digit and array
 * reads per byte order; every expected value is traced by hand from a small array.
 */
package de.seldelia.event.util.raw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Both parsers read the byte at the higher index as the more significant one; they differ in
 * strings, BCD digits and byte arrays.
 */
public class ByteArrayParserTest {
	/**
	 * Bytes 34 12 FF 80 00 00 00 80; with the higher index more significant, bytes 0 to 4 form
	 * 0x80FF1234.
	 */
	private static final byte[] DATA = ByteUtil.toByteArray(new int[]{0x34, 0x12, 0xFF, 0x80, 0x00, 0x00, 0x00, 0x80});

	private static ByteArrayParser[] parsers(byte[] data) {
		return new ByteArrayParser[]{new ByteArrayBigEndianParser(data), new ByteArrayLittleEndianParser(data)};
	}

	@Test
	public void unsignedValues() {
		for(ByteArrayParser parser : parsers(DATA)){
			assertEquals(8, parser.size());
			assertEquals(255, parser.getUnsignedByte(2));
			assertEquals(0x1234, parser.getUnsignedBytes(0, 2));
			assertEquals(0x80FF1234L, parser.getUnsignedBytesAsLong(0, 5));
			// 0x80FF1234 shifted right by 4 is 0x80FF123, whose low 8 bits are 0x23; byte 3 is
			// 0x80, and its bits 5 to 7 give 0b100.
			assertEquals(0x23, parser.getUnsignedBits(0, 4, 8));
			assertEquals(0x4, parser.getUnsignedBits(3, 5, 3));
			assertEquals(0x80FF123L, parser.getUnsignedBitsAsLong(0, 4, 36));
			assertTrue(parser.isSet(3, 7));
			assertFalse(parser.isSet(3, 6));
			assertEquals(0x80000000L, parser.getUnsignedBytesAsLong(4, 4));
			assertEquals(0x80000000L, parser.getUnsignedBitsAsLong(4, 0, 32));
		}
		// fields of 32 to 39 bits not starting at bit 0, whose top byte is below 128
		for(ByteArrayParser parser : parsers(ByteUtil.toByteArray(new int[]{0x02, 0x00, 0x00, 0x80, 0x3F}))){
			// 02 00 00 80 3F forms 0x3F80000002, which shifted right by 1 is 0x1FC0000001; bit 37
			// is clear, so the signed read matches, while the low 32 bits 0xC0000001 overflow an
			// int.
			assertEquals(0x1FC0000001L, parser.getUnsignedBitsAsLong(0, 1, 38));
			assertEquals(0x1FC0000001L, parser.getSignedBitsAsLong(0, 1, 38));
			expect(UnsupportedOperationException.class, () -> parser.getUnsignedBits(0, 1, 32));
		}
	}

	@Test
	public void signedValues() {
		for(ByteArrayParser parser : parsers(DATA)){
			assertEquals(-1, parser.getSignedByte(2));
			// FF 80 reads as 0x80FF with the top bit set, hence minus 0x10000; the high nibble of
			// 0x34 gives 3 and that of 0xFF gives -1.
			assertEquals(0x80FF - 0x10000, parser.getSignedBytes(2, 2));
			assertEquals(3, parser.getSignedBits(0, 4, 4));
			assertEquals(-1, parser.getSignedBits(2, 4, 4));
			assertEquals(0x80FF - 0x10000, parser.getSignedBitsAsLong(2, 0, 16));
			assertEquals(Integer.MIN_VALUE, parser.getSignedBytes(4, 4));
			assertEquals(Integer.MIN_VALUE, parser.getSignedBytesAsLong(4, 4));
			assertEquals(0x8000000080FF1234L, parser.getSignedBytesAsLong(0, 8));
		}
		for(ByteArrayParser parser : parsers(ByteUtil.toByteArray(new int[]{0xFE, 0xFF, 0xFF, 0xBF})))
			assertEquals(0xBFFFFFFE, parser.getSignedBytes(0, 4));
		// the top byte's bit 7 lies outside these fields
		for(ByteArrayParser parser : parsers(ByteUtil.toByteArray(new int[]{0, 0, 0, 0, 0x80, 0, 0, 0, 0x80}))){
			// The 0x80 in byte 4 is overall bit 39: it lies past a 32-bit field from bit 4, which
			// ends at bit 35, but it is bit 35 of the 64-bit field from bit 4.
			assertEquals(0, parser.getSignedBits(0, 4, 32));
			assertEquals(1L << 35, parser.getSignedBitsAsLong(0, 4, 64));
		}
	}

	@Test
	public void boundsAndArgumentErrors() {
		for(ByteArrayParser parser : parsers(DATA)){
			expect(IndexOutOfBoundsException.class, () -> parser.getUnsignedByte(8));
			expect(IndexOutOfBoundsException.class, () -> parser.getUnsignedBytes(7, 2));
			expect(IndexOutOfBoundsException.class, () -> parser.getUnsignedBits(-1, 0, 4));
			expect(IllegalArgumentException.class, () -> parser.getUnsignedBytes(0, 0));
			expect(IllegalArgumentException.class, () -> parser.getUnsignedBits(0, 8, 1));
			expect(IllegalArgumentException.class, () -> parser.getSignedBits(0, 0, 1));
			expect(IllegalArgumentException.class, () -> parser.getBCD(0, 0, 0));
			expect(UnsupportedOperationException.class, () -> parser.getUnsignedBytes(0, 5));
			expect(UnsupportedOperationException.class, () -> parser.getUnsignedBytes(4, 4));
			expect(UnsupportedOperationException.class, () -> parser.getBCD(2, 0, 2));
		}
	}

	@Test
	public void bigEndianTextDigitsAndArrays() {
		ByteArrayBigEndianParser parser = new ByteArrayBigEndianParser(new byte[]{0x21, 0x43, 'A', 'B', 0, 0});
		// Digits run in index order, the low nibble of each byte first, so 21 43 gives 1234, and
		// three digits stop after the 3.
		assertEquals("1234", parser.getBCD(0, 0, 4));
		assertEquals("123", parser.getBCD(0, 0, 3));
		// The zero bytes after AB do not appear in the result, and a field of only zero bytes
		// gives an empty string.
		assertEquals("AB", parser.getString(2, 4));
		assertEquals("", parser.getString(4, 2));
		assertArrayEquals(new byte[]{0x21, 0x43}, parser.getByteArray(0, 0, 16));
		// Only 12 bits are asked for, so the high nibble of the last byte is cleared and 43
		// becomes 03.
		assertArrayEquals(new byte[]{0x21, 0x03}, parser.getByteArray(0, 0, 12));
		assertEquals("234", parser.getBCD(0, 4, 3));
		// Bits 4 to 11 of 0x0190 are 0x19, so the 9 of the first byte becomes the low nibble.
		assertArrayEquals(new byte[]{0x19}, new ByteArrayBigEndianParser(new byte[]{(byte)0x90, 0x01}).getByteArray(0, 4, 8));
	}

	@Test
	public void littleEndianTextDigitsAndArrays() {
		ByteArrayLittleEndianParser parser = new ByteArrayLittleEndianParser(new byte[]{0x34, 0x12, 'c', 'b', 'a'});
		assertEquals("1234", parser.getBCD(0, 0, 4));
		// Reading from the higher index down, 0x1234 gives 1234 and its low three digits 234, and
		// the text bytes c b a come out reversed as abc.
		assertEquals("234", parser.getBCD(0, 0, 3));
		assertEquals("abc", parser.getString(2, 3));
		assertArrayEquals(new byte[]{0x12, 0x34}, parser.getByteArray(0, 0, 16));
		assertArrayEquals(new byte[]{0x02, 0x34}, parser.getByteArray(0, 0, 12));
		assertEquals("123", parser.getBCD(0, 4, 3));
		assertArrayEquals(new byte[]{0x19}, new ByteArrayLittleEndianParser(new byte[]{(byte)0x90, 0x01}).getByteArray(0, 4, 8));
	}

	/**
	 * A runtime exception of another type is rethrown so the test fails on it; the AssertionError
	 * from fail is not a RuntimeException and passes the catch.
	 */
	private static void expect(Class<? extends Exception> type, Runnable call) {
		try{
			call.run();
			fail("expected " + type.getSimpleName());
		}catch(RuntimeException ex){
			if(!type.isInstance(ex))
				throw ex;
		}
	}
}
