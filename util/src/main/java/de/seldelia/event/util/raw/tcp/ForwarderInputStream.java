/*
 * Copies every byte read from the device stream to a forwarding stream, flushed at once, so a
 * forwarding host receives the raw stream unchanged. When the forward write fails, strict mode
 * rethrows and so ends the connection; otherwise the failure is logged, forwarding stops and
 * reading goes on. Closing it closes both streams.
 */
package de.seldelia.event.util.raw.tcp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ForwarderInputStream extends FilterInputStream
{
	private final static Log log = LogFactory.getLog(ForwarderInputStream.class);

	private final OutputStream forward;

	private final boolean strict;

	private boolean forwarding = true;

	public ForwarderInputStream(InputStream in, OutputStream forward, boolean strict)
	{
		super(in);
		this.forward = forward;
		this.strict = strict;
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		if (b >= 0)
			forward(new byte[] { (byte) b }, 0, 1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int count = super.read(b, off, len);
		if (count > 0)
			forward(b, off, count);
		return count;
	}

	private void forward(byte[] b, int off, int len) throws IOException
	{
		if (!forwarding)
			return;
		try
		{
			forward.write(b, off, len);
			forward.flush();
		}
		catch (IOException ex)
		{
			if (strict)
				throw ex;
			log.warn("forwarding stopped", ex);
			forwarding = false;
		}
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			forward.close();
		}
	}
}
