/*
 * Parses one RMC line into time, status, signed position, ground speed, course, date, magnetic
 * variation with its direction, mode and checksum. Coordinates are converted with asDegree as in
 * GGA. The sentence is complete after one line, and toString appends the timestamp.
 */
package at.ixdavan.bauinf.sensor.nmea;

public class RmcSentence extends NmeaSentence {

	/**
	 * Thirteen fields (0 to 12) make an RMC line. A 14th field is the timestamp; otherwise the
	 * current time in milliseconds is used.
	 */
	private int timestampIndex = 13;

	/** Time the sentence was created */
	public final double time;

	/**
	 * "A" – valid,<br>
	 * "V" – invalid
	 */
	public final String status;

	/** Latitude */
	public final double latitude;

	/** Longitude */
	public final double longitude;

	/** Raw latitude */
	public final double rawLatitude;

	/** Raw longitude */
	public final double rawLongitude;

	/** Ground speed */
	public final double groundSpeed;

	/** Course over ground degrees true */
	public final double course;

	/** UTC date of position fix */
	public final double date;

	/** Magnetic variation degrees */
	public final double magneticVariation;

	/** Direction of the magnetic variation */
	public final String magneticVariationDirection;

	/** Mode indicator:<br>
	 *  "A" – Autonomous mode,<br>
	 *  "D" – Differential mode,<br>
	 *  "E" – Estimated (dead reckoning) mode,<br>
	 *  "M" – Manual Input mode,<br>
	 *  "S" – Simulator mode,<br>
	 *  "N" – Data not valid.
	 */
	public final String mode;

	/** Checksum */
	public final String checksum;

	/** Timestamp */
	public final double timestamp;

	private final String latitudeHemisphere;
	private final String longitudeHemisphere;

	public RmcSentence(final String[] params, final String raw, final boolean asDegree) {
		super(raw);
		time = Double.parseDouble(params[1]);
		status = params[2];
		// With asDegree the values are already decimal degrees; otherwise ddmm.mmmm is converted
		// after the sign is applied.
		if (asDegree) {
			latitude = Double.parseDouble(params[3]) * hemisphereSign(params[4]);
			longitude = Double.parseDouble(params[5]) * hemisphereSign(params[6]);
		}
		else {
			latitude = nmeaToDegrees(Double.parseDouble(params[3]) * hemisphereSign(params[4]));
			longitude = nmeaToDegrees(Double.parseDouble(params[5]) * hemisphereSign(params[6]));
		}
		rawLatitude = Double.parseDouble(params[3]);
		latitudeHemisphere = params[4];
		rawLongitude = Double.parseDouble(params[5]);
		longitudeHemisphere = params[6];
		groundSpeed = Double.parseDouble(params[7]);
		course = Double.parseDouble(params[8]);
		// The date is parsed as a number, so leading zeros of the field are not kept.
		date = Double.parseDouble(params[9]);
		// An empty variation arrives as "NaN" and parses to NaN.
		magneticVariation = Double.parseDouble(params[10]);
		magneticVariationDirection = params[11];
		// Field 12 holds the mode and the checksum joined by '*'.
		final String[] checksumParts = splitChecksum(params[12]);
		this.mode = checksumParts[0];
		this.checksum = checksumParts[1];

		if (params.length==timestampIndex) {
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

	@Override
	public String toString() {
		return raw + "," + timestamp;
	}

	@Override
	public double getTimestamp() {
		return timestamp;
	}

}
