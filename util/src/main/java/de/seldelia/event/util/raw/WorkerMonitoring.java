/*
 * Read side of a worker's state: each call gives a fresh snapshot.
 */
package de.seldelia.event.util.raw;

public interface WorkerMonitoring
{
	/**
	 * State of a worker's transport connection.
	 */
	public enum TransportLayerStatus
	{
		WAITING, CONNECTED, DISCONNECTED
	}

	public WorkerStatusInfo getWorkerStatusInfo();
}
