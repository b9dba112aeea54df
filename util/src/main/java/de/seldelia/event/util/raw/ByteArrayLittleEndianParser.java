/*
 * Reads numbers, bit fields, text, BCD digits and byte sub-arrays out of a byte array in which a
 * higher index holds the more significant byte. Each reader first works out the last byte index it
 * will touch from the start byte, the start bit and the bit or byte count, then checks bounds and
 * arguments. It then walks from that last index down to the start, OR-ing each byte into the
 * result and shifting left between bytes. The long readers hand counts that fit into an int to the
 * int readers, and the signed readers build the unsigned value first and pass it to
 * getNegativeInteger or getNegativeLong when its top bit is set. getBCD and getByteArray share
 * getSubArray, which cuts a bit range into whole bytes; the array is held by reference and no
 * method here writes to it.
 */
package de.seldelia.event.util.raw;

/**
 * This class provides parsing functions for Little Endian byte arrays.
 * The byte at the higher index is the more significant one,
 * bit 0 is the least significant bit inside a byte.
 */

public class ByteArrayLittleEndianParser implements ByteArrayParser {

  //raw buffer to parse
  private final byte[] buffer;
  
  //get buffer
  @Override
  public byte[] getBuffer() {
    // Hands out the held array itself, so changes a caller makes to it show up in every later read
    // through this parser.
    return buffer;
  }
  
  //constructor
  public ByteArrayLittleEndianParser(ByteArrayParser byteArrayParser) {
    // Keeps the array that the given parser's getBuffer returns, without copying it here; a null
    // parser fails with a NullPointerException at this call.
    this.buffer = byteArrayParser.getBuffer();
  }
  
  //constructor
  public ByteArrayLittleEndianParser(byte[] buffer) {
    // Stores the reference as given; a null array is accepted here, and the first read then fails
    // with a NullPointerException on buffer.length.
    this.buffer = buffer;
  }
  
  /**
   * Returns a single unsigned byte at the desired index.
   * @param byteIndex - index of byte (first index of byte-array is 0)
   * @return unsigned byte, this range reaches from 0 to 255
   */
  public int getUnsignedByte(int byteIndex) throws IndexOutOfBoundsException {
    
    // The multi-byte readers fetch each byte through this method or getSignedByte, so this check
    // also guards their loops.
    if (byteIndex < 0 || byteIndex >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / byte[] size = " + buffer.length + ")");
    }
    
    // The value comes from ByteUtil.getInteger; the assembly loops OR it straight into their
    // result, so they depend on it lying in the documented 0 to 255 range.
    return ByteUtil.getInteger(buffer[byteIndex]);
    
  }
  
  /**
   * Returns an unsigned value which is build by using bytes of the buffer.
   * @param byteIndex - start index of bytes (first index of byte-array is 0)
   * @param amountOfBytes - number of consecutive bytes to use to build unsigned value (greater/ equal 1)
   * @return unsigned value, this range is based on the maximum number of bytes which fits into an integer (max bytes = 4)
   */
  public int getUnsignedBytes(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException {
    
    //current index
    int length = byteIndex+amountOfBytes-1;
  
    // length is the index of the most significant byte, e.g. byteIndex 2 with 3 bytes gives 4; a
    // zero or negative count makes it fall below byteIndex, so for an in-range byteIndex the count
    // is rejected by the next check instead.
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = "  + buffer.length + ")");
    }
  
    if (amountOfBytes <= 0) {
      throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
    }
  
    if (amountOfBytes > 4){
      throw new UnsupportedOperationException("Number too large for an Integer!");
    }
  
    // Four bytes fill all 32 bits, so a top byte above 127 would land in the int's sign bit; such
    // values are refused rather than returned negative.
    if (amountOfBytes == 4) {
      int b = getUnsignedByte(length);
      if (b > 127) {
        throw new UnsupportedOperationException("Number too large for an Integer!");
      }
    }
    
    // A single byte needs no shifting and is returned as read.
    if (amountOfBytes == 1) {
      return getUnsignedByte(byteIndex);
    }
    
    int ret = 0;
    
    // Example over {0x34, 0x12} from index 0 with 2 bytes: 0x12 is read first and shifted to
    // 0x1200, then 0x34 is ORed in, giving 0x1234 = 4660; no shift follows the start byte, so it
    // stays in the low 8 bits.
    while (length >= byteIndex) {
      
      int b = getUnsignedByte(length);
      
      ret = (ret | b);
      
      if (length > byteIndex) {
         ret = ret << 8;
      }
      
      length--;
      
    }
    
    return ret;
    
  }
  
  /**
   * Returns an unsigned value which is build by using bits of bytes in the buffer.
   * @param byteIndex - index of byte (first index of byte-array is 0)
   * @param bitIndex - index of bit inside first byte (greater/ equal 0 and below/ equal 7)
   * @param amountOfBits - number of bits to included, inside byte and possibly following bytes (greater/ equal 1)
   * @return unsigned value, this range is based on the maximum number of bits which fits into an integer (max bits = 31)
   */
  public int getUnsignedBits(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException {
    
    //most index is first byte plus overflow if more than 7 bits ask
    int length = byteIndex+(bitIndex+amountOfBits)/8;
    
    // length is the index of the byte holding the last requested bit, and a field ending exactly
    // on a byte boundary would point one byte past it, hence the decrement. Example: byteIndex 2,
    // bitIndex 3 and 10 bits cover bits 3 to 12, giving 2+13/8 = 3, while bitIndex 0 with 16 bits
    // gives 2+2-1 = 3.
    if ((bitIndex+amountOfBits) % 8 == 0) {
      length--;
    }
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = "  + buffer.length + ")");
    }
    
    if (bitIndex < 0 || bitIndex > 7) {
      throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
    }
    
    if (amountOfBits <= 0) {
      throw new IllegalArgumentException("Amount of bits cannot be zero or below: " + amountOfBits);
    }
    
    // More than 32 bits are refused outright; 32 bits go on to the check below, which refuses
    // them when the field's top bit is set.
    if (amountOfBits > 32){
      throw new UnsupportedOperationException("Number too large for an Integer!");
    }
    
    if (amountOfBits == 32) {
      if (isSet(length, (bitIndex+31)%8)) {
        throw new UnsupportedOperationException("Number too large for an Integer!");
      }
    }
    
    //short cut
    if (bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
      // Since bitIndex lies in 0 to 7, this only fires for bitIndex 0 and a whole number of bytes,
      // and bitIndex/8 is then 0, so the byte reader gets the same start index.
      return getUnsignedBytes(byteIndex+bitIndex/8, amountOfBits/8);
    }
    
    int ret = 0;
    
    // Walks from the top byte down: the top byte is trimmed to the bits the field uses, middle
    // bytes go in whole, and the start byte gives only its bits from bitIndex up, moved down to
    // bit 0.
    for (int i = length; i >= byteIndex; i--) {
      
      int b = getUnsignedByte(i);
      
      //most significant byte
      if (i == length) {
        // maskLength is the number of field bits in the top byte, (amountOfBits % 8 + bitIndex)
        // mod 8, and 0 means the top byte is fully used and left unmasked; e.g. bitIndex 3 with 10
        // bits gives 5, so the mask becomes 0x1F.
        int mask = 1;
        int maskLength = amountOfBits % 8 + bitIndex;
        maskLength = maskLength - ((maskLength / 8)*8);
        //single byte: keep only the requested bits
        if (length == byteIndex) {
          // For a field inside one byte, the loop sets ones at positions bitIndex up to
          // bitIndex+amountOfBits-1, e.g. 0x1C for bitIndex 2 with 3 bits, and the result is then
          // shifted down so the field starts at bit 0.
          mask = 0;
          for (int j = bitIndex+amountOfBits-1; j >= 0; j--) {
            mask = mask << 1;
            if (j >= bitIndex) {
              mask = mask | 1;
            }
          }
          b = b & mask;
          b = b >>> bitIndex;
        }
        //fill needed amount of bits with 1
        else if (maskLength != 0) {
          for (int j = 0; j < maskLength-1; j++) {
            mask = mask << 1;
            mask = mask | 1;
          }
          b = b & mask;
        }
        ret = (ret | b);
        // The shift by 8 is left out when the next byte is the start byte, because that byte is
        // shifted in by 8-bitIndex in its own branch.
        if (i-1 > byteIndex) {
          ret = ret << 8;
        }
      }
      //least significant byte, starting at the bit index
      else if (i == byteIndex) {
        // The loop widens 0x80 to a mask of the top 8-bitIndex bits, e.g. 0xF8 for bitIndex 3; for
        // the 10-bit example at byteIndex 2 the result is (byte3 & 0x1F) << 5 | (byte2 >>> 3).
        int mask = 128;
        for (int j = 0; j < 7-bitIndex; j++) {
          mask = mask >> 1;
          mask = mask | 0x80;
        }
        b = b & mask;
        b = b >>> bitIndex;
        ret = ret << (8-bitIndex);
        ret = (ret | b);
      }
      //middle bytes
      else {
        // Middle bytes use all 8 bits, and the same shift rule as for the top byte leaves room for
        // the start byte's part.
        ret = (ret | b);
        if (i-1 > byteIndex) {
          ret = ret << 8;
        }
      }
      
    }
    
    return ret;
  
}
  
  /**
   * Returns an unsigned value, which is build by using bytes of the buffer.
   * @param byteIndex - start index of bytes (first index of byte-array is 0)
   * @param amountOfBytes - number of consecutive bytes to use to build unsigned value (greater/ equal 1)
   * @return unsigned value, this range is based on the maximum number of bytes which fits into a long (max bytes = 8, highest bit not set)
   */
  @Override
  public long getUnsignedBytesAsLong(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException {
    
    //current index
    int length = byteIndex+amountOfBytes-1;
  
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = " + buffer.length + ")");
    }
  
    if (amountOfBytes <= 0) {
      throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
    }
  
    if (amountOfBytes > 8){
      throw new UnsupportedOperationException("Number too large for a Long!");
    }
  
    // Eight bytes fill the whole long, so a top byte above 127 would become the long's sign bit
    // and is refused.
    if (amountOfBytes == 8) {
      int b = getUnsignedByte(length);
      if (b > 127) {
        throw new UnsupportedOperationException("Number too large for a Long!");
      }
    }
    else if (amountOfBytes == 1) {
      return getUnsignedByte(byteIndex);
    }
    else if (amountOfBytes < 4) {
      // Counts of 2 and 3 are handed to getUnsignedBytes and widened to long; 4 bytes are built
      // below, so a top byte above 127 is kept.
      return getUnsignedBytes(byteIndex, amountOfBytes);
    }
    
    long ret = 0;
    
    // Counts of 4 to 8 are assembled here as in getUnsignedBytes, but in a long, so the upper
    // bytes are not shifted out.
    while (length >= byteIndex) {
      
      int b = getUnsignedByte(length);
      
      ret = (ret | b);
      
      if (length > byteIndex) {
         ret = ret << 8;
      }
      
      length--;
      
    }
    
    return ret;
    
  }
  
  /**
   * Returns an unsigned value, which is build by using bits of bytes in the buffer.
   * @param byteIndex - index of byte (first index of byte-array is 0)
   * @param bitIndex - index of bit inside first byte (greater/ equal 0 and below/ equal 7)
   * @param amountOfBits - number of bits to included, inside byte and possibly following bytes (greater/ equal 1)
   * @return unsigned value, this range is based on the maximum number of bits which fits into a long (max bits = 63)
   */
  @Override
  public long getUnsignedBitsAsLong(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException {
    
    //most index is first byte plus overflow if more than 7 bits ask
    int length = byteIndex+(bitIndex+amountOfBits)/8;
    
    if ((bitIndex+amountOfBits) % 8 == 0) {
      length--;
    }
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = " + buffer.length + ")");
    }
    
    if (bitIndex < 0 || bitIndex > 7) {
      throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
    }
    
    if (amountOfBits <= 0) {
      throw new IllegalArgumentException("Amount of bits cannot be zero or below: " + amountOfBits);
    }
    
    if (amountOfBits > 64){
      throw new UnsupportedOperationException("Number too large for a Long!");
    }
    
    // 64 bits continue only when the field's top bit is clear.
    if (amountOfBits == 64) {
      if (isSet(length, (bitIndex+63)%8)) {
        throw new UnsupportedOperationException("Number too large for a Long!");
      }
    }
    else if (amountOfBits / 8 <= 4) {
      //short cut
      if (bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
        return getUnsignedBytesAsLong(byteIndex+bitIndex/8, amountOfBits/8);
      }
      // Below 32 bits, getUnsignedBits is used when the byte at length is at most 127, since the
      // int reader refuses or cannot hold 32 bits or more; the remaining cases are built in the
      // long loop below.
      if (amountOfBits < 32 && getUnsignedByte(length) <= 127) {
        return getUnsignedBits(byteIndex, bitIndex, amountOfBits);
      }
    }
    else {
      //short cut
      if (bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
        // From 40 to 63 bits, fields that start at bit 0 and end on a byte boundary go to
        // getUnsignedBytesAsLong.
        return getUnsignedBytesAsLong(byteIndex+bitIndex/8, amountOfBits/8);
      }
    }
    
    long ret = 0;
    
    // The same walk as in getUnsignedBits, but ret is a long, so fields over 32 bits keep their
    // upper bytes; the byte and mask values stay ints and are widened when ORed in.
    for (int i = length; i >= byteIndex; i--) {
      
      int b = getUnsignedByte(i);
      
      //most significant byte
      if (i == length) {
        int mask = 1;
        int maskLength = amountOfBits % 8 + bitIndex;
        maskLength = maskLength - ((maskLength / 8)*8);
        //single byte: keep only the requested bits
        if (length == byteIndex) {
          mask = 0;
          for (int j = bitIndex+amountOfBits-1; j >= 0; j--) {
            mask = mask << 1;
            if (j >= bitIndex) {
              mask = mask | 1;
            }
          }
          b = b & mask;
          b = b >>> bitIndex;
        }
        //fill needed amount of bits with 1
        else if (maskLength != 0) {
          for (int j = 0; j < maskLength-1; j++) {
            mask = mask << 1;
            mask = mask | 1;
          }
          b = b & mask;
        }
        ret = (ret | b);
        if (i-1 > byteIndex) {
          ret = ret << 8;
        }
      }
      //least significant byte, starting at the bit index
      else if (i == byteIndex) {
        int mask = 128;
        for (int j = 0; j < 7-bitIndex; j++) {
          mask = mask >> 1;
          mask = mask | 0x80;
        }
        b = b & mask;
        b = b >>> bitIndex;
        ret = ret << (8-bitIndex);
        ret = (ret | b);
      }
      //middle bytes
      else {
        ret = (ret | b);
        if (i-1 > byteIndex) {
          ret = ret << 8;
        }
      }
      
    }
    
    return ret;
  
}
  
  /**
   * Returns a single signed byte at the desired index.
   * @param byteIndex - index of byte (first index of byte-array is 0)
   * @return signed byte, this range reaches from -128 to 127
   */
  @Override
  public byte getSignedByte(int byteIndex) throws IndexOutOfBoundsException {
    
    if (byteIndex < 0 || byteIndex >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / byte[] size = " + buffer.length + ")");
    }
    
    // The Java byte is already two's complement, so it comes back as -128 to 127 without
    // conversion.
    return buffer[byteIndex];
    
  }
  
  /**
   * Returns a signed value which is build by using bytes of the buffer.
   * @param byteIndex - start index of bytes (first index of byte-array is 0)
   * @param amountOfBytes - number of consecutive bytes to use to build value (greater/ equal 1)
   * @return signed value, this range is based on the maximum number of bytes which fits into an integer (max bytes = 4)
   */
  @Override
  public int getSignedBytes(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException {
    
    //current index
    int length = byteIndex+amountOfBytes-1;
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = " + buffer.length + ")");
    }
    
    if (amountOfBytes <= 0) {
      throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
    }
    
    if (amountOfBytes > 4){
      throw new UnsupportedOperationException("Number too large for an Integer!");
    }
    
    if (amountOfBytes == 1) {
      // A single byte is returned through getSignedByte, which already carries its sign.
      return getSignedByte(byteIndex);
    }
    
    int ret;
    
    try {
      ret = getUnsignedBytes(byteIndex, amountOfBytes);
      //get sign bit
      int signMask = 1;
      // The sign bit is the top bit of the field, bit amountOfBytes*8-1; e.g. bytes {0x00, 0x80}
      // give ret 0x8000 with bit 15 set, and getNegativeInteger(0x8000, 16) yields -32768.
      signMask = signMask << (amountOfBytes*8)-1; 
      int signBit = ((signMask & ret) >>> (amountOfBytes*8)-1);
      boolean negative = signBit == 1;
      if (negative) {
        ret = getNegativeInteger(ret, amountOfBytes*8);
      }
    }
    catch (UnsupportedOperationException ex) {
      // Reached when getUnsignedBytes refuses a 4-byte value whose top byte is above 127; the low
      // 31 bits are read instead and passed to getNegativeInteger with the full 32-bit length.
      ret = getUnsignedBits(byteIndex, 0, amountOfBytes*8-1);
      ret = getNegativeInteger(ret, amountOfBytes*8);
    }
    
    return ret;
    
  }
  
  /**
   * Returns an signed value, which is build by using bits of bytes in the buffer.
   * @param byteIndex - index of byte (first index of byte-array is 0)
   * @param bitIndex - index of bit inside first byte (greater/ equal 0 and below/ equal 7)
   * @param amountOfBits - number of bits to included, inside byte and possibly following bytes (greater/ equal 2)
   * @return signed value, this range is based on the maximum number of bits which fits into an integer (max bits = 31)
   */
  @Override
  public int getSignedBits(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException, UnsupportedOperationException {
    
    //most index is first byte plus overflow if more than 7 bits ask
    int length = byteIndex+(bitIndex+amountOfBits)/8;
    
    if ((bitIndex+amountOfBits) % 8 == 0) {
      length--;
    }
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = "  + buffer.length + ")");
    }
    
    if (bitIndex < 0 || bitIndex > 7) {
      throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
    }
    
    // At least two bits are required: the sign bit and one value bit below it.
    if (amountOfBits <= 1) {
      throw new IllegalArgumentException("Amount of bits cannot be one or below: " + amountOfBits);
    }
    
    if (amountOfBits > 32){
      throw new UnsupportedOperationException("Number too large for an Integer!");
    }
    
    //short cut
    if (bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
      // Byte-aligned fields go to getSignedBytes, which applies the same top-bit sign rule.
      return getSignedBytes(byteIndex+bitIndex/8, amountOfBits/8);
    }
    
    int ret;
    
    try {
      ret = getUnsignedBits(byteIndex, bitIndex, amountOfBits);
      //get sign bit
      int signMask = 1;
      // Example: bitIndex 4 with 4 bits of the byte 0xF0 reads as 15; bit 3 is set, and
      // getNegativeInteger(15, 4) keeps 0b111, inverts it to 0, adds 1 and returns -1.
      signMask = signMask << amountOfBits-1; 
      int signBit = ((signMask & ret) >>> amountOfBits-1);
      boolean negative = signBit == 1;
      if (negative) {
        ret = getNegativeInteger(ret, amountOfBits);
      }
    }
    catch (UnsupportedOperationException ex) {
      // Reached when getUnsignedBits refuses a 32-bit field whose top bit is set; the bits below the
      // sign are read and handed to getNegativeInteger with the field's full length.
      ret = getUnsignedBits(byteIndex, bitIndex, amountOfBits-1);
      ret = getNegativeInteger(ret, amountOfBits);
    }
    
    return ret;
    
  }
  
  /**
   * Returns a signed value which is build by using bytes of the buffer.
   * @param byteIndex - start index of bytes (first index of byte-array is 0)
   * @param amountOfBytes - number of consecutive bytes to use to build value (greater/ equal 1)
   * @return signed value, this range is based on the maximum number of bytes which fits into a long (max bytes = 8)
   */
  @Override
  public long getSignedBytesAsLong(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException {
    
    //current index
    int length = byteIndex+amountOfBytes-1;
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = "  + buffer.length + ")");
    }
    
    if (amountOfBytes <= 0) {
      throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
    }
    
    if (amountOfBytes == 1) {
      // One byte comes straight from getSignedByte with its sign.
      return getSignedByte(byteIndex);
    }
    
    if (amountOfBytes <= 4) {
      getSignedBytes(byteIndex, amountOfBytes);
    }
    
    long ret;
    
    try {
      ret = getUnsignedBytesAsLong(byteIndex, amountOfBytes);
      //get sign bit
      int signMask = (amountOfBytes*8)-1;
      // ret holds no bits above the field, so shifting right by amountOfBytes*8-1 leaves only the
      // sign bit, e.g. 1 for 0xFFFFFFFFFF over 5 bytes.
      long signBit = ret >>> signMask;
      boolean negative = signBit == 1;
      if (negative) {
        ret = getNegativeLong(ret, amountOfBytes*8);
      }
    }
    catch (UnsupportedOperationException ex) {
      // Reached when getUnsignedBytesAsLong refuses the value, as it does for an 8-byte field
      // whose top byte is above 127; the lower bits are read and negated with the field's full
      // length.
      ret = getUnsignedBitsAsLong(byteIndex, 0, amountOfBytes*8-1);
      ret = getNegativeLong(ret, amountOfBytes*8);
    }
    
    return ret;
    
  }
  
  /**
   * Returns a signed value, which is build by using bits of bytes in the buffer.
   * @param byteIndex - index of byte (first index of byte-array is 0)
   * @param bitIndex - index of bit inside first byte (greater/ equal 0 and below/ equal 7)
   * @param amountOfBits - number of bits to included, inside byte and possibly following bytes (greater/ equal 2)
   * @return signed value, this range is based on the maximum number of bits which fits into a long (max bits = 63)
   */
  @Override
  public long getSignedBitsAsLong(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException {
    
    //most index is first byte plus overflow if more than 7 bits ask
    int length = byteIndex+(bitIndex+amountOfBits)/8;
    
    if ((bitIndex+amountOfBits) % 8 == 0) {
      length--;
    }
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = "  + buffer.length + ")");
    }
    
    if (bitIndex < 0 || bitIndex > 7) {
      throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
    }
    
    if (amountOfBits <= 1) {
      throw new IllegalArgumentException("Amount of bits cannot be one or below: " + amountOfBits);
    }
    
    // For up to 39 bits, byte-aligned fields go to getSignedBytes, and other fields of up to 32
    // bits go to getSignedBits when the byte at length is below 127; everything else is built as
    // a long below.
    if (amountOfBits / 8 <= 4){
      //short cut
      if (bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
        return getSignedBytes(byteIndex+bitIndex/8, amountOfBits/8);
      }
      
      int b = getUnsignedByte(length);
      
      if (amountOfBits <= 32 && b < 127) {
        return getSignedBits(byteIndex, bitIndex, amountOfBits);
      }
    }
    else if (bitIndex % 8 == 0 && amountOfBits % 8 == 0) {
      // From 40 bits on, byte-aligned fields go to getSignedBytesAsLong.
      return getSignedBytesAsLong(byteIndex+bitIndex/8, amountOfBits/8);
    }
    
    long ret;
    
    try {
      ret = getUnsignedBitsAsLong(byteIndex, bitIndex, amountOfBits);
      //get sign bit
      int signMask = amountOfBits-1;
      // As in getSignedBytesAsLong, the field has no bits above amountOfBits-1, so this shift
      // isolates the sign bit.
      long signBit = ret >>> signMask;
      boolean negative = signBit == 1;
      if (negative) {
        ret = getNegativeLong(ret, amountOfBits);
      }
    }
    catch (UnsupportedOperationException ex) {
      // Reached when getUnsignedBitsAsLong refuses the field; the bits below the sign are read and
      // negated with the field's full length.
      ret = getUnsignedBitsAsLong(byteIndex, bitIndex, amountOfBits-1);
      ret = getNegativeLong(ret, amountOfBits);
    }
    
    return ret;
    
  }
  
  
  /**
   * Returns whether a certain single bit is set.
   * @param byteIndex - index of byte (first index of byte-array is 0)
   * @param bitIndex - index of bit inside first byte (greater/ equal 0 and below/ equal 7)
   * @return true if the bit is set
   */
  @Override
  public boolean isSet(int byteIndex, int bitIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
    
    int length = byteIndex+bitIndex/8-1;

    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / bit index = " + bitIndex + " / byte[] size = "  + buffer.length + ")");
    }

    if (bitIndex < 0 || bitIndex > 7) {
      throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
    }

    // The loop builds 1 << bitIndex, e.g. 0x08 for bitIndex 3.
    int mask = 1;
    for (int j = 0; j < bitIndex; j++) {
      mask = mask << 1;
    }
    
    // getSignedByte repeats the bounds check on byteIndex. The byte is sign-extended to int, but
    // the mask covers only bits 0 to 7, so bit 7 of a negative byte is still reported as set, e.g.
    // -128 & 0x80 gives 128.
    return (mask & getSignedByte(byteIndex)) > 0; 
    
  }
  
  /**
   * Returns a String which is buid of bytes of the buffer.
   * @param byteIndex - index of first byte (first index of byte-array is 0)
   * @param amountOfBytes - the number bytes to include into the String, the bytes are read in reverse order and decoded with the platform's default charset
   * @return String-representation of the read bytes
   */
  @Override
  public String getString(int byteIndex, int amountOfBytes) throws IndexOutOfBoundsException, IllegalArgumentException {
    
    //current index
    int length = byteIndex+amountOfBytes-1;
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte[] index = " + byteIndex + " / amountOfBytes = " + amountOfBytes + " / byte[] size = "  + buffer.length + ")");
    }
    
    if (amountOfBytes <= 0) {
      throw new IllegalArgumentException("Amount of bytes cannot be zero or below: " + amountOfBytes);
    }
    
    // tmp is filled from the byte at length down to byteIndex, so the text comes out reversed;
    // e.g. {'c','b','a'} read from 0 with 3 bytes becomes "abc".
    byte[] tmp = new byte[amountOfBytes];
    
    int b = 0;
    
    while (length >= byteIndex) {
      tmp[b] = getSignedByte(length);
      length--;
      b++;
    }
    
    // new String(byte[]) decodes with the platform default charset, so bytes outside ASCII may
    // decode differently between machines.
    return new String(tmp);
    
  }
  
  /**
   * Returns what Binary Coded Decimal (BCD) says for this byte array.
   * Since BCD four bits are used for one number, the bits are not continuous bits but different digits or characters in BCD form.
   * @param byteIndex - index of first byte (first index of byte-array is 0)
   * @param bitIndex - index of first bit
   * @param digits - number of digits (four bit for one digit)
   * @return number in BCD representation
   */
  @Override
  public String getBCD(int byteIndex, int bitIndex, int digits) throws IndexOutOfBoundsException, IllegalArgumentException {
    
    // Each digit takes 4 bits, so the field is digits*4 bits long and its last byte index follows
    // the same rule as in getUnsignedBits.
    int length = byteIndex+(bitIndex+digits*4)/8;
    
    if ((bitIndex+digits*4) % 8 == 0) {
      length--;
    }
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / digits = " + digits + " / byte[] size = "  + buffer.length + ")");
    }
    
    if (bitIndex < 0 || bitIndex > 7) {
      throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
    }
    
    if (digits <= 0) {
      throw new IllegalArgumentException("Digits cannot be zero or below: " + digits);
    }
    
    StringBuilder ret = new StringBuilder();
    
    // getSubArray returns the field with its least significant byte first, so the loop starts at
    // the end to emit the most significant digit first.
    byte[] tmp = getSubArray(byteIndex, bitIndex, digits*4);
    
    //first is at most end
    for (int i = tmp.length-1; i >= 0; i--) {
      // With an odd digit count the top byte holds only one digit, so its upper nibble is skipped.
      // Example: {0x34, 0x12} with 3 digits from bit 0 gives tmp {0x34, 0x02} and the string
      // "234"; with 4 digits it gives "1234".
      int b = ByteUtil.getInteger(tmp[i]);
      
      //odd digit number: the upper half of the first byte is not used
      if (i != tmp.length-1 || digits % 2 == 0) {
        int b1 = b & 0xF0;
        b1 = b1 >>> 4;
        // An upper nibble of 10 to 15 is written as a hex letter a to f, while a lower nibble in
        // that range throws below.
        if (b1 <= 9 && b1 >= 0) {
          ret.append(b1);
        }
        else {
          ret.append(Integer.toString(b1, 16));
        }
      }
      
      int b2 = b & 0xF;
      if (b2 > 9 || b2 < 0) {
        throw new UnsupportedOperationException("Number out of range for BCD: " + b2);
      }
      ret.append(b2);
      
    }
    
    return ret.toString();
    
  }
  
  /**
   * Returns a byte-array, which can include more bytes as requested if the requested amount of bits is not a factor of 8.
   * @param byteIndex - index of first byte (first index of byte-array is 0)
   * @param amountOfBits - number of bits to extract from the byte-array
   * @return byte-array, which includes the bits in big endian byte-array
   */
  @Override
  public byte[] getByteArray(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException {
    
    int length = byteIndex+(bitIndex+amountOfBits)/8;
    
    if ((bitIndex+amountOfBits) % 8 == 0) {
      length--;
    }
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = "  + buffer.length + ")");
    }
    
    if (bitIndex < 0 || bitIndex > 7) {
      throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
    }
    
    if (amountOfBits <= 0) {
      throw new IllegalArgumentException("Amount of bits cannot be zero or below: " + amountOfBits);
    }
    
    byte[] b = getSubArray(byteIndex, bitIndex, amountOfBits);
    
    byte[] ret = new byte[b.length];
    
    // getSubArray yields the least significant byte first, and this loop reverses it, e.g. {0x34,
    // 0x12} becomes {0x12, 0x34}.
    int retIndex = b.length-1;
    
    for (int i = 0; i < b.length; i++) {
      ret[retIndex--] = b[i];
    }
    
    return ret;
    
  }
  
  /**
   * Returns a byte-array, which can include more bytes as requested if the requested amount of bits is not a factor of 8.
   * The byte-array is in a little endian representation.
   * @param byteIndex - index of first byte (first index of byte-array is 0)
   * @param amountOfBits - number of bits to extract from the byte-array
   * @return byte-array, which includes the bits in little endian byte-array
   */
  protected byte[] getSubArray(int byteIndex, int bitIndex, int amountOfBits) throws IndexOutOfBoundsException, IllegalArgumentException {
  
    int length = byteIndex+(bitIndex+amountOfBits)/8;
    
    if ((bitIndex+amountOfBits) % 8 == 0) {
      length--;
    }
    
    if (byteIndex < 0 || length >= buffer.length) {
      throw new IndexOutOfBoundsException("Index out of bounds (byte index = " + byteIndex + " / amountOfBits = " + amountOfBits + " / byte[] size = "  + buffer.length + ")");
    }
    
    if (bitIndex < 0 || bitIndex > 7) {
      throw new IllegalArgumentException("Bit index cannot be smaller than 0 or larger than 7, bit index has to be inside given byte index: " + bitIndex);
    }
    
    if (amountOfBits <= 0) {
      throw new IllegalArgumentException("Amount of bits cannot be zero or below: " + amountOfBits);
    }
    
    // size is the bit count rounded up to whole bytes, e.g. 12 bits give 2.
    int size = amountOfBits/8;
    if (amountOfBits % 8 != 0) {
      size++;
    }
    
    int retIndex = size-1;
    
    byte[] ret = new byte[size];
    
    // bIndex is the number of field bits in the top byte, (amountOfBits % 8 + bitIndex) mod 8; 0
    // means a full byte and becomes 8, so the mask below keeps all 8 bits.
    int bIndex = amountOfBits % 8 + bitIndex;
    bIndex = bIndex - ((bIndex / 8)*8); //mod substitution
    
    if (bIndex == 0) {
      bIndex = 8;
    }
    
    // Walks from the top byte down and fills ret from its last slot, so ret[0] ends up holding the
    // lowest part of the field.
    for (int i = length; i >= byteIndex && retIndex >= 0; i--) {
      
      byte b = getSignedByte(i);
      int mask = 1;
      
      //fill needed amount of bits with 1
      for (int j = 0; j < bIndex-1; j++) {
        mask = mask << 1;
        mask = mask | 1;
      }
      
      // The mask keeps the low bIndex bits of the current byte, e.g. 0x0F when bIndex is 4.
      b = (byte) (b & mask);
      
      //eliminate right bits
      if (bIndex < 8 && i > 0) {
        // For a top byte that is only partly used, the output byte is joined from the low bIndex
        // bits of byte i, moved up by 8-bIndex, and the bits of byte i-1 from bIndex up, moved
        // down to bit 0.
        byte nb;
        //first bits from current byte
        if (i == length && retIndex == size-1 && amountOfBits/4 % 2 != 0) {
          // On the first pass, when the field holds an odd number of whole nibbles, bIndex
          // switches to bitIndex; for bitIndex 0 to 3 the masked top byte is stored alone, shifted
          // down by bitIndex, and the i++ makes the loop read that byte again. Example: 12 bits
          // from bit 0 over {0x34, 0x12} store 0x02 in ret[1], and the re-read with bIndex 0 puts
          // all of 0x34 into ret[0].
          bIndex = bitIndex;
          if (bIndex >= 0 && bIndex < 4) {
            b = (byte) (b >> bIndex);
            ret[retIndex--] = b;
            //read the same byte again in the next round
            i++;
            continue;
          }
        }
        else {
          if (i == byteIndex) {
            bIndex = bitIndex;
          }
        }
        nb = getSignedByte(i-1);
        // The loop widens 0x80 to a mask of the top 8-bIndex bits of byte i-1, e.g. 0xF0 for
        // bIndex 4.
        mask = 128;
        for (int j = 0; j < 7-bIndex; j++) {
          mask = mask >> 1;
          mask = mask | 0x80;
        }
        nb = (byte) (nb & mask);
        nb = (byte) ((nb & 0xFF) >>> bIndex);
        b = (byte) (b << (8-bIndex));
        b = (byte) (b | nb);
      }
      else if (bIndex == 8 && bitIndex > 0 && i == length && retIndex == size-1) {
        // A field that starts inside a byte but ends on a byte boundary: the top byte is stored
        // shifted down by bitIndex, and the byte is read again to join the lower bytes as above.
        bIndex = bitIndex;
        ret[retIndex--] = (byte) ((b & 0xFF) >>> bIndex);
        i++;
        continue;
      }
      
      ret[retIndex--] = b;
      
    }
    
    return ret;
    
  }
  
  /**
   * Tranforms the signed integer into a negative signed integer.
   * @return negative signed integer
   */
  protected int getNegativeInteger(int signedInt, int length) {
    
    /*
     * Examples:
     *   length = 3, arr[2|1|0] = 7 (111), result: -1
     *   length = 4, arr[3|2|1|0] = 8 (1000), result: -8
     */
    
    //replace highest bit (sign bit)
    int signedMask = 1;
    // The loop builds length-1 ones, so the mask drops the sign bit. Another example: length 8
    // with 0xFE keeps 0x7E, inverts it to 0x01, adds 1 and returns -2.
    for (int j = 0; j < length-2; j++) {
      signedMask = signedMask << 1;
      signedMask = signedMask | 1;
    }
    signedInt = signedInt & signedMask;
    signedInt = signedInt ^ signedMask;
    //add 1 and return negative
    return (signedInt+1)*-1;
        
  }
  
  /**
   * Tranforms the signed long into a negative signed long.
   * @return negative signed long
   */
  protected long getNegativeLong(long signedLong, int length) {
    
    /*
     * Examples:
     *   length = 3, arr[2|1|0] = 7 (111), result: -1
     *   length = 4, arr[3|2|1|0] = 8 (1000), result: -8
     */
    
    //replace highest bit (sign bit)
    long signedMask = 1L;
    // The same steps as getNegativeInteger, with a long mask so wider fields keep their bits; e.g.
    // length 16 with 0x8001 keeps 0x0001, inverts it to 0x7FFE, adds 1 and returns -32767.
    for (int j = 0; j < length-2; j++) {
      signedMask = signedMask << 1;
      signedMask = signedMask | 1L;
    }
    signedLong = signedLong & signedMask;
    signedLong = signedLong ^ signedMask;
    //add 1 and return negative
    return (signedLong+1L)*-1L;
        
  }
  
  /**
   * Returns a User-Readable String with the buffer in hexadecimal, binary and decimal form.
   * @return User-Readable String about this class
   */
  @Override
  public String toString() {
    
    StringBuilder strBuilder = new StringBuilder();
    
    // Starts with the Object identity string, the class name and hash, before the three rows.
    strBuilder.append(super.toString());
    strBuilder.append("\n");
    
    StringBuilder hexStrBuilder = new StringBuilder();
    StringBuilder binStrBuilder = new StringBuilder();
    StringBuilder decStrBuilder = new StringBuilder();
    
    hexStrBuilder.append("\tHex: ");
    binStrBuilder.append("\tBin: ");
    decStrBuilder.append("\tDec: ");
    
    for (int i = 0; i < buffer.length; i++) {
      
      int b = buffer[i];
      // Adding 256 maps a negative byte to its unsigned value, e.g. -1 to 255, so all three rows
      // show 0 to 255.
      if (b < 0) {
        b = b+256;
      }
      
      // Values are not padded, so 0x05 prints as 5 in hex and as 101 in binary. Bytes are
      // separated by spaces, and each row gets a newline only after its last byte, so an empty
      // buffer leaves the three labels on one line.
      hexStrBuilder.append(Integer.toHexString(b));
      binStrBuilder.append(Integer.toBinaryString(b));
      decStrBuilder.append(b);
      
      if (i+1 < buffer.length) {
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
