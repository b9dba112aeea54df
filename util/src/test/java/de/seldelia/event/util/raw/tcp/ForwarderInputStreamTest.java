/*
 * Checks that the forwarder copies every byte read to its forward stream. In strict mode it
 * rethrows a forward failure; otherwise it stops forwarding and reads on. It also checks that the
 * progress streams count bytes.
 */
package de.seldelia.event.util.raw.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class ForwarderInputStreamTest {
	private static final byte[] DATA = {(byte)0xE0, 3, 1, 2, (byte)0xE0};

	/** A forwarding host that went away. */
	static class FailingStream extends OutputStream {
		/**
		 * Counts calls to write(int); the array write of OutputStream calls it once per byte, so
		 * one failing forward attempt counts 1.
		 */
		int writes;
		boolean closed;
		@Override
		public void write(int b) throws IOException {
			writes++;
			throw new IOException("forward host gone");
		}
		@Override
		public void close() {
			closed = true;
		}
	}

	@Test
	public void bytesReachTheForwardStreamAndAreCounted() throws IOException {
		ByteArrayOutputStream forward = new ByteArrayOutputStream();
		ProgressMonitorInputStream progress = new ProgressMonitorInputStream(new ByteArrayInputStream(DATA));
		ForwarderInputStream in = new ForwarderInputStream(progress, forward, true);
		// 0xE0 comes back as 224, not -32, and the array read then returns the remaining 4 bytes.
		assertEquals(0xE0, in.read());
		byte[] rest = new byte[10];
		assertEquals(4, in.read(rest, 0, rest.length));
		assertEquals(-1, in.read());
		assertArrayEquals(DATA, forward.toByteArray());
		assertEquals(5, progress.getBytesRead());

		ProgressMonitorOutputStream out = new ProgressMonitorOutputStream(new ByteArrayOutputStream());
		out.write(1);
		out.write(DATA, 1, 3);
		assertEquals(4, out.getBytesWrite());
	}

	@Test(expected = IOException.class)
	public void strictFailingForwardThrows() throws IOException {
		new ForwarderInputStream(new ByteArrayInputStream(DATA), new FailingStream(), true).read();
	}

	@Test
	public void notStrictFailingForwardReadsOnAndCloseClosesBoth() throws IOException {
		FailingStream forward = new FailingStream();
		ForwarderInputStream in = new ForwarderInputStream(new ByteArrayInputStream(DATA), forward, false);
		// Masking with 0xFF gives read's range of 0 to 255, as 0xE0 is -32 as a byte.
		for (byte b : DATA)
			assertEquals(b & 0xFF, in.read());
		// There is a single failed write: after it forwarding is off, so the other four bytes
		// never reach the stream.
		assertEquals(1, forward.writes);
		in.close();
		assertTrue(forward.closed);
	}
}
