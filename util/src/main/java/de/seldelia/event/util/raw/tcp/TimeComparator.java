/*
 * Orders WorkerStatusInfo objects by connect time, newest first, by comparing the two timestamps
 * explicitly; any other object type throws ClassCastException, and a null connect time fails.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.WorkerStatusInfo;

import java.util.Comparator;

/**
 * Comperator class to sort sessions by connection times, newest first
 */
public class TimeComparator implements Comparator
{
	@Override
	public int compare(Object thread1, Object thread2)
	{
		long timeStamp1 = ((WorkerStatusInfo)thread1).getConnectTime().getTime();
		long timeStamp2 = ((WorkerStatusInfo)thread2).getConnectTime().getTime();
		if (timeStamp1 > timeStamp2)
		{
			return -1;
		}
		else if (timeStamp1 < timeStamp2)
		{
			return 1;
		}
		return 0;
	}
}
