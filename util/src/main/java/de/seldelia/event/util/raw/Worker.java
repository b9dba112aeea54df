/*
 * A unit of a WorkerPool: runs on its own once started, reports to a monitoring listener and
 * exposes its current state for status pages.
 */
package de.seldelia.event.util.raw;

public interface Worker
{
	public void start();

	/**
	 * Asks the worker to end; it finishes what it is doing first.
	 */
	public void stop();

	public void setMonitoringListener(MonitoringListener listener);

	public WorkerMonitoring getMonitoring();
}
