/*
 * Reads unsigned and signed integers, bit fields, zero-padded UTF-8 strings, packed BCD digits and
 * raw bit ranges out of one byte array that the parser holds for its lifetime. Multi-byte values
 * are put together with the byte at the highest index as the most significant. Bit positions count
 * from bit 0, the lowest bit, of the byte at byteIndex and run upward into the following bytes.
 * Most readers check their indexes first, then hand off to a narrower reader when the request is
 * byte-aligned or fits an int, and otherwise use their own loop. Signed readers get the unsigned
 * value first and turn it negative with getNegativeInteger or getNegativeLong when its top bit is
 * set, while getBCD and getByteArray rely on getSubArray to cut out the bit range.
 */
package de.seldelia.event.util.raw;

import java.nio.charset.Charset;

/**
 Parses a raw byte array in big endian format.
 <p/>
 BCD Values: <br/>
 {@link #getBCD(int, int, int) getBCD} reads packed BCD values, two digits per byte, the low nibble of each byte first.
 Nibbles above 9 are written as hexadecimal digits, except for the low nibble, which has to be a decimal digit.
 */
public class ByteArrayBigEndianParser implements ByteArrayParser {
    /**
     * The only state, never reassigned after construction and not copied here. A null array makes
     * the readers fail on buffer.length, and outside writes to the array change later results.
     */
    private final byte[] buffer;

    @Override
    public byte[] getBuffer() {
	// Hands out the internal array itself, so writes by the caller change what this parser reads
	// afterwards.
	return buffer;
    }

    /**
     Instantiates a new byte array parser in big endian format.
     <br/><br/>
     Also see {@link de.seldelia.event.util.raw.ByteArrayParser ByteArrayParser}

     @param byteArrayParser
     the parser whose big endian byte[] is to be parsed
     */
    public ByteArrayBigEndianParser(ByteArrayParser byteArrayParser) {
	// Keeps the array returned by the other parser's getBuffer, with no copy made here, so both
	// parsers may read the same bytes.
	this.buffer = byteArrayParser.getBuffer();
    }

    /**
     Instantiates a new byte array parser in big endian format.
     <br/><br/>
     Also see {@link de.seldelia.event.util.raw.ByteArrayParser ByteArrayParser}

     @param buffer
     the big endian byte[] to be parsed
     */
    public ByteArrayBigEndianParser(byte[] buffer) {
	this.buffer = buffer;
    }

    @Override
    public int getUnsignedByte(int byteIndex)
	    throws IndexOutOfBoundsException {
	if(byteIndex < 0 || byteIndex >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / byte[] size = " + buffer.length + ")");
	}

	// The unsigned multi-byte and bit readers below build their values from this method.
	return ByteUtil.getInteger(buffer[byteIndex]);
    }

    @Override
    public int getUnsignedBytes(int byteIndex, int amountOfBytes)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException,
		   UnsupportedOperationException {
	// Index of the last byte read, not a length: byteIndex 2 with amountOfBytes 3 gives 4. A zero
	// or negative count makes it fall below byteIndex, so it passes the bounds test and is then
	// rejected by the next check.
	int length = byteIndex + amountOfBytes - 1;
	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = " + buffer.length + ")");
	}
	if(amountOfBytes <= 0) {
	    throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
	}
	if(amountOfBytes > 4) {
	    throw new UnsupportedOperationException("Number too large for an Integer!");
	}
	// Four bytes fill all 32 bits. The byte at the highest index is the most significant, so a
	// value above 127 there would set the int sign bit, and the read is refused instead.
	if(amountOfBytes == 4) {
	    int b = getUnsignedByte(length);
	    if(b > 127) {
		throw new UnsupportedOperationException("Number too large for an Integer!");
	    }
	}
	if(amountOfBytes == 1) {
	    return getUnsignedByte(byteIndex);
	}

	int ret = 0, b, i;
	// Walks from the highest index down and shifts after every byte but the last. Buffer {0x34,
	// 0x12} read at 0 with 2 bytes yields 0x1234, so the byte at byteIndex ends up least
	// significant.
	for(i = length; i >= byteIndex; i--) {
	    b = getUnsignedByte(i);
	    ret |= b;
	    if(i > byteIndex) {
		ret <<= 8;
	    }
	}

	return ret;
    }

    @Override
    public int getUnsignedBits(int byteIndex, int bitIndex, int amountOfBits)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException,
		   UnsupportedOperationException {
	// Index of the last byte touched. bitIndex 3 with 10 bits spans bits 3..12, so 13 / 8 = 1 and
	// length is byteIndex + 1. When the span ends exactly on a byte boundary, as with 3 + 5 = 8,
	// the division points one byte past it, hence the decrement.
	int length = byteIndex + ((bitIndex + amountOfBits) / 8);
	if((bitIndex + amountOfBits) % 8 == 0) {
	    length--;
	}

	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = " + buffer.length + ")");
	}
	if(bitIndex < 0 || bitIndex > 7) {
	    throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
	}
	if(amountOfBits <= 0) {
	    throw new IllegalArgumentException("Amount of bits cannot be zero or below: " + amountOfBits);
	}
	// More than 32 bits are refused. A 32-bit field is refused when its own top bit is set, as
	// getUnsignedBytes does for four bytes.
	if(amountOfBits > 32) {
	    throw new UnsupportedOperationException("Number too large for an Integer!");
	}
	if(amountOfBits == 32) {
	    if(isSet(length, (bitIndex + 31) % 8)) {
		throw new UnsupportedOperationException("Number too large for an Integer!");
	    }
	}
	// bitIndex is already limited to 0..7, so this holds only for bitIndex 0 with a whole number
	// of bytes, which getUnsignedBytes reads directly.
	if(bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
	    return getUnsignedBytes(byteIndex + bitIndex / 8, amountOfBits / 8);
	}

	int ret = 0, b, i;
	// Builds the value from the highest byte down: the last byte gives the top bits, middle bytes
	// go in whole, and the first byte gives its bits from bitIndex upward as the lowest bits.
	// Example with bitIndex 3 and 10 bits: the last byte keeps its low 5 bits, the first byte
	// keeps bits 3..7 shifted down by 3, and ret is shifted by 5 before the two are joined.
	for(i = length; i >= byteIndex; i--) {
	    b = getUnsignedByte(i);
	    if(i == length) { //last byte
		int mask = 1;
		// Number of bits the last byte contributes, reduced modulo 8. A result of 0 means the span
		// ends on a byte boundary and the whole byte is kept.
		int maskLength = (amountOfBits % 8) + bitIndex;
		maskLength -= (maskLength / 8) * 8;

		// When the whole field sits in one byte, both ends are cut off. bitIndex 2 with 3 bits
		// builds mask 0b11100, and the result is then shifted down by 2.
		if(length == byteIndex) {
		    mask = 0;
		    for(int j = (bitIndex + amountOfBits) - 1; j >= 0; j--) {
			mask <<= 1;
			if(j >= bitIndex) {
			    mask |= 1;
			}
		    }
		    b &= mask;
		    b >>>= bitIndex;
		}
		else if(maskLength != 0) {
		    // Builds maskLength low ones; 5 gives 0x1F.
		    for(int j = 0; j < maskLength - 1; j++) {
			mask <<= 1;
			mask |= 1;
		    }
		    b &= mask;
		}

		ret |= b;
		// No shift happens before the first byte, because that branch shifts by 8 - bitIndex
		// itself.
		if(i - 1 > byteIndex) {
		    ret <<= 8;
		}
	    }
	    else if(i == byteIndex) { //first byte
		int mask = 128;
		// Fills ones from bit 7 down to bitIndex; bitIndex 3 gives 0xF8.
		for(int j = 0; j < 7 - bitIndex; j++) {
		    mask >>= 1;
		    mask |= 128;
		}
		b &= mask;
		b >>>= bitIndex;

		// Makes room only for the 8 - bitIndex bits this byte supplies, so no gap is left between
		// the first byte's bits and the rest.
		ret <<= (8 - bitIndex);
		ret |= b;
	    }
	    else {
		ret |= b;
		if(i - 1 > byteIndex) {
		    ret <<= 8;
		}
	    }
	}

	return ret;
    }

    @Override
    public long getUnsignedBytesAsLong(int byteIndex, int amountOfBytes)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException,
		   UnsupportedOperationException {
	int length = byteIndex + amountOfBytes - 1;

	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = " + buffer.length + ")");
	}
	if(amountOfBytes <= 0) {
	    throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
	}
	if(amountOfBytes > 8) {
	    throw new UnsupportedOperationException("Number too large for a Long!");
	}
	if(amountOfBytes == 8) {
	    int b = getUnsignedByte(length);
	    if(b > 127) {
		throw new UnsupportedOperationException("Number too large for a Long!");
	    }
	}
	else if(amountOfBytes == 1) {
	    return getUnsignedByte(byteIndex);
	}
	else if(amountOfBytes < 4) {
	    return getUnsignedBytes(byteIndex, amountOfBytes);
	}

	long ret = 0;
	int b, i;
	// Same highest-index-first assembly as getUnsignedBytes, here for four to eight bytes and
	// accumulated in a long.
	for(i = length; i >= byteIndex; i--) {
	    b = getUnsignedByte(i);
	    ret |= b;
	    if(i > byteIndex) {
		ret <<= 8;
	    }
	}

	return ret;
    }

    @Override
    public long getUnsignedBitsAsLong(int byteIndex, int bitIndex, int amountOfBits)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException,
		   UnsupportedOperationException {
	int length = byteIndex + ((bitIndex + amountOfBits) / 8);
	if((bitIndex + amountOfBits) % 8 == 0) {
	    length--;
	}

	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = " + buffer.length + ")");
	}
	if(bitIndex < 0 || bitIndex > 7) {
	    throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
	}
	if(amountOfBits <= 0) {
	    throw new IllegalArgumentException("Amount of bits cannot be zero or below: " + amountOfBits);
	}
	// As in getUnsignedBits, more than 64 bits are refused, and 64 bits when the field's top bit is
	// set.
	if(amountOfBits > 64) {
	    throw new UnsupportedOperationException("Number too large for a Long!");
	}
	if(amountOfBits == 64) {
	    if(isSet(length, (bitIndex + 63) % 8)) {
		throw new UnsupportedOperationException("Number too large for a Long!");
	    }
	}
	else if((amountOfBits / 8) <= 4) {
	    if(bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
		return getUnsignedBytesAsLong(byteIndex + bitIndex / 8, amountOfBits / 8);
	    }
	    else if(amountOfBits < 32 && getUnsignedByte(length) <= 127) {
		return getUnsignedBits(byteIndex, bitIndex, amountOfBits);
	    }
	}
	else {
	    if(bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
		return getUnsignedBytesAsLong(byteIndex + bitIndex / 8, amountOfBits / 8);
	    }
	}

	// Same assembly as in getUnsignedBits, but accumulated in a long, so bits above bit 31 are
	// kept.
	long ret = 0;
	int b, i;
	for(i = length; i >= byteIndex; i--) {
	    b = getUnsignedByte(i);
	    if(i == length) { //last byte
		int mask = 1;
		int maskLength = (amountOfBits % 8) + bitIndex;
		maskLength -= (maskLength / 8) * 8;

		if(length == byteIndex) {
		    mask = 0;
		    for(int j = (bitIndex + amountOfBits) - 1; j >= 0; j--) {
			mask <<= 1;
			if(j >= bitIndex) {
			    mask |= 1;
			}
		    }
		    b &= mask;
		    b >>>= bitIndex;
		}
		else if(maskLength != 0) {
		    for(int j = 0; j < maskLength - 1; j++) {
			mask <<= 1;
			mask |= 1;
		    }
		    b &= mask;
		}

		ret |= b;
		if(i - 1 > byteIndex) {
		    ret <<= 8;
		}
	    }
	    else if(i == byteIndex) { //first byte
		int mask = 128;
		for(int j = 0; j < 7 - bitIndex; j++) {
		    mask >>= 1;
		    mask |= 128;
		}
		b &= mask;
		b >>>= bitIndex;

		ret <<= (8 - bitIndex);
		ret |= b;
	    }
	    else {
		ret |= b;
		if(i - 1 > byteIndex) {
		    ret <<= 8;
		}
	    }
	}

	return ret;
    }

    @Override
    public byte getSignedByte(int byteIndex)
	    throws IndexOutOfBoundsException {
	if(byteIndex < 0 || byteIndex >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / byte[] size = " + buffer.length + ")");
	}

	// A Java byte is already two's complement, so the stored value is returned as is, from -128 to
	// 127.
	return buffer[byteIndex];
    }

    @Override
    public int getSignedBytes(int byteIndex, int amountOfBytes)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException,
		   UnsupportedOperationException {
	int length = byteIndex + amountOfBytes - 1;
	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = " + buffer.length + ")");
	}
	if(amountOfBytes <= 0) {
	    throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
	}
	if(amountOfBytes > 4) {
	    throw new UnsupportedOperationException("Number too large for an Integer!");
	}
	if(amountOfBytes == 1) {
	    return getSignedByte(byteIndex);
	}

	int ret;
	try {
	    ret = getUnsignedBytes(byteIndex, amountOfBytes);

	    // Position of the field's top bit, 15 for two bytes. The unsigned value has nothing above
	    // that bit, so shifting it down leaves exactly the sign bit.
	    int signMask = (amountOfBytes * 8) - 1;
	    int signBit = ret >>> signMask;
	    boolean negative = signBit == 1;

	    if(negative) {
		// Example: bytes {0xFE, 0xFF} read as 0xFFFE. The sign bit is set, and
		// getNegativeInteger(0xFFFE, 16) returns -2.
		ret = getNegativeInteger(ret, amountOfBytes * 8);
	    }
	}
	catch(UnsupportedOperationException ex) {
	    // Reached when getUnsignedBytes refuses four bytes whose highest-index byte is above 127,
	    // meaning the sign bit is set, so the low 31 bits are read as bits instead. For bytes
	    // {0xFE, 0xFF, 0xFF, 0xFF} these are 0x7FFFFFFE, which getNegativeInteger with the full length
	    // of 32 turns into -2.
	    ret = getUnsignedBits(byteIndex, 0, (amountOfBytes * 8) - 1);

	    ret = getNegativeInteger(ret, amountOfBytes * 8);
	}

	return ret;
    }

    @Override
    public int getSignedBits(int byteIndex, int bitIndex, int amountOfBits)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException,
		   UnsupportedOperationException {
	int length = byteIndex + ((bitIndex + amountOfBits) / 8);
	if((bitIndex + amountOfBits) % 8 == 0) {
	    length--;
	}

	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = " + buffer.length + ")");
	}
	if(bitIndex < 0 || bitIndex > 7) {
	    throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
	}
	// At least two bits are needed: one sign bit plus one value bit.
	if(amountOfBits <= 1) {
	    throw new IllegalArgumentException("Amount of bits cannot be one or below: " + amountOfBits);
	}
	if(amountOfBits > 32) {
	    throw new UnsupportedOperationException("Number too large for an Integer!");
	}
	if(bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
	    return getSignedBytes(byteIndex + bitIndex / 8, amountOfBits / 8);
	}

	int ret;
	try {
	    ret = getUnsignedBits(byteIndex, bitIndex, amountOfBits);
	    // Example: byte 0xE0 read at bitIndex 4 with 4 bits gives unsigned 14 (0b1110). Bit 3 is
	    // set, and getNegativeInteger(14, 4) returns -2.
	    int signMask = amountOfBits - 1;

	    int signBit = ret >>> signMask;
	    boolean negative = signBit == 1;

	    if(negative) {
		ret = getNegativeInteger(ret, amountOfBits);
	    }
	}
	catch(UnsupportedOperationException ex) {
	    // Taken when getUnsignedBits refuses a 32-bit field whose top bit is set. The top bit is
	    // dropped and the value is treated as negative.
	    ret = getUnsignedBits(byteIndex, bitIndex, amountOfBits - 1);

	    ret = getNegativeInteger(ret, amountOfBits);
	}

	return ret;
    }

    @Override
    public long getSignedBytesAsLong(int byteIndex, int amountOfBytes)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException {
	int length = byteIndex + amountOfBytes - 1;
	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = " + buffer.length + ")");
	}
	if(amountOfBytes <= 0) {
	    throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
	}
	if(amountOfBytes == 1) {
	    return getSignedByte(byteIndex);
	}
	if(amountOfBytes <= 4) {
	    getSignedBytes(byteIndex, amountOfBytes);
	}

	long ret;
	try {
	    // Reads the whole range as one unsigned long, then tests bit amountOfBytes * 8 - 1 as the
	    // sign.
	    ret = getUnsignedBytesAsLong(byteIndex, amountOfBytes);

	    int signMask = (amountOfBytes * 8) - 1;
	    long signBit = ret >>> signMask;
	    boolean negative = signBit == 1;

	    if(negative) {
		ret = getNegativeLong(ret, amountOfBytes * 8);
	    }
	}
	catch(UnsupportedOperationException ex) {
	    // Handles values the unsigned read refuses because their highest-index byte is above 127,
	    // at eight bytes. The bits below the sign bit are read and made negative.
	    ret = getUnsignedBitsAsLong(byteIndex, 0, (amountOfBytes * 8) - 1);

	    ret = getNegativeLong(ret, amountOfBytes * 8);
	}

	return ret;
    }

    @Override
    public long getSignedBitsAsLong(int byteIndex, int bitIndex, int amountOfBits)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException {
	int length = byteIndex + ((bitIndex + amountOfBits) / 8);
	if((bitIndex + amountOfBits) % 8 == 0) {
	    length--;
	}

	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = " + buffer.length + ")");
	}
	if(bitIndex < 0 || bitIndex > 7) {
	    throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
	}
	if(amountOfBits <= 1) {
	    throw new IllegalArgumentException("Amount of bits cannot be one or below: " + amountOfBits);
	}
	// Fields of up to four whole bytes use the int readers when byte-aligned, or when at most 32
	// bits long and the byte at length is below 127. Other fields fall through to the long
	// computation below, and wider aligned fields go to getSignedBytesAsLong.
	if(amountOfBits / 8 <= 4) {
	    if(bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
		return getSignedBytes(byteIndex + bitIndex / 8, amountOfBits / 8);
	    }
	    else if(amountOfBits <= 32 && getUnsignedByte(length) < 127) {
		return getSignedBits(byteIndex, bitIndex, amountOfBits);
	    }
	}
	else if(bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
	    return getSignedBytesAsLong(byteIndex + bitIndex / 8, amountOfBits / 8);
	}

	long ret;
	try {
	    // Same sign handling as getSignedBits, but on a long, so fields wider than 32 bits keep
	    // their upper bits.
	    ret = getUnsignedBitsAsLong(byteIndex, bitIndex, amountOfBits);
	    int signMask = amountOfBits - 1;

	    long signBit = ret >>> signMask;
	    boolean negative = signBit == 1;

	    if(negative) {
		ret = getNegativeLong(ret, amountOfBits);
	    }
	}
	catch(UnsupportedOperationException ex) {
	    // Taken when the unsigned long read refuses the field. The top bit is treated as set, and
	    // the remaining amountOfBits - 1 bits are negated.
	    ret = getUnsignedBitsAsLong(byteIndex, bitIndex, amountOfBits - 1);

	    ret = getNegativeLong(ret, amountOfBits);
	}

	return ret;
    }

    @Override
    public boolean isSet(int byteIndex, int bitIndex)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException {
	// With bitIndex limited to 0..7 this equals byteIndex - 1. A byteIndex equal to buffer.length
	// passes this test, and getSignedByte then raises the IndexOutOfBoundsException instead.
	int length = byteIndex + (bitIndex / 8) - 1;
	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / bit index = " + bitIndex + " / byte[] size = " + buffer.length + ")");
	}
	if(bitIndex < 0 || bitIndex > 7) {
	    throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
	}

	// Bit 0 is the lowest bit: bitIndex 2 gives mask 4, so byte 0x05 reports true.
	int mask = 1;
	for(int j = 0; j < bitIndex; j++) {
	    mask <<= 1;
	}

	// The byte is sign-extended to int, but masking with a single bit of at most 128 leaves either
	// 0 or that bit. So bit 7 of a negative byte still tests greater than zero.
	return (getSignedByte(byteIndex) & mask) > 0;
    }

    @Override
    public String getString(int byteIndex, int amountOfBytes)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException {
	int length = byteIndex + amountOfBytes - 1;
	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = " + buffer.length + ")");
	}
	if(amountOfBytes <= 0) {
	    throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
	}

	int strLength;
	// Only trailing zero bytes are removed; zeros inside the range are kept and decoded.
	if(buffer[byteIndex + amountOfBytes - 1] == 0) {
	    strLength = amountOfBytes;
	    byte b;
	    do { //strip trailing zero bytes, never reading before byteIndex
		// Example: {'A', 'B', 0, 0} with 4 bytes stops at strLength 2 and yields "AB". A range of
		// all zero bytes ends with strLength 0 and an empty string.
		b = (strLength -= 1) != 0 ? buffer[byteIndex + strLength - 1] : 0;
	    }
	    while(b == 0 && strLength != 0);
	}
	else {
	    strLength = amountOfBytes;
	}

	// Decoded as UTF-8 whatever the platform charset is.
	return new String(this.buffer, byteIndex, strLength, Charset.forName("UTF-8"));
    }

    @Override
    public String getBCD(int byteIndex, int bitIndex, int digits)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException {
	// Same end-byte computation as the bit readers, with four bits per digit.
	int length = byteIndex + ((bitIndex + digits * 4) / 8);
	if((bitIndex + digits * 4) % 8 == 0) {
	    length--;
	}

	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / digits = " + digits + " / byte[] size = " + buffer.length + ")");
	}
	if(bitIndex < 0 || bitIndex > 7) {
	    throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
	}
	if(digits <= 0) {
	    throw new IllegalArgumentException("Digits cannot be zero or below: " + digits);
	}

	StringBuilder ret = new StringBuilder();
	int b, b1, b2;
	// For bitIndex 0, getSubArray returns buffer[byteIndex] onward unchanged, so the first digit
	// is the low nibble of element 0.
	byte[] tmp = getSubArray(byteIndex, bitIndex, digits * 4);
	for(int i = 0; i < tmp.length; i++) {
	    b = ByteUtil.getInteger(tmp[i]);

	    b1 = (b & 0xf);
	    // The low nibble must be 0..9, or an UnsupportedOperationException stops the whole read.
	    if(b1 > 9 || b1 < 0) {
		throw new UnsupportedOperationException("Number out of range for BCD: " + b1);
	    }
	    ret.append(b1);

	    // An odd digit count leaves the high nibble of the last byte unused, so it is skipped.
	    // Example: bytes {0x21, 0x43} at bitIndex 0 give "1234" for 4 digits and "123" for 3.
	    if(i != tmp.length - 1 || digits % 2 == 0) {
		b2 = (b & 0xf0);
		b2 >>>= 4;

		// High nibbles 10..15 are written as lowercase hex letters, so 0xA1 yields "1a".
		if(b2 > 9 || b2 < 0) {
		    ret.append(Integer.toString(b2, 16));
		}
		else {
		    ret.append(b2);
		}
	    }
	}

	return ret.toString();
    }

    @Override
    public byte[] getByteArray(int byteIndex, int bitIndex, int amountOfBits)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException {
	int length = byteIndex + ((bitIndex + amountOfBits) / 8);
	if((bitIndex + amountOfBits) % 8 == 0) {
	    length--;
	}

	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = " + buffer.length + ")");
	}
	if(bitIndex < 0 || bitIndex > 7) {
	    throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
	}
	if(amountOfBits <= 0) {
	    throw new IllegalArgumentException("Amount of bits cannot be zero or below: " + amountOfBits);
	}

	// getSubArray cuts out the bits, which are then copied into a further array of the same length
	// and returned.
	byte[] ret, b = getSubArray(byteIndex, bitIndex, amountOfBits);
	ret = new byte[b.length];
	System.arraycopy(b, 0, ret, 0, b.length);

	return ret;
    }

    protected byte[] getSubArray(int byteIndex, int bitIndex, int amountOfBits)
	    throws IndexOutOfBoundsException,
		   IllegalArgumentException {
	int length = byteIndex + ((bitIndex + amountOfBits) / 8);
	if((bitIndex + amountOfBits) % 8 == 0) {
	    length--;
	}

	if(byteIndex < 0 || length >= buffer.length) {
	    throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = " + buffer.length + ")");
	}
	if(bitIndex < 0 || bitIndex > 7) {
	    throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
	}
	if(amountOfBits <= 0) {
	    throw new IllegalArgumentException("Amount of bits cannot be zero or below: " + amountOfBits);
	}

	// One output byte per started group of eight bits, so 12 bits give 2.
	int size = (amountOfBits / 8);
	if(amountOfBits % 8 != 0) {
	    size++;
	}

	// Output is filled from its last element backwards while the source is walked from its highest
	// touched byte down. In the aligned case this makes ret[k] equal buffer[byteIndex + k].
	int retIndex = size - 1;
	byte[] ret = new byte[size];

	byte b, nb;
	// Number of bits the highest source byte contributes, with 8 standing for a full byte when the
	// span ends on a byte boundary. It is reused below as the split point for each output byte.
	int bIndex = (amountOfBits % 8) + bitIndex;
	bIndex -= (bIndex / 8) * 8;
	if(bIndex == 0) {
	    bIndex = 8;
	}

	int mask;
	for(int i = length; i >= byteIndex && retIndex >= 0; i--) {
	    b = getSignedByte(i);
	    mask = 1;
	    for(int j = 0; j < bIndex - 1; j++) { //keep only the lowest bIndex bits
		mask <<= 1;
		mask |= 1;
	    }
	    b &= mask;

	    // A partial byte is completed with the top bits of the byte below it. The i > 0 guard
	    // keeps getSignedByte(i - 1) from reading index -1.
	    if(bIndex < 8 && i > 0) {
		if(i == length && retIndex == size - 1 && (amountOfBits / 4) % 2 != 0) { //odd number of nibbles
		    bIndex = bitIndex;

		    if(bIndex >= 0 && bIndex < 4) {
			b >>= bIndex;
			ret[retIndex--] = b;
			// The leftover nibble becomes the last output byte on its own, and i++ makes the loop
			// visit the same source byte again for the next output byte. Example: 12 bits from
			// {0x21, 0x43} give {0x21, 0x03}.
			i++;
			continue;
		    }
		}
		else if(i == byteIndex) {
		    bIndex = bitIndex;
		}

		// The byte below supplies its bits from bIndex upward as the low bits of this output byte.
		nb = getSignedByte(i - 1);
		mask = 128;
		for(int j = 0; j < 7 - bIndex; j++) {
		    mask >>= 1;
		    mask |= 128;
		}
		nb &= mask;
		nb = (byte)((nb & 0xFF) >>> bIndex);

		// Compound shifts on a byte are done in int and cast back, so bits pushed past bit 7 are
		// lost and only the low 8 remain.
		b <<= (8 - bIndex);
		b |= nb;
	    }
	    else if(bIndex == 8 && bitIndex > 0 && i == length && retIndex == size - 1) {
		// The field starts inside a byte but ends on a byte boundary: the top byte is stored
		// shifted down by bitIndex, and the byte is visited again to join the bytes below as above.
		bIndex = bitIndex;
		ret[retIndex--] = (byte)((b & 0xFF) >>> bIndex);
		i++;
		continue;
	    }

	    ret[retIndex--] = b;
	}

	return ret;
    }

    protected int getNegativeInteger(int signedInt, int length) {
	// Builds length - 1 low ones, the bits below the sign bit; length 16 gives 0x7FFF.
	int signedMask = 1;
	for(int j = 0; j < length - 2; j++) {
	    signedMask <<= 1;
	    signedMask |= 1;
	}

	signedInt &= signedMask;
	signedInt ^= signedMask;

	// Inverting those bits and adding one gives the magnitude, which is then negated. 0xFFFE with
	// length 16 becomes 0x7FFE, then 1, then -2.
	return (signedInt + 1) * -1;
    }

    /**
     * Long counterpart of getNegativeInteger, with the same steps, for fields up to 64 bits.
     */
    protected long getNegativeLong(long signedLong, int length) {
	long signedMask = 1;
	for(int j = 0; j < length - 2; j++) {
	    signedMask <<= 1;
	    signedMask |= 1;
	}

	signedLong &= signedMask;
	signedLong ^= signedMask;

	return (signedLong + 1) * -1;
    }

    @Override
    public String toString() {
	StringBuilder strBuilder = new StringBuilder();
	// Starts with Object's default text, then adds one line each for hex, binary and decimal.
	strBuilder.append(super.toString());
	strBuilder.append("\n");

	StringBuilder hexStrBuilder = new StringBuilder();
	StringBuilder binStrBuilder = new StringBuilder();
	StringBuilder decStrBuilder = new StringBuilder();
	hexStrBuilder.append("\tHex: ");
	binStrBuilder.append("\tBin: ");
	decStrBuilder.append("\tDec: ");

	int b;
	for(int i = 0; i < buffer.length; i++) {
	    b = buffer[i];
	    if(b < 0) {
		// Makes each byte 0..255. Digits are not padded, so 0x05 prints as 5 in hex and 101 in
		// binary.
		b += 256; //we'll try to get rid of signs
	    }
	    hexStrBuilder.append(Integer.toHexString(b));
	    binStrBuilder.append(Integer.toBinaryString(b));
	    decStrBuilder.append(b);

	    // Bytes are separated by spaces, and each line ends with a newline after its last byte. An
	    // empty buffer gets no newline, so the three labels run together.
	    if(i + 1 < buffer.length) {
		hexStrBuilder.append(" ");
		binStrBuilder.append(" ");
		decStrBuilder.append(" ");
	    }
	    else {
		hexStrBuilder.append("\n");
		binStrBuilder.append("\n");
		decStrBuilder.append("\n");
	    }
	}

	strBuilder.append(hexStrBuilder);
	strBuilder.append(binStrBuilder);
	strBuilder.append(decStrBuilder);

	return strBuilder.toString();
    }

    /**
     * Counts bytes, not bits: the length of the held array.
     */
    @Override
    public int size() {
	return buffer.length;
    }
}
