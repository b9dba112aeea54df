/*
 * Holds one framed lite-protocol event: the payload bytes, the declared length and the checksum,
 * plus a serial number set after construction. parseHeader validates a two-byte frame header and
 * returns the payload length. toByteArray rebuilds a frame from the stored fields, and toString
 * gives a hex dump for logging.
 */
package de.seldelia.event.infomanLite.model;

import de.seldelia.event.util.raw.ByteArrayLittleEndianParser;
import de.seldelia.event.util.raw.ByteUtil;

import java.io.IOException;

import org.apache.commons.lang.builder.ToStringBuilder;

public class InfomanLiteEvent{
	public static final int FRAME_HEADER_START_BYTE = 0xE0;
	
	final byte[] data;
	final int checksum;
	final int length;
		
	private String serialNumber;
	
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public InfomanLiteEvent(byte[] data,int dataLength, int checksum) {
		this.data = data;
		this.checksum = checksum;
		this.length=dataLength;
	}
	/**
	 * Lengths from 0 to 255 pass. A length above 255 is an IOException for unsupported input, and
	 * one below 0 is an IllegalArgumentException for a caller error.
	 */
	protected static int checkDataLength(int dataLength) throws IOException{
		if(dataLength>255) throw new IOException("packets with a length more then 255 are not supported");
		if(dataLength<0)throw new IllegalArgumentException("length cannot be less then zero");
		return dataLength;
	}

	/**
	 * The header must be exactly two bytes: start byte 0xE0, then the payload length. For example,
	 * E0 10 returns 16, while 7F 10 throws IOException.
	 */
	public static int parseHeader(ByteArrayLittleEndianParser headerParser) throws IOException{
		if(headerParser.size()!=2) throw new IllegalArgumentException("unexpected header length: "+headerParser.size());
		if(headerParser.getUnsignedByte(0)!=FRAME_HEADER_START_BYTE) throw new IOException("wrong start byte:"+headerParser.getUnsignedByte(0));
		return checkDataLength(headerParser.getUnsignedByte(1));
	}
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("imei",serialNumber);
		builder.append("length",length);
		builder.append("checksum",checksum);
		
		StringBuffer dataStr = new StringBuffer("\n");
		// Dumps 16 bytes per line, so 20 bytes give one line of 16 and one of 4.
		for(int index = 0; index<data.length; index+=16){
			int bytesInLine = 16;
			if(index+bytesInLine>data.length)   bytesInLine = data.length-index;
			dataStr.append(ByteUtil.toHexString(data, index, bytesInLine));
			dataStr.append("\n");
		}
				
		builder.append("data",dataStr);
		return builder.toString();
	}
	public int getChecksum() {
		return checksum;
	}
	public byte[] getData() {
		return data;
	}
	public byte[] toByteArray(){
		// Frame layout: start byte, then length byte, then payload, with the checksum written into
		// the final byte.
		byte[] arr = new byte[2+data.length];
		arr[0]=(byte)FRAME_HEADER_START_BYTE;
		arr[1]=(byte)length;
		System.arraycopy(data, 0, arr, 2, data.length-1);
		arr[arr.length-1]=(byte)checksum;
		return arr;
	}
}
