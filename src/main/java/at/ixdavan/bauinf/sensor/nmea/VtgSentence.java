/*
 * Parses one VTG line into true and magnetic track, speed in knots and km/h, and the checksum.
 * Fields 2, 4, 6 and 8 are not read. The sentence is complete after one line, and toString appends
 * the timestamp.
 */
package at.ixdavan.bauinf.sensor.nmea;

public class VtgSentence extends NmeaSentence {

	/**
	 * Ten fields (0 to 9) make a VTG line. An 11th field is the timestamp; otherwise the current
	 * time in milliseconds is used.
	 */
	private int timestampIndex = 10;

	/** Track made good degrees true */
	public final double trackTrue;

	/** Track made good degrees magnetic */
	public final double trackMagnetic;

	/** Ground speed in knots */
	public final double speedKnots;

	/** Ground speed in km/h */
	public final double speedKmh;

	/** Checksum */
	public final String checksum;

	/** Timestamp */
	public final double timestamp;

	public VtgSentence(final String[] params, final String raw) {
		super(raw);

		this.trackTrue = Double.parseDouble(params[1]);
		this.trackMagnetic = Double.parseDouble(params[3]);
		this.speedKnots = Double.parseDouble(params[5]);
		this.speedKmh = Double.parseDouble(params[7]);
		// Only the part of field 9 after '*' is kept, and the part before it is dropped.
		this.checksum = extractChecksum(params[9]);

		if (params.length==timestampIndex) {
			timestamp = System.currentTimeMillis();
		}
		else {
			timestamp = Double.parseDouble(params[timestampIndex]);
		}
	}

	private String extractChecksum(final String param) {
		// A field without '*' has no second part and throws ArrayIndexOutOfBoundsException.
		return param.split("\\*")[1];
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
