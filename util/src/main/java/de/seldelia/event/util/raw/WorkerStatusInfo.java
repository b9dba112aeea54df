/*
 * Snapshot of one worker's connection state, filled once through the constructor and read through
 * getters, for display or for sorting as TimeComparator does. Every field is final, so a snapshot
 * never changes after it is created, even when the worker moves on to another connection.
 */
package de.seldelia.event.util.raw;

import java.net.SocketAddress;
import java.util.Date;

public class WorkerStatusInfo
{
	private final SocketAddress remoteSocketAddress;

	private final WorkerMonitoring.TransportLayerStatus status;

	private final Date connectTime;

	/**
	 * Holds the counts as passed in; AbstractTCPConnectionHandler reports -1 when it has no open
	 * stream.
	 */
	private final int rxBytes;
	
	private final int txBytes;

	private final String identification;
	
	private final String unitIDs;
	
	/**
	 * Connection age as text; StreamWorker fills it with the elapsed milliseconds.
	 */
	private final String duration;
	
	private final String applicationLayerStatus;
	
	private final String threadName;


	public WorkerStatusInfo(WorkerMonitoring.TransportLayerStatus status, Date connectTime,
			SocketAddress remoteSocketAddress, int rxBytes, int txBytes, String identification, String unitIDs, String duration,String applicationLayerStatus, String threadName)
	{
		this.status			= status;
		this.connectTime	= connectTime;
		this.remoteSocketAddress=remoteSocketAddress;
		this.rxBytes		= rxBytes;
		this.txBytes		= txBytes;
		this.identification= identification;
		this.unitIDs		= unitIDs;
		this.duration		= duration;
		this.applicationLayerStatus=applicationLayerStatus;
		this.threadName=threadName;
	}
	
	
	public String getThreadName()
	{
		return threadName;
	}
	
	public Date getConnectTime()
	{
		return connectTime;
	}

	public SocketAddress getRemoteSocketAddress()
	{
		return remoteSocketAddress;
	}
	
	public int getRxBytes()
	{
		return rxBytes;
	}

	public WorkerMonitoring.TransportLayerStatus getStatus()
	{
		return status;
	}
	
	public int getTxBytes()
	{
		return txBytes;
	}


	public String getIdentification()
	{
		return identification;
	}


	public String getUnitIDs()
	{
		return unitIDs;
	}


	public String getDuration()
	{
		return duration;
	}
	public String getApplicationLayerStatus()
	{
		return applicationLayerStatus;
	}
}
