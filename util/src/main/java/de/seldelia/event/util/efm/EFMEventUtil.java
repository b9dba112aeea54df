/*
 * Static helpers for building event properties and measuring the distance between two position
 * records.
 */
package de.seldelia.event.util.efm;

import de.seldelia.util.geo.GPSPosition;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EFMEventUtil {
	public static void addZeroConfParameters(Properties efmEvent, long timeStamp, Map metainfo){
		// Both meta values must be non-null Strings; Properties rejects a null value with
		// NullPointerException.
		efmEvent.setProperty("hwsn", (String)metainfo.get("hwsn"));
		efmEvent.setProperty("hwType", (String)metainfo.get("hwType"));
		efmEvent.setProperty("t", Long.toString(timeStamp));
	}
	/**
	 * adds the parameters u (or u1, u2, ... if more than one) and t
	 */
	public static void addGeneralParameters(Properties efmEvent, List<Long> unitIds, long timeStamp){
		// Two or more ids give u1, u2, …; one id gives plain u; an empty list fails on get(0).
		if(unitIds.size() > 1)
			for(int index = 0 ; index<unitIds.size() ; index++)
				efmEvent.setProperty("u" + (1+index), Long.toString(unitIds.get(index)));
		else
			efmEvent.setProperty("u", Long.toString(unitIds.get(0)));
		efmEvent.setProperty("t", Long.toString(timeStamp));
	}
	public static double getDistance(String rmcRecord1, String rmcRecord2){
		// Stays -1 when either record is null; otherwise GPSPosition parses both and computes the
		// distance.
		double distance = -1;
		if(rmcRecord1 != null && rmcRecord2 != null){
			GPSPosition pos1 = new GPSPosition(rmcRecord1, null);
			GPSPosition pos2 = new GPSPosition(rmcRecord2, null);
			distance = GPSPosition.getDistance(pos1, pos2);
		}
		return distance;
	}
}
