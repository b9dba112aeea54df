package de.seldelia.event.infomanLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the webapp: the servlet started as a container starts it, on 127.0.0.1 and a free
 * port, and devices that connect to it.
 */
public class InfomanLiteEndpointTest extends DeviceTestSupport {
	private static final String IMEI = "356938035643809";
	private InfomanLiteEndpointInitServlet servlet;

	/**
	 * Port 0 lets the system pick a free port; two workers give the status page two lines.
	 */
	@Before
	public void endpointSettings() {
		set("infoman.event.infomanLite.port", 0);
		set("infoman.event.infomanLite.bindAddr", "127.0.0.1");
		set("infoman.event.infomanLite.threadCount", 2);
		set("infoman.event.infomanLite.socketTimeout", 10000);
	}

	@After
	public void stop() {
		if(servlet != null)
			servlet.destroy();
		// The status page keeps its pool in a static field, so without this the next test's status
		// could list a destroyed endpoint's workers.
		EndpointStatus.setWorkerPool(null);
	}

	/** @return the endpoint's port, -1 when it is disabled */
	private int start() throws ServletException {
		servlet = new InfomanLiteEndpointInitServlet();
		// The proxy answers getServletName and getInitParameterNames; every other method returns
		// null.
		servlet.init((ServletConfig)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServletConfig.class},
				(proxy, method, args) -> method.getName().equals("getServletName") ? "InfomanLite"
						: method.getName().equals("getInitParameterNames") ? Collections.emptyEnumeration() : null));
		return servlet.serverSocket == null ? -1 : servlet.serverSocket.getLocalPort();
	}

	private static Socket device(int port, byte[]... frames) throws IOException {
		Socket device = new Socket("127.0.0.1", port);
		// The read timeout makes assertClosed fail with a SocketTimeoutException instead of
		// hanging when the endpoint keeps the connection open.
		device.setSoTimeout(10000);
		device.getOutputStream().write(concat(frames));
		return device;
	}

	private static void assertClosed(Socket device) throws IOException {
		try{
			assertEquals(-1, device.getInputStream().read());
		}catch(SocketException reset){
			// closed by the endpoint as well
		}
	}

	private static String status() throws IOException {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		// doGet never reads the request, so null is passed; the proxied response returns the
		// writer from getWriter and null from every other method.
		new EndpointStatus().doGet(null, (HttpServletResponse)Proxy.newProxyInstance(InfomanLiteEndpointTest.class.getClassLoader(),
				new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getWriter") ? writer : null));
		writer.flush();
		return text.toString();
	}

	private static boolean workersAlive() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("InfomanLite-") && thread.isAlive());
	}

	@Test
	public void endpointServesWithItsWorkersUntilDestroyed() throws Exception {
		int port = start();
		// One line per worker, with threadCount 2.
		assertEquals(2, status().split("\n").length);
		new Socket("127.0.0.1", port).close();
		servlet.destroy();
		servlet = null;
		// Workers may still be ending after destroy, so their threads are polled for up to 5 s.
		for(long deadline = System.currentTimeMillis() + 5000; workersAlive() && System.currentTimeMillis() < deadline; )
			Thread.sleep(20);
		assertFalse(workersAlive());
		// the endpoint let go of its port when it can be bound again; a connect to a closed port
		// may connect to itself instead of failing
		new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test
	public void disabledEndpointListensNowhere() throws Exception {
		set("infoman.event.infomanLite", false);
		assertEquals(-1, start());
		// No pool was set, so the status page prints its disabled line.
		assertEquals("endpoint disabled: no workers", status().trim());
	}

	@Test
	public void portInUseFailsInit() throws Exception {
		try(ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))){
			set("infoman.event.infomanLite.port", taken.getLocalPort());
			// start assigns the servlet before init throws, so stop still destroys it after the
			// failure.
			start();
			fail("started on a port in use");
		}catch(ServletException expected){
			assertTrue(expected.getCause() instanceof BindException);
		}
	}

	@Test
	public void eventsAreParsedAndMappedPerUnit() throws Exception {
		set("infoman.units." + IMEI, "31,32");
		// A library script beside the parser folder; the unit 31 parser calls its Decoder.
		script("infoman.event.infomanLite.parser.lib/Decoder.groovy", "class Decoder { static int first(byte[] data) { data[0] & 0xFF } }\n");
		script(PARSER + "31/ValueParser.groovy", "import de.seldelia.event.util.efm.groovy.EventParser\n"
				+ "class ValueParser implements EventParser {\n"
				+ "	void parseEvent(Object event, Map parameters, Map meta) {\n"
				+ "		parameters.put('value', Decoder.first(event.data))\n"
				+ "		parameters.put('imei', event.serialNumber)\n"
				+ "	}\n"
				+ "}\n");
		try(Socket device = device(start(), session(IMEI), frame(42, 1), frame(7, 1))){
			// Parameters print sorted, imei before value, because EventResponse passes them
			// through a TreeMap; the tests expect value 42, the first byte of frame(42, 1).
			String mapped = awaitLog("unitId=31,parameters={imei=" + IMEI + ", value=42}");
			assertTrue(mapped, mapped.contains("efm.receiveTime="));
			assertTrue(mapped, mapped.contains("efm.unitIds=[31, 32]"));
			assertTrue(mapped, mapped.contains("remoteAddr=/127.0.0.1"));
			// The parser sits in unit 31's folder, yet the same parameters are expected for unit
			// 32, since the mapping builds one response per unit id.
			awaitLog("unitId=32,parameters={imei=" + IMEI + ", value=42}");
			awaitLog("unitId=32,parameters={imei=" + IMEI + ", value=7}");
		}
	}

	@Test
	public void unknownDeviceIsNotMapped() throws Exception {
		try(Socket device = device(start(), session(IMEI), frame(1, 2))){
			awaitLog("no unitId found");
		}
		assertFalse(logged("mapped "));
	}

	@Test
	public void blockedDeviceIsDisconnected() throws Exception {
		set("infoman.units." + IMEI, "41");
		set("InfomanLiteEventInterface.blocked", IMEI);
		try(Socket device = device(start(), session(IMEI), frame(1), frame(2))){
			assertClosed(device);
		}
		// The handler logs the blocked exception's message, which ends with the identification,
		// followed by ", connection closed".
		awaitLog(IMEI + ", connection closed");
		assertFalse(logged("mapped "));
	}

	@Test
	public void disabledInterfaceMakesConnectionsWait() throws Exception {
		set("infoman.units." + IMEI, "51");
		set("InfomanLiteEventInterface.disabled", true);
		try(Socket device = device(start(), session(IMEI), frame(5))){
			// A second without a mapping shows the connection waits; re-enabling the interface
			// lets the waiting event through.
			Thread.sleep(1000);
			assertFalse(logged("mapped "));
			set("InfomanLiteEventInterface.disabled", false);
			awaitLog("unitId=51,");
		}
	}

	@Test
	public void wrongChecksumOrStartByteEndsTheConnection() throws Exception {
		set("infoman.units." + IMEI, "41");
		int port = start();
		byte[] wrong = frame(1);
		wrong[wrong.length - 1] ^= 1;
		try(Socket device = device(port, session(IMEI), wrong)){
			assertClosed(device);
		}
		// 0x7F is no start byte, so the endpoint ends the connection at the first frame.
		try(Socket device = device(port, new byte[]{0x7F, 1, 0x7E})){
			assertClosed(device);
		}
		assertFalse(logged("mapped "));
	}

	@Test
	public void failingScriptIsCountedAndTheEventGoesOn() throws Exception {
		set("infoman.units." + IMEI, "61");
		script(PARSER + "61/Failing.groovy", FAILING);
		try(Socket device = device(start(), session(IMEI), frame(1))){
			// The failure counter logs its total, and the event is still expected to be mapped
			// afterwards.
			awaitLog("InfomanLiteGroovyFailures total ");
			awaitLog("unitId=61,");
		}
	}

	@Test
	public void forwardingHostReceivesTheDeviceBytes() throws Exception {
		set("infoman.units." + IMEI, "71");
		int port = start();
		set("InfomanLiteEventInterface.forwardingEnabled", true);
		set("InfomanLiteEventInterface.forwardingHost", "127.0.0.1");
		byte[] bytes = concat(session(IMEI), frame(1, 2));
		try(ServerSocket forwardingHost = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))){
			set("InfomanLiteEventInterface.forwardingPort", forwardingHost.getLocalPort());
			try(Socket device = device(port, bytes); Socket forwarded = forwardingHost.accept()){
				// Shutting the device's output lets readAllBytes return once the endpoint has
				// passed on every byte and closed the forwarded stream.
				device.shutdownOutput();
				forwarded.setSoTimeout(10000);
				assertArrayEquals(bytes, forwarded.getInputStream().readAllBytes());
			}
		}
		awaitLog("unitId=71,");
		// the forwarding host has gone: strict ends the connection, not strict goes on
		set("InfomanLiteEventInterface.forwardingStrict", true);
		try(Socket device = device(port, bytes)){
			assertClosed(device);
		}
		// Nothing was mapped in strict mode, so the count stays at the first connection's one.
		assertEquals(1, count("unitId=71,"));
		set("InfomanLiteEventInterface.forwardingStrict", false);
		try(Socket device = device(port, bytes)){
			// Not strict, the event is mapped and the device's own end of stream closes the
			// connection.
			device.shutdownOutput();
			assertClosed(device);
		}
		assertEquals(2, count("unitId=71,"));
	}

	@Test
	public void statusListsTheConnectedDevice() throws Exception {
		set("infoman.units." + IMEI, "81");
		byte[] bytes = concat(session(IMEI), frame(9));
		try(Socket device = device(start(), bytes)){
			String status = "";
			// Polls until the session has been handled and its unit ids show in the status.
			for(long deadline = System.currentTimeMillis() + 10000; !status.contains("unitIds=81") && System.currentTimeMillis() < deadline; Thread.sleep(20))
				status = status();
			String[] lines = status.split("\n");
			assertEquals(2, lines.length);
			// The worker with the connection is expected first in the order TimeComparator gives.
			assertTrue(lines[0], lines[0].startsWith("InfomanLite-") && lines[0].contains("\tCONNECTED\tremote=/127.0.0.1:"));
			// rx counts every byte the device sent; the endpoint has sent nothing back.
			assertTrue(lines[0], lines[0].contains("\trx=" + bytes.length + "\ttx=0\tid=" + IMEI + "\tunitIds=81\t"));
			assertTrue(lines[1], lines[1].contains("\tremote=null\t"));
		}
	}
}
