/*
 * Parses one GLL line into a signed position, time, status and mode, converting coordinates with
 * asDegree just as GGA does. It is complete after one line, and toString appends the timestamp to
 * the raw text.
 */
package at.ixdavan.bauinf.sensor.nmea;

public class GllSentence extends NmeaSentence {

	/**
	 * Seven fields (0 to 6) make a GLL line. An eighth field is the timestamp; otherwise the
	 * current time in milliseconds is used.
	 */
	private int timestampIndex = 7;

	/** Latitude */
	public final double latitude;

	/** Longitude */
	public final double longitude;

	/** Raw latitude */
	public final double rawLatitude;

	/** Raw longitude */
	public final double rawLongitude;

	/** Time the sentence was created */
	public final double time;

	/** Status "A"  = data valid, "V" = data not valid */
	public final String status;

	/** Mode indicator */
	public final String mode;

	/** Timestamp */
	public final double timestamp;

	private final String latitudeHemisphere;
	private final String longitudeHemisphere;

	public GllSentence(final String[] params, final String raw, final boolean asDegree) {
		super(raw);
		// The sign is applied before conversion; hemisphereSign gives -1 for anything but "N" or
		// "E".
		if (asDegree) {
			latitude = Double.parseDouble(params[1]) * hemisphereSign(params[2]);
			longitude = Double.parseDouble(params[3]) * hemisphereSign(params[4]);
		}
		else {
			latitude = nmeaToDegrees(Double.parseDouble(params[1]) * hemisphereSign(params[2]));
			longitude = nmeaToDegrees(Double.parseDouble(params[3]) * hemisphereSign(params[4]));
		}
		rawLatitude = Double.parseDouble(params[1]);
		latitudeHemisphere = params[2];
		rawLongitude = Double.parseDouble(params[3]);
		longitudeHemisphere = params[4];
		time = Double.parseDouble(params[5]);
		// Field 6 is split at '*': the part before it becomes status and the part after it becomes
		// mode.
		final String[] checksumParts = splitChecksum(params[6]);
		status = checksumParts[0];
		mode = checksumParts[1];
		if (params.length == timestampIndex) {
			this.timestamp = System.currentTimeMillis();
		}
		else {
			this.timestamp = Double.parseDouble(params[timestampIndex]);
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
