/*
 * Parses one comma-split GGA fix line into final fields: position, fix quality, satellite count,
 * dilution, altitude, geoid separation, data age, station id and checksum. Latitude, longitude and
 * timestamp are also exposed through CoordinateSource. Every value is read once in the
 * constructor, so a malformed number or a short array throws there. The sentence is complete after
 * a single line, so the multi-line hooks report no further need and ignore appended input.
 */
package at.ixdavan.bauinf.sensor.nmea;

import at.ixdavan.bauinf.sensor.CoordinateSource;

public class GgaSentence extends NmeaSentence implements CoordinateSource {

	/**
	 * A split GGA line has 15 fields (0 to 14). A 16th field is read as the timestamp; otherwise
	 * the current time in milliseconds is used.
	 */
	private int timestampIndex = 15;

	/** Time the sentence was created */
	public final double time;

	/** Latitude */
	public final double latitude;

	/** Raw latitude */
	public final double rawLatitude;

	/** Longitude */
	public final double longitude;

	/** Raw longitude */
	public final double rawLongitude;

	/** Fix quality */
	public final double fixQuality;

	/** Satellites used for the fix */
	public final double satellites;

	/** Horizontal dilution of precision. (Bigger is worse) */
	public final double hdop;

	/** Altitude */
	public final double altitude;

	/** Distance from GPS altitude and mean-sea-level altitude */
	public final double geoidSeparation;

	/** Coordinate data age */
	public final double dataAge;

	/** Reference station id */
	public final String stationId;

	/** Checksum */
	public final String checksum;

	/** Timestamp */
	public final double timestamp;

	private final String latitudeHemisphere;
	private final String longitudeHemisphere;

	public GgaSentence(final String[] params, final String raw, final boolean asDegree) {
		super(raw);
		time = Double.parseDouble(params[1]);
		// With asDegree the numbers are taken as decimal degrees and only given a sign. Otherwise
		// they are read as ddmm.mmmm and converted, so 4807.038 with "N" becomes 48 + 7.038 / 60 ≈
		// 48.1173.
		if (asDegree) {
			latitude = Double.parseDouble(params[2]) * hemisphereSign(params[3]);
			longitude = Double.parseDouble(params[4]) * hemisphereSign(params[5]);
		}
		else {
			latitude = nmeaToDegrees(Double.parseDouble(params[2]) * hemisphereSign(params[3]));
			longitude = nmeaToDegrees(Double.parseDouble(params[4]) * hemisphereSign(params[5]));
		}
		rawLatitude = Double.parseDouble(params[2]);
		latitudeHemisphere = params[3];
		rawLongitude = Double.parseDouble(params[4]);
		longitudeHemisphere = params[5];
		fixQuality = Double.parseDouble(params[6]);
		satellites = Double.parseDouble(params[7]);
		hdop = Double.parseDouble(params[8]);
		altitude = Double.parseDouble(params[9]);
		// Fields 10 and 12 sit between altitude, separation and data age and are not read.
		geoidSeparation = Double.parseDouble(params[11]);
		dataAge = Double.parseDouble(params[13]);
		// Field 14 holds the station id and the checksum joined by '*': "0000*47" gives station id
		// "0000" and checksum "47".
		final String[] checksumParts = splitChecksum(params[14]);
		this.stationId = checksumParts[0];
		this.checksum = checksumParts[1];
		if (params.length == timestampIndex) {
			timestamp = System.currentTimeMillis();
		}
		else {
			timestamp = Double.parseDouble(params[timestampIndex]);
		}
	}

	@Override
	public boolean needsMoreData() {
		return false;
	}

	@Override
	public void appendSentence(final String[] params, final String raw) {
	}

	/**
	 * Returns only the raw line; the timestamp is not appended here.
	 */
	@Override
	public String toString() {
		return raw;
	}

	/**
	 * The third coordinate reported to CoordinateSource is the timestamp, not the altitude.
	 */
	@Override
	public double getZ() {
		return getTimestamp();
	}

	@Override
	public double getX() {
		return latitude;
	}

	@Override
	public double getY() {
		return longitude;
	}

	@Override
	public double getTimestamp() {
		return timestamp;
	}

}
