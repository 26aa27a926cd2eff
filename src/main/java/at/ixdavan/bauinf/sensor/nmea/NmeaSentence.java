/*
 * Base of all parsed sentence types. It holds the raw text and the shared helpers for coordinate
 * conversion, hemisphere sign and checksum splitting, and it declares the contract for multi-line
 * assembly and timestamps.
 */
package at.ixdavan.bauinf.sensor.nmea;

public abstract class NmeaSentence {

	protected NmeaSentence(final String raw) {
		super();
		this.raw = raw;
	}

	/**
	 * Package-private and not final, so GsvSentence can append further lines to it.
	 */
	String raw = "";

	public abstract void appendSentence(String[] params, String raw);
	
	public abstract boolean needsMoreData();
	
	protected double nmeaToDegrees(final double value) {
		// For 01131.000 the integer part 1131 divided by 100 gives 11 degrees, and 31.000 / 60
		// adds 0.5167, for 11.5167.
		final int degrees = ((int) Math.floor(value)) / 100;
		return degrees + (value - degrees * 100) / 60;
	}

	protected int hemisphereSign(final String hemisphere) {
		// Any value other than "N" or "E" gives -1, including "NaN" from an empty field.
		return hemisphere.equals("N") || hemisphere.equals("E") ? 1 : -1;
	}
	
	/**
	 * "A*1D" gives ["A", "1D"].
	 */
	protected String[] splitChecksum(final String param) {
		return param.split("\\*");
	}

	public String getRaw() {
		return raw;
	}
	
	/**
	 * 
	 * @return The timestamp when the NMEA-Sentence was read
	 */
	public abstract double getTimestamp();
	
}
