/*
 * Counts the bytes read through it, so a status page can show what a connection received while
 * another thread reads the stream.
 */
package de.seldelia.event.util.raw.tcp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressMonitorInputStream extends FilterInputStream
{
	private volatile int bytesRead;

	public ProgressMonitorInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		if (b >= 0)
			bytesRead++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int count = super.read(b, off, len);
		if (count > 0)
			bytesRead += count;
		return count;
	}

	public int getBytesRead()
	{
		return bytesRead;
	}
}
