/*
 * Base for the device tests: each test gets a temporary script directory, its system properties
 * are cleared afterwards and log messages go into one static list. The frame helpers build the
 * bytes a device sends, and the log helpers check, or poll for, lines written by worker threads.
 */
package de.seldelia.event.infomanLite;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Shared by the endpoint and handler tests: frames as a device sends them, settings as system
 * properties, parser scripts in a temporary directory and the captured log.
 */
abstract class DeviceTestSupport {
	static final String PARSER = "infoman.event.infomanLite.parser/";
	/**
	 * A parser script whose parseEvent always throws IllegalStateException.
	 */
	static final String FAILING = "import de.seldelia.event.util.efm.groovy.EventParser\n"
			+ "class Failing implements EventParser {\n"
			+ "	void parseEvent(Object event, Map parameters, Map meta) { throw new IllegalStateException('broken') }\n"
			+ "}\n";
	/**
	 * Held in a static field because java.util.logging keeps loggers only weakly reachable, and
	 * the handler added below would be lost with the logger.
	 */
	private static final Logger LOGGER = Logger.getLogger("de.seldelia");
	/**
	 * Copy-on-write, so workers may add lines while awaitLog iterates over the list.
	 */
	private static final List<String> LOG = new CopyOnWriteArrayList<String>();
	static {
		LOGGER.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				LOG.add(String.valueOf(record.getMessage()));
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		});
	}
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<String> settings = new ArrayList<String>();

	@Before
	public void clearLog() {
		// The list is static, so lines from earlier tests are dropped before each test.
		LOG.clear();
		set("infoman.scripts.dir", folder.getRoot().getPath());
	}

	@After
	public void clearSettings() {
		for(String key : settings)
			System.clearProperty(key);
	}

	void set(String key, Object value) {
		settings.add(key);
		System.setProperty(key, String.valueOf(value));
	}

	void script(String path, String source) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
	}

	/** Start byte, length, data and the XOR of all bytes before the checksum. */
	static byte[] frame(int... data) {
		byte[] frame = new byte[data.length + 3];
		frame[0] = (byte)0xE0;
		// The length byte counts data plus checksum: frame(4) is E0 02 04 E6, since E0 ^ 02 ^ 04 =
		// E6.
		frame[1] = (byte)(data.length + 1);
		int checksum = frame[0] ^ frame[1];
		for(int index = 0; index < data.length; index++){
			frame[index + 2] = (byte)data[index];
			checksum ^= frame[index + 2];
		}
		// The cast keeps only the low eight bits, so the sign-extended XOR above gives the same
		// byte as an unsigned one.
		frame[frame.length - 1] = (byte)checksum;
		return frame;
	}

	/** The session frame: the 15 IMEI digits as BCD, low nibble first, in 8 bytes. */
	static byte[] session(String imei) {
		int[] data = new int[8];
		for(int index = 0; index < imei.length(); index++)
			data[index / 2] |= (imei.charAt(index) - '0') << (index % 2 * 4);
		return frame(data);
	}

	static byte[] concat(byte[]... frames) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for(byte[] frame : frames)
			bytes.write(frame, 0, frame.length);
		return bytes.toByteArray();
	}

	static long count(String part) {
		return LOG.stream().filter(line -> line.contains(part)).count();
	}

	static boolean logged(String part) {
		return count(part) > 0;
	}

	static String awaitLog(String part) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, because workers log from their own threads.
		long deadline = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < deadline){
			for(String line : LOG)
				if(line.contains(part))
					return line;
			Thread.sleep(20);
		}
		fail("not logged: " + part);
		return null;
	}
}
