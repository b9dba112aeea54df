/*
 * Serves one device connection of the lite protocol. A frame is the start byte 0xE0, a length byte
 * L and L bytes whose last is the checksum, the XOR of every frame byte before it. The first frame
 * is the session: it names the device by its IMEI, which becomes the identification, and the unit
 * service gives the device's unit ids. Every later frame is an event that the parser scripts and
 * the event mapping handle. A bad checksum ends the connection when the hard check is on and is
 * only logged otherwise; a wrong start byte, an empty frame or a stream ending inside a frame end
 * it too, as does a blocked device.
 */
package de.seldelia.event.infomanLite;

import de.seldelia.event.infomanLite.model.InfomanLiteEvent;
import de.seldelia.event.infomanLite.model.InfomanLiteSession;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.ByteArrayLittleEndianParser;
import de.seldelia.event.util.raw.ByteUtil;
import de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler;
import de.seldelia.rts.configuration.interfaces.event.DeviceTemporarilyBlockedException;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfomanLiteConnectionHandler extends AbstractTCPConnectionHandler {
	private static final Log log = LogFactory.getLog(InfomanLiteConnectionHandler.class);
	private static final String PARSE_ENTRY_POINT = "infoman.event.infomanLite.parser";
	private final ScriptLoader<EventParser> parseEntryPointLoader = new ScriptLoader<EventParser>();
	private boolean hardChecksumCheckEnabled;

	public InfomanLiteConnectionHandler() {
		super(log);
	}

	public void setHardChecksumCheckEnabled(boolean hardChecksumCheckEnabled) {
		this.hardChecksumCheckEnabled = hardChecksumCheckEnabled;
	}

	@Override
	protected String getParseEntryPoint() {
		return PARSE_ENTRY_POINT;
	}

	@Override
	protected ScriptLoader<EventParser> getParseEntryPointLoader() {
		return parseEntryPointLoader;
	}

	@Override
	protected void processData() throws IOException {
		DataInputStream frameIn = new DataInputStream(in);
		try{
			String imei = null;
			List<Long> unitIds = null;
			int startByte;
			// The end of the stream before a frame's first byte is the device's normal close.
			while((startByte = frameIn.read()) >= 0){
				byte[] header = {(byte)startByte, frameIn.readByte()};
				int length = InfomanLiteEvent.parseHeader(new ByteArrayLittleEndianParser(header));
				if(length == 0) throw new IOException("frame without data");
				byte[] data = new byte[length];
				frameIn.readFully(data);
				long receiveTime = System.currentTimeMillis();
				int checksum = ByteUtil.getInteger(data[length-1]);
				checkChecksum(header, data, checksum);
				if(imei == null){
					InfomanLiteSession session = new InfomanLiteSession(Arrays.copyOf(data, length-1));
					imei = session.getIMEI();
					setIdentification(imei);
					unitIds = getUnitFacadeRemote().getUnitIdsBySerialNumber(imei);
					if(log.isDebugEnabled())
						log.debug(session + " unitIds: " + unitIds);
				}else{
					InfomanLiteEvent event = new InfomanLiteEvent(data, length, checksum);
					event.setSerialNumber(imei);
					handleRawEvent(event, receiveTime, unitIds);
				}
			}
		}catch(DeviceTemporarilyBlockedException ex){
			log.info(ex.getMessage() + ", connection closed");
		}finally{
			frameIn.close();
		}
	}

	private void checkChecksum(byte[] header, byte[] data, int checksum) throws IOException {
		int expected = header[0] ^ header[1];
		for(int index = 0; index<data.length-1; index++)
			expected ^= data[index];
		expected &= 0xFF;
		if(expected == checksum)
			return;
		String message = "wrong checksum from " + getIdentification() + ": " + checksum + ", expected " + expected;
		if(hardChecksumCheckEnabled) throw new IOException(message);
		log.warn(message);
	}
}
