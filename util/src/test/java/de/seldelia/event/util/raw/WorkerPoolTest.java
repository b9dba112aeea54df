/*
 * Runs a WorkerPool of real stream workers on a loopback server socket. It checks that the pool
 * grows to its size but does not shrink, and that stop ends every thread. It also checks that a
 * worker whose thread died is replaced. The pool is its own monitoring listener, and worker names
 * from a counter show which worker was replaced.
 */
package de.seldelia.event.util.raw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.event.util.raw.tcp.StreamConnectionHandler;
import de.seldelia.event.util.raw.tcp.StreamWorker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.LogFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WorkerPoolTest {
	private ServerSocket serverSocket;
	private final ThreadGroup group = new ThreadGroup("pool-test");
	private WorkerPool pool;

	/** Ends its worker's thread with an Error when the client sends 'E'. */
	static class Handler implements StreamConnectionHandler {
		public void processConnection(Socket socket) throws IOException {
			if (socket.getInputStream().read() == 'E')
				throw new Error("worker lost");
		}
		public int getBytesRX() { return 0; }
		public int getBytesTX() { return 0; }
		public String getIdentification() { return null; }
		public String getUnitIDs() { return null; }
		public String getApplicationLayerStatus() { return null; }
	}

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, which clients read back through getLocalPort.
		serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		pool = new WorkerPool(LogFactory.getLog(WorkerPoolTest.class)) {
			int index;
			@Override
			protected Worker createWorker() {
				// Each new worker takes the next number, so a replacement gets a new name: w-1
				// after w-0.
				StreamWorker worker = new StreamWorker(group, "w-" + (index++), serverSocket);
				worker.setConnectionHandler(new Handler());
				return worker;
			}
		};
		// The pool itself receives its workers' connection and uncaught-exception reports, which
		// the replacement test relies on.
		pool.setMonitoringListener(pool);
	}

	@After
	public void tearDown() throws IOException {
		pool.stop();
		serverSocket.close();
	}

	private Set<String> threadNames() {
		Set<String> names = new TreeSet<String>();
		for (WorkerMonitoring m : pool.getWorkerMonitoring())
			names.add(m.getWorkerStatusInfo().getThreadName());
		return names;
	}

	@Test
	public void growsToItsSizeAndStopStopsAll() throws Exception {
		pool.setPoolSize(2);
		pool.start();
		assertEquals(2, pool.getWorkerMonitoring().size());
		pool.setPoolSize(3);
		assertEquals(3, pool.getWorkerMonitoring().size());
		pool.setPoolSize(1);
		// Lowering the size leaves the three running workers in place.
		assertEquals(3, pool.getWorkerMonitoring().size());

		pool.stop();
		serverSocket.close();
		// The test allows up to 100 polls of 20 ms, about 2 seconds, for every thread of the group
		// to end.
		for (int i = 0; i < 100 && group.activeCount() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, group.activeCount());
		assertTrue(pool.getWorkerMonitoring().isEmpty());
	}

	@Test
	public void replacesAWorkerLostToAnUncaughtException() throws Exception {
		pool.setPoolSize(1);
		pool.start();
		assertEquals(new TreeSet<String>(Set.of("w-0")), threadNames());
		try (Socket client = new Socket("127.0.0.1", serverSocket.getLocalPort())) {
			client.getOutputStream().write('E');
			// The Error thrown for 'E' ends the thread of w-0, and the loop waits until its
			// replacement is listed.
			for (int i = 0; i < 100 && !threadNames().contains("w-1"); i++)
				Thread.sleep(20);
		}
		// Only w-1 is listed, so the dead worker was also removed.
		assertEquals(new TreeSet<String>(Set.of("w-1")), threadNames());
	}
}
