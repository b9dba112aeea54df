/*
 * Runs one thread that repeatedly accepts a connection from a server socket, which several workers
 * may share, and hands it to its single connection handler, one connection at a time. The thread
 * writes the monitoring state (status, remote address, connect time) to volatile fields, and other
 * threads read it through the WorkerMonitoring returned by getMonitoring. Exceptions from
 * accepting or handling are logged and the loop goes on; anything that escapes run reaches
 * uncaughtException and is passed to the monitoring listener. The handler and timeout are plain
 * fields read by the worker thread, so set them before start to be sure the thread sees them.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.MonitoringListener;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerMonitoring;
import de.seldelia.event.util.raw.WorkerStatusInfo;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stream based worker wait until to connect for intended client and start 
 * setConnectionHandler handler for given connection.
 */
public class StreamWorker implements Worker, Runnable, Thread.UncaughtExceptionHandler
{
	private final static Log log = LogFactory.getLog(StreamWorker.class);
	
	final Thread thread;
	
	final ServerSocket serverSocket;

	StreamConnectionHandler connectionHandler;

	private int socketTimeout;

	private EventInterfaceMBean eventInterfaceMBean;

	/**
	 * Checked only at the top of the loop, so stop takes effect after the current accept or
	 * connection returns.
	 */
	volatile boolean stoped;
	
	/**
	 * Epoch milliseconds at which the current connection was accepted, or 0 while there is none.
	 */
	volatile long connectedTime;

	/**
	 * @param eventInterfaceMBean the eventInterfaceMBean to set
	 */
	public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean)
	{
		this.eventInterfaceMBean = eventInterfaceMBean;
	}


	/**
	 * @return the socketTimeout
	 */
	public int getSocketTimeout()
	{
		return socketTimeout;
	}

	/**
	 * @param socketTimeout the socketTimeout to set
	 */
	public void setSocketTimeout(int socketTimeout)
	{
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Initializes connection manager for stream based connection.
	 * 
	 * @param group the interface thread group
	 * @param name the name of interface thread
	 * @param serverSocket the server socket for receiving incoming connections
	 * @throws IllegalArgumentException if parameter is null.
	 */
	public StreamWorker(ThreadGroup group, String name, ServerSocket serverSocket)
	{
		if (group == null || name == null || serverSocket == null)
			throw new IllegalArgumentException(
					"parameter cannot be null. group:"+group+" name:"+name+" serverSocket:"+serverSocket );
		
		// The worker is both the thread's body and its uncaught-exception handler, so a throwable
		// escaping run is reported through fireWorkerUncaughtException.
		thread = new Thread(group, this, name);
		
		thread.setUncaughtExceptionHandler(this);

		this.serverSocket = serverSocket;
	}

	
	/**
	 * Sets a connection handler.
	 * 
	 * @param connectionHandler the connectionHandler to set
	 */
	public void setConnectionHandler(
			StreamConnectionHandler connectionHandler)
	{
		if(connectionHandler!=null)
			this.connectionHandler = connectionHandler;
		else
			throw new IllegalArgumentException("connectionHandler cannot be null");
	}
	
	/**
	 * Stop the connection manager.
	 */
	public void stop()
	{
		stoped = true;
	}
	

	/**
	 * Start the StreamConnectionManager as an own acting thread.
	 */
	@Override
	public void start()
	{
		thread.start();
	}

	/**
	 * Until manager not stoped. wait until to connect for intended socket and
	 * and start setConnectionHandler handler for connection.
	 */
	public void run()
	{
		while (!stoped)
		{
			Socket socket = null;
			
			// Blocks here while the interface is disabled, before accepting again.
			if (eventInterfaceMBean != null && eventInterfaceMBean.isEventInterfaceDisabled())
			{
				eventInterfaceMBean.waitUntilEventInterfaceBecomesEnabled();
			}
			
			try
			{
				socket = waitForConnection();

				processConnection(socket);
			}
			catch (Exception ex)
			{
				// An exception ends only this connection: the finally block closes the socket and
				// the loop accepts the next one.
				if (log.isDebugEnabled())
				{
					String id=null;
					if(connectionHandler!=null)
						id=connectionHandler.getIdentification();
					
					log.debug(socket + " ("+id+") runs into",ex);
				}
			}
			finally
			{
				closeConnection(socket);
			}
		}
	}


	@Override
	public String toString()
	{
		ToStringBuilder builder= new ToStringBuilder(this);
		builder.append("thread", thread);
		builder.append("serverSocket", serverSocket);
		
		return builder.toString();
	}

	/**
	 * Close socket. Call {@link Socket#close()}.
	 * 
	 * @param socket the socket
	 * 
	 */
	protected void closeConnection(Socket socket)
	{
		// A null socket means accept failed, so the status stays WAITING until the next attempt.
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
				log.error("runs during close socket into", e);
			}
			finally
			{
				remoteSocketAddress = null;
				status = WorkerMonitoring.TransportLayerStatus.DISCONNECTED; 
				connectedTime=0;
			}
		}
	}

	/**
	 * Returns an available socket on given port. The method wait until to
	 * connect socket.
	 *  
	 * @return the connected socket
	 * @throws IOException if an I/O error occurs or the server-socket is closed
	 * 		when call the accept method on server-socket.
	 */
	protected Socket waitForConnection() throws IOException
	{
		status= WorkerMonitoring.TransportLayerStatus.WAITING;
		
		Socket socket;
		// Locking the shared server socket lets only one worker at a time block in accept; the
		// others wait for the lock.
		synchronized (serverSocket)
		{
			socket = serverSocket.accept();
		}
		
		
		connectedTime=System.currentTimeMillis();
		
		remoteSocketAddress=socket.getRemoteSocketAddress();
		status = WorkerMonitoring.TransportLayerStatus.CONNECTED; 
		
		// Applied to each accepted socket. A value of 0 means reads never time out; otherwise a
		// read that waits longer throws SocketTimeoutException, which ends the connection through
		// the catch in run.
		socket.setSoTimeout(socketTimeout);
		
		fireWorkerConnected(remoteSocketAddress);
		return socket;
	}

	void fireWorkerConnected(SocketAddress remoteSocketAddress)
	{
		// Copying the volatile field keeps the null check and the call on the same listener even
		// if it is swapped meanwhile.
		MonitoringListener localListener=listener;
		if(localListener!=null)
			localListener.workerConnected(this, remoteSocketAddress);
	}
	

	void fireWorkerUncaughtException(Throwable e)
	{
		MonitoringListener localListener=listener;
		if(localListener!=null)
			localListener.workerUncaughtException(this,e);
	}

	/**
	 * Written by the worker thread and read by monitoring callers, hence volatile.
	 */
	volatile WorkerMonitoring.TransportLayerStatus status = WorkerMonitoring.TransportLayerStatus.DISCONNECTED;
	volatile SocketAddress remoteSocketAddress;

	volatile MonitoringListener listener;

	private void processConnection(Socket socket) throws IOException
	{
		if (connectionHandler != null) connectionHandler
				.processConnection(socket);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		fireWorkerUncaughtException(e);
	}

	@Override
	public void setMonitoringListener(MonitoringListener listener)
	{
		this.listener=listener;
	}

	private final WorkerMonitoring monitoringWrapper= new WorkerMonitoring()
	{
		@Override
		public WorkerStatusInfo getWorkerStatusInfo()
		{
			// Builds a new snapshot on each call; without a handler the byte counts are 0 and the
			// texts are null. The duration is now minus connectedTime in milliseconds: 1500 for a
			// connection made 1.5 seconds ago.
			return new WorkerStatusInfo(status,new Date(connectedTime),remoteSocketAddress,
					connectionHandler!=null?connectionHandler.getBytesRX():0,
					connectionHandler!=null?connectionHandler.getBytesTX():0,
					connectionHandler!=null?connectionHandler.getIdentification():null,
					connectionHandler!=null?connectionHandler.getUnitIDs():null,
					Long.toString(System.currentTimeMillis()-connectedTime),
					connectionHandler!=null?connectionHandler.getApplicationLayerStatus():null,
					thread.getName());
		}
	};


	@Override
	public WorkerMonitoring getMonitoring()
	{
		return monitoringWrapper;
	}
}
