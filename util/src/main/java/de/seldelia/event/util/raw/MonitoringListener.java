/*
 * Receives the events a worker reports: a new connection, and a throwable that ended its thread.
 */
package de.seldelia.event.util.raw;

import java.net.SocketAddress;

public interface MonitoringListener
{
	public void workerConnected(Worker worker, SocketAddress remoteSocketAddress);

	public void workerUncaughtException(Worker worker, Throwable e);
}
