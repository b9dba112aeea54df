/*
 * The reading operations shared by the big-endian and little-endian byte array parsers, so callers
 * can read numbers, bit fields, text, BCD digits and sub-arrays without knowing the byte order.
 */
package de.seldelia.event.util.raw;

public interface ByteArrayParser {
	byte[] getBuffer();

	/**
	 * Counts bytes, not bits: the length of the held array.
	 */
	int size();

	/**
	 * Gives 0 to 255; an index at or past size(), such as 8 for eight bytes, throws
	 * IndexOutOfBoundsException.
	 */
	int getUnsignedByte(int byteIndex) throws IndexOutOfBoundsException;

	/**
	 * Both parsers treat the byte at the higher index as more significant, so 34 12 gives 0x1234.
	 * Zero bytes throws IllegalArgumentException, and five bytes or 00 00 00 80 throw
	 * UnsupportedOperationException because they overflow an int.
	 */
	int getUnsignedBytes(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException;

	/**
	 * bitIndex 0 is the least significant bit of the byte at byteIndex, and 8 is refused; from 34
	 * 12, bit 4 for 8 bits gives 0x23.
	 */
	int getUnsignedBits(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException;

	long getUnsignedBytesAsLong(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException;

	long getUnsignedBitsAsLong(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException;

	byte getSignedByte(int byteIndex) throws IndexOutOfBoundsException;

	int getSignedBytes(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException;

	/**
	 * The top bit of the field is the sign, and a field of a single bit is refused; the nibble F
	 * reads as -1.
	 */
	int getSignedBits(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException;

	long getSignedBytesAsLong(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException;

	long getSignedBitsAsLong(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException;

	boolean isSet(int byteIndex, int bitIndex) throws IndexOutOfBoundsException, IllegalArgumentException;

	String getString(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException;

	/**
	 * Four bits per digit; zero digits throws IllegalArgumentException, and the byte FF throws
	 * UnsupportedOperationException.
	 */
	String getBCD(int byteIndex, int bitIndex, int digits) throws IndexOutOfBoundsException, IllegalArgumentException;

	byte[] getByteArray(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException;
}
