/*
 * Stand-in for the platform's GPS position helper (the platform is not part of this project).
 * Parses the position of an NMEA RMC sentence, $GPRMC,time,status,ddmm.mmmm,N|S,dddmm.mmmm,E|W,...
 * A record whose status is not A (valid) takes the last valid position's coordinates.
 */
package de.seldelia.util.geo;

public class GPSPosition {
	private static final double EARTH_RADIUS_METRES = 6371000;
	private final double latitude;
	private final double longitude;

	public GPSPosition(String rmcRecord, GPSPosition lastValidPosition) {
		String[] fields = rmcRecord.split(",");
		if(fields.length < 7)
			throw new IllegalArgumentException("not an RMC record: " + rmcRecord);
		if("A".equals(fields[2])){
			latitude = toDegrees(fields[3], 2, "S".equals(fields[4]));
			longitude = toDegrees(fields[5], 3, "W".equals(fields[6]));
		}else if(lastValidPosition != null){
			latitude = lastValidPosition.latitude;
			longitude = lastValidPosition.longitude;
		}else
			throw new IllegalArgumentException("no valid position in " + rmcRecord);
	}

	private static double toDegrees(String value, int degreeDigits, boolean negative) {
		double degrees = Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
		return negative ? -degrees : degrees;
	}

	/**
	 * Great circle distance in metres.
	 */
	public static double getDistance(GPSPosition a, GPSPosition b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
