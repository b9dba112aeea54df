/*
 * Decodes a session's identifying block: the IMEI read as BCD from the start of the data, and four
 * reserved flags read by isSet at position 7, bits 4 to 7.
 */
package de.seldelia.event.infomanLite.model;

import de.seldelia.event.util.raw.ByteArrayBigEndianParser;

import java.io.IOException;

import org.apache.commons.lang.builder.ToStringBuilder;

public class InfomanLiteSession {
	private final String imei;
	/**
	 * Entries 0 to 3 hold bits 4 to 7, in that order.
	 */
	boolean[] reservedBits = new boolean[4];
	public InfomanLiteSession(byte[] data) throws IOException {
		ByteArrayBigEndianParser parse = new ByteArrayBigEndianParser(data);
		imei = parse.getBCD(0, 0, 15);
		reservedBits[0] =parse.isSet(7, 4);
		reservedBits[1] =parse.isSet(7, 5);
		reservedBits[2] =parse.isSet(7, 6);
		reservedBits[3] =parse.isSet(7, 7);
	
	}
	@Override
	public String toString() {
		ToStringBuilder builder =  new ToStringBuilder(this);
		builder.append("imei", getIMEI());
		builder.append("reservedBits", reservedBits);
		return builder.toString();
	}
	public String getIMEI(){
		return imei;
	}
}
