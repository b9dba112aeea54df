/*
 * Static helpers for raw binary protocol data: reading and writing little-endian integers of one
 * to four bytes, hex dumps, comparing ranges of two buffers, bit tests and byte conversions. The
 * integer readers build on getInteger, which turns Java's signed byte into its unsigned value
 * 0..255. No method keeps state, and each one reads or writes only the arrays the caller passes
 * in.
 */
package de.seldelia.event.util.raw;

/**
 * Class ByteUtil
 * A class providing static utility methods manipulating byte arrays.
 */
public class ByteUtil
{
	/**
	 * Extracts an integer from the byte array (LSB first).
	 * LSB means least significant byte. The length can be 1-4. 
	 * <br><br>
	 * <i>Example:</i>
	 * byte array has 2 element [0x11,0x22]. This will give as result
	 * <code>0x2211</code>.
	 *  
	 * @param b the byte array
	 * @param off start index in byte array.
	 * @param len number of bytes extract from byte array.
	 * @return extracts integer.
	 * @throws IllegalArgumentException if len > 4
	 */
	public static int getIntegerLSB(byte[] b, int off, int len)
	{
		int value=0;
		
		// Only the upper bound is checked; a len of zero or less skips the loop and yields 0.
		// Offsets outside the array throw ArrayIndexOutOfBoundsException.
		if(len>4)
			throw new IllegalArgumentException();
		
		for(int i=off;i<off+len;i++)
		{
			// Each byte is taken unsigned, shifted by eight bits per position and added: for
			// [0x11,0x22] that is 0x11 + 0x2200 = 0x2211. With len 4 and a top byte of 0x80 or
			// more, the sum lands in the sign bit and the int is negative.
			int j=ByteUtil.getInteger(b[i]);
			j=j<<((i-off)*8);
			value+=j;
		}
		
		return value;
	}

	/**
	 * Extracts an unsigned integer from the byte array (LSB first).
	 * LSB means least significant byte. The length can be 1-4. 
	 * <br><br>
	 * <i>Example:</i>
	 * byte array has 2 element [0x11,0x22]. This will give as result
	 * <code>0x2211</code>.
	 *  
	 * @param b the byte array
	 * @param off start index in byte array.
	 * @param len number of bytes extract from byte array.
	 * @return extracts integer.
	 * @throws IllegalArgumentException if len > 4
	 */
	
	public static long getUnsingedIntegerLSB(byte[] b, int off, int len)
	{
		long value=0;
		
		if(len>4)
			throw new IllegalArgumentException();
		
		for(int i=off;i<off+len;i++)
		{
			// Shifting a long keeps four-byte results positive: [0xFF,0xFF,0xFF,0xFF] gives
			// 4294967295 rather than -1.
			long j=ByteUtil.getInteger(b[i]);
			long k=j<<((i-off)*8);
			value+=k;
		}
		
		return value;
	}
	
	/**
	 * Puts an integer into the byte array, LSB first.
	 * LSB means least significant byte. The length can be 1-4. 
	 * <br><br>
	 * <i>Example:</i>
	 * input value is <code>0x1122</code> and len is 2,
	 * than this will a result a byte array with two element: [0x22,0x11]
	 * 
	 * @param value the integer value will store in byte array.
	 * @param b the byte array
	 * @param off start index in byte array.
	 * @param len number of bytes storing in byte array.
	 * @throws IllegalArgumentException if len > 4
	 */
	public static void setIntegerLSB(int value, byte[] b, int off, int len)
	{
		if(len>4)
			throw new IllegalArgumentException();
		
		int v;
		
		for(int i=off;i<off+len;i++)
		{
			// j is the bit offset of this byte. For value 0x1122 and len 2, the mask at j=0 leaves
			// 0x22, and at j=8 it leaves 0x1100, which shifts down to 0x11, giving [0x22,0x11].
			// Bytes of value beyond len are dropped.
			int j=(i-off)*8;
			v=value & (0xFF<<j);
			v=v>>j;
			b[i]=(byte)v;
		}
	}
	
	/**
	 * Extracts bytes from the byte array and writes them into a String
	 * in HEX-Format.
	 * 
	 * @param b bytes array.
	 * @param off start position in the bytes array.
	 * @param len number of bytes extracts from the bytes array.
	 *  
	 * @return the extracts of the bytes array in upper case HEX-Format,
	 * separated by spaces and trimmed.
	 */
	public static String toHexString(byte[] b, int off, int len)
	{
		// The capacity follows the whole array, not len, so it is only a size hint.
		StringBuilder sb= new StringBuilder(b.length*3);
		
		for(int i=off;i<off+len;i++)
		{	
			int b1=b[i] & 0xFF;
			// Single hex digits get a leading zero so that each byte takes two characters: 0x0A
			// becomes "0A". Trimming drops the final space, and a len of 0 gives an empty string.
			if(b1<16)
				sb.append('0');
			sb.append(Integer.toHexString(b1));
			sb.append(' ');
		}
		return sb.toString().trim().toUpperCase();
	}
	
	public static String toHexString(byte[] b)
	{
		return ByteUtil.toHexString(b,0,b.length);
	}
	
	
	/**
	 * Checks bytes from two buffer by equality
	 * 
	 * @param buffer1 the first buffer
	 * @param off1 offset in first buffer.
	 * @param buffer2 the second buffer
	 * @param off2 offset in seconds buffer.
	 * @param len number of bytes compared.
	 * @return true if content of bytes is identical. 
	 * @throws IllegalArgumentException if len<1.
	 */
	public static boolean equals(byte[] buffer1, int off1, byte[] buffer2, int off2, int len)
	{
		if(len<1)
			throw new IllegalArgumentException("check length cannot be less then 1");
		
		// A range that runs past the end of either buffer gives false instead of an exception.
		if(buffer1.length<off1+len)
			return false;
		
		if(buffer2.length<off2+len)
			return false;
		
		for(int i=0;i<len;i++)
			if(buffer1[off1+i]!=buffer2[off2+i])
				return false;
		
		return true;
	}

	/**
	 * Only translate a byte to correct java integer.
	 * 
	 * @param b byte from bytes array.
	 * @return correct java integer number.
	 */
	public static int getInteger(byte b)
	{
		int i=b;
		// Negative bytes map to 128..255: (byte)0xFF is -1 and becomes 255.
		if(i<0)
			i+=256;
		
		return i;
	}
	
	/**
	 * Checks a bit from integer.
	 * 
	 * @param word the integer number from integers.
	 * @param bitNumber the bit number in integer
	 * @return true if bit was set, false else.
	 * @throws IllegalArgumentException if bitNumber < 0 or bitNumber > 31.
	 */
	public static boolean isBitSet(long word, int bitNumber)
	{
		if(bitNumber<0||bitNumber>31)
			throw new IllegalArgumentException("bitNumber mus be between 0..31");
		
		long mask=1L<<bitNumber;
		mask&=word;
		
		return (mask>0);
	}
	
	/**
	 * Checks a bit from byte.
	 * 
	 * @param b the byte number from bytes.
	 * @param bitNumber the bit number in byte.
	 * @return true if bit was set, false else.
	 * @throws IllegalArgumentException if bitNumber < 0 or bitNumber > 7.
	 */
	public static boolean isBitSet(int b, int bitNumber)
	{
		// Bits above 7 are rejected even though an int holds more, since the argument stands for a
		// single byte.
		if(bitNumber<0||bitNumber>7)
			throw new IllegalArgumentException("bitNumber mus be between 0..7");
		
		int mask=1<<bitNumber;
		mask&=b;
		
		return (mask>0);
	}

	/**
	 * Converts int-Array in byte-Array.
	 * 
	 * @param intArr int-Array
	 * @return byte-Array
	 */
	public static byte[] toByteArray(int[] intArr)
	{
		byte[] bArr=new byte[intArr.length];
		// Each cast keeps only the low eight bits, so 255 becomes -1 and 256 becomes 0.
		for(int i=0;i<bArr.length;i++)
			bArr[i]=(byte)intArr[i];
		
		return bArr;
	}
}
