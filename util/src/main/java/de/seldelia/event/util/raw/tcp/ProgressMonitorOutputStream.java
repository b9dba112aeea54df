/*
 * Counts the bytes written through it, so a status page can show what a connection sent.
 */
package de.seldelia.event.util.raw.tcp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressMonitorOutputStream extends FilterOutputStream
{
	private volatile int bytesWrite;

	public ProgressMonitorOutputStream(OutputStream out)
	{
		super(out);
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		bytesWrite++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		bytesWrite += len;
	}

	public int getBytesWrite()
	{
		return bytesWrite;
	}
}
