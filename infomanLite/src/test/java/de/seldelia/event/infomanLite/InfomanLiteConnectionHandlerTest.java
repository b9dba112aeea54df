/*
 * Drives the handler over a loopback socket pair: the device side writes every frame and shuts its
 * output, then processConnection serves the accepted socket in the test thread, so its exceptions
 * reach the test. The tests cover both checksum modes, framing errors, a throwing parser script
 * and a script that changes the unit ids.
 */
package de.seldelia.event.infomanLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.mapper.EventMappingRemote;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeRemote;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeRemote;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

/**
 * The handler's rules, one connection served in the test's thread as a worker serves it.
 */
public class InfomanLiteConnectionHandlerTest extends DeviceTestSupport {
	private static final String IMEI = "356938035643817";
	/**
	 * JUnit makes a new instance per test, so this bean is shared only by one test's serve calls
	 * and the accept-faulty flag set in a test holds for each connection it serves.
	 */
	private final EventInterfaceMBean eventInterface = new EventInterfaceMBean("InfomanLiteEventInterface", new ConfigurationClient());

	@Before
	public void unit() {
		set("infoman.units." + IMEI, "41");
	}

	/** The device sends the frames and closes its side. */
	private void serve(boolean hardChecksum, byte[]... frames) throws IOException {
		ConfigurationClient config = new ConfigurationClient();
		InfomanLiteConnectionHandler handler = new InfomanLiteConnectionHandler();
		handler.setEventMapping(new EventMappingRemote());
		handler.setUnitFacadeRemote(new UnitFacadeRemote(config));
		handler.setCustomScriptFacadeRemote(new CustomScriptFacadeRemote(config));
		handler.setEventInterfaceMBean(eventInterface);
		handler.setGroovyFailuresMontoringMBean(new MonitoringMBean("failures"));
		handler.setHardChecksumCheckEnabled(hardChecksum);
		// Port 0 picks a free port; the device connects before accept, through the backlog of one.
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket device = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket socket = server.accept()){
			device.getOutputStream().write(concat(frames));
			// The handler then reads end of stream after the last frame, its normal close.
			device.shutdownOutput();
			handler.processConnection(socket);
		}
	}

	private IOException serveFailing(byte[]... frames) {
		try{
			serve(true, frames);
		}catch(IOException expected){
			return expected;
		}
		fail("connection not ended");
		return null;
	}

	@Test
	public void wrongChecksumHardEndsSoftWarnsAndHandles() throws Exception {
		byte[] wrong = frame(4);
		// Flipping the checksum's lowest bit makes it differ from the XOR.
		wrong[wrong.length - 1] ^= 1;
		// The hard run comes first, so its check that nothing was mapped is not spoiled by the
		// soft run's mapping.
		assertTrue(serveFailing(session(IMEI), wrong).getMessage().startsWith("wrong checksum from " + IMEI));
		assertFalse(logged("mapped "));
		serve(false, session(IMEI), wrong);
		assertTrue(logged("wrong checksum from " + IMEI));
		assertTrue(logged("unitId=41,"));
	}

	@Test
	public void framingErrorsEndTheConnection() throws Exception {
		// Length 5 with one data byte, so readFully reaches end of stream.
		assertEquals(EOFException.class, serveFailing(session(IMEI), new byte[]{(byte)0xE0, 5, 1}).getClass());
		// The stream ends after the start byte, so readByte cannot read the length.
		assertEquals(EOFException.class, serveFailing(session(IMEI), new byte[]{(byte)0xE0}).getClass());
		// A zero length fails before any session frame is needed.
		assertEquals("frame without data", serveFailing(new byte[]{(byte)0xE0, 0}).getMessage());
		// the end of the stream between frames is the device's normal close
		serve(true, session(IMEI));
	}

	@Test
	public void failingScriptAbortsWhenAcceptFlagEqualsDeviceException() throws Exception {
		script(PARSER + "41/Failing.groovy", FAILING);
		// With faulty events not accepted and the device not listed, the script's
		// IllegalStateException reaches the caller and nothing is mapped.
		eventInterface.setAcceptFaultyEventsPersistent(false);
		try{
			serve(true, session(IMEI), frame(1));
			fail("faulty event accepted");
		}catch(IllegalStateException expected){
		}
		assertFalse(logged("mapped "));
		set("InfomanLiteEventInterface.acceptFaultyEventsExceptions", IMEI);
		// Listing the IMEI as an exception lets the same failing event through to mapping.
		serve(true, session(IMEI), frame(1));
		assertTrue(logged("unitId=41,"));
	}

	@Test
	public void scriptRewritesTheUnitIds() throws Exception {
		// The script puts a list of Long into the meta info as the unit ids, and the mapping uses
		// them in place of 41.
		script(PARSER + "41/Rewrite.groovy", "import de.seldelia.event.util.efm.groovy.EventParser\n"
				+ "class Rewrite implements EventParser {\n"
				+ "	void parseEvent(Object event, Map parameters, Map meta) { meta.put('efm.unitIds', [99L]) }\n"
				+ "}\n");
		serve(true, session(IMEI), frame(1));
		assertTrue(logged("unitId=99,"));
		assertFalse(logged("unitId=41,"));
	}
}
