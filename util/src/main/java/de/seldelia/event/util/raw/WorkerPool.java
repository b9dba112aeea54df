/*
 * Keeps a target number of running workers, which the subclass makes in createWorker. start
 * creates workers until the list reaches poolSize and sets started; later setPoolSize calls and
 * workers lost to uncaught exceptions trigger the same top-up, while stop halts every worker and
 * empties the list. Each new worker gets the pool's current monitoring listener when it is
 * created, so changing the listener afterwards leaves existing workers untouched. Methods that
 * touch the list are synchronized on the pool.
 */
package de.seldelia.event.util.raw;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;

public abstract class WorkerPool implements MonitoringListener
{
	protected final Log log;
	/**
	 * Holds only workers started by poolSizeUpdate and is guarded by the pool's lock.
	 */
	private final Collection<Worker> workers= new ArrayList<Worker>();
	
	private int poolSize;
	private MonitoringListener monitoringListener;
	

	private boolean started;
	protected WorkerPool(Log log)
	{
		this.log=log;
	}
	
	public MonitoringListener getMonitoringListener()
	{
		return monitoringListener;
	}

	public void setMonitoringListener(MonitoringListener monitoringListener)
	{
		this.monitoringListener = monitoringListener;
	}

	public int getPoolSize()
	{
		return poolSize;
	}
	
	public synchronized void setPoolSize(int poolSize)
	{
		this.poolSize=poolSize;
		// Before start only the value is stored; the workers are created when start runs.
		if(started)
			poolSizeUpdate();
	}

	public synchronized void stop()
	{
		for(Worker w:workers)
			w.stop();
		
		started=false;
		workers.clear();
		log.trace("worker pool stopped");
	}

	public synchronized void start()
	{
		poolSizeUpdate();
		started=true;
		log.trace("worker pool started");
	}
	
	@Override
	public void workerConnected(Worker worker, SocketAddress remoteSocketAddess)
	{
	}
	
	@Override
	public synchronized void workerUncaughtException(Worker worker, Throwable e)
	{
		if(log.isErrorEnabled())
			log.error("workerUncaughtException() "+worker,e);
		
		// A worker removed here is replaced by a new one; a worker not in the list is only logged.
		if(workers.remove(worker))
			try
			{
				poolSizeUpdate();
			}
			catch (Exception e1)
			{
				log.error("workerUncaughtException() runs into",e1);
			}
	}
	
	
	/**
	 * Corrects the size of an pool on <code>poolSize</code>
	 */
	protected synchronized void poolSizeUpdate()
	{
		// Only grows the pool: with 3 workers and poolSize 5, two are created; a smaller poolSize
		// leaves the surplus workers running.
		int diff=poolSize-workers.size();
		if(diff>0)
			for(int i=0;i<diff;i++)
			{
				Worker worker=createWorker();
				worker.setMonitoringListener(monitoringListener);
				worker.start();
				workers.add(worker);
				if(log.isTraceEnabled())
					log.trace("poolSizeUpdate() worker started "+worker);
			}
	}

	/**
	 * Returns the monitoring for all workers.
	 * Disconnected workers also count.
	 * 
	 * @return worker monitoring
	 */
	public synchronized Collection<WorkerMonitoring> getWorkerMonitoring()
	{
		// A fresh list, so callers can iterate it without holding the pool lock.
		Collection<WorkerMonitoring> monitoring = new ArrayList<WorkerMonitoring>();
		
		for(Worker worker : workers)
			monitoring.add(worker.getMonitoring());
		
		return monitoring;
	}
	
	/**
	 * Creates concrete an worker instance.
	 * 
	 * @return the worker instance.
	 */
	protected abstract Worker createWorker();
}
