/*
 * Base for handlers that serve one accepted socket at a time. processConnection stores the socket,
 * wraps its streams, runs the subclass's processData and always tears down afterwards. Bytes
 * received and sent are counted below the buffering layer, and the input may also be wrapped in a
 * ForwarderInputStream bound to a forwarding host when the event interface configuration enables
 * it. The socket and stream fields are set only between beginConnection and endConnection, so
 * subclasses and fillMetaInfo can use them only while processData runs.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.AbstractEventHandler;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Abstract connection handler for Stream-Communication.
 */
public abstract class AbstractTCPConnectionHandler extends AbstractEventHandler implements StreamConnectionHandler
{
	private MonitoringMBean tcpBeginConnectionMonitoringMBean;

	private MonitoringMBean tcpEndConnectionMonitoringMBean;

	private final Log log;

	protected Socket socket;

	protected InputStream in;

	protected OutputStream out;

	ProgressMonitorInputStream progressIn;

	ProgressMonitorOutputStream progressOut;

	private Socket forwarderSocket;

	protected AbstractTCPConnectionHandler(Log log)
	{
		super(log);
		this.log = log;
	}

	public void setTcpBeginConnectionMonitoringMBean(
			MonitoringMBean tcpBeginConnectionMonitoringMBean)
	{
		this.tcpBeginConnectionMonitoringMBean = tcpBeginConnectionMonitoringMBean;
	}

	public void setTcpEndConnectionMonitoringMBean(
			MonitoringMBean tcpEndConnectionMonitoringMBean)
	{
		this.tcpEndConnectionMonitoringMBean = tcpEndConnectionMonitoringMBean;
	}

	@Override
	public int getBytesRX()
	{
		// Returns -1 when no connection is active, because endConnection clears the counting
		// stream.
		if (progressIn != null)
			return progressIn.getBytesRead();
		else
			return -1;
	}

	@Override
	public int getBytesTX()
	{
		if (progressOut != null)
			return progressOut.getBytesWrite();
		else
			return -1;
	}

	public void processConnection(Socket socket) throws IOException
	{
		this.socket = socket;
		try
		{
			beginConnection();
			processData();
		}
		finally
		{
			// Runs even when stream setup or processData throws, so monitoring counts the end and
			// the fields are cleared for the next connection.
			endConnection();
		}
	}


	private void beginConnection() throws IOException
	{
		if (getLog().isTraceEnabled()) getLog().trace("connection from: " + socket);

		if (tcpBeginConnectionMonitoringMBean != null) tcpBeginConnectionMonitoringMBean.increment();

		// The counting streams sit under the buffers, so the counts show bytes moved on the
		// socket, including bytes read ahead into the buffer but not yet consumed.
		progressIn = new ProgressMonitorInputStream(socket.getInputStream());
		in = new BufferedInputStream(progressIn);

		progressOut = new ProgressMonitorOutputStream(socket.getOutputStream());
		out = new BufferedOutputStream(progressOut);
		
		// config forwarding
		if(getEventInterfaceMBean().isForwardingEnabled())
		{	
			try
			{			
				forwarderSocket = new Socket(getEventInterfaceMBean().getForwardingHost(),getEventInterfaceMBean().getForwardingPort());
				in = new ForwarderInputStream(in,forwarderSocket.getOutputStream(), getEventInterfaceMBean().isForwardingStrict());

			}catch(IOException ex)
			{
				// In strict mode a failed forwarder connection aborts the whole connection;
				// otherwise the failure is logged and reading goes on without forwarding.
				if(getEventInterfaceMBean().isForwardingStrict())
					throw ex;
				else 
					log.debug("beginConnection() forward",ex);
			}
		}
	}

	private void endConnection()
	{
		// The byte counts are logged before the fields are cleared; after that they would read -1.
		if (getLog().isTraceEnabled())
			getLog().trace(
					"end connection with: " + socket + " RX:" + getBytesRX() + " TX:"
							+ getBytesTX());

		if (tcpEndConnectionMonitoringMBean != null) tcpEndConnectionMonitoringMBean.increment();

		// The forwarding socket belongs to this connection alone.
		if (forwarderSocket != null)
		{
			try
			{
				forwarderSocket.close();
			}catch(IOException ex)
			{
				log.debug("endConnection() forward",ex);
			}
			forwarderSocket = null;
		}

		socket = null;
		in = null;
		progressIn = null;
		out = null;
		progressOut = null;
	}

	protected abstract void processData() throws IOException;
	
	@Override
	protected void fillMetaInfo(Map<String,Object> metaInfo, List<Long> efmUnitIds,long eventReceiveTime)
	{
		super.fillMetaInfo(metaInfo, efmUnitIds, eventReceiveTime);
		
		// Needs the socket to be set, so this is only valid while a connection is being processed.
		metaInfo.put("remoteAddr", socket.getInetAddress().toString());
	}

	@Override
	public String getApplicationLayerStatus()
	{
		return null;
	}
}
