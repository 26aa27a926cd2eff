/*
 * Parses one GSA line into selection mode, fix mode, twelve satellite id slots and PDOP, HDOP and
 * VDOP. Empty slots reach this class as "NaN" from the reader's field splitting and parse to NaN.
 * NmeaReader tests the first slot for NaN to judge the fix. The sentence is complete after one
 * line.
 */
package at.ixdavan.bauinf.sensor.nmea;

public class GsaSentence extends NmeaSentence {

	/**
	 * Eighteen fields (0 to 17) make a GSA line. A 19th field is the timestamp; otherwise the
	 * current time in milliseconds is used.
	 */
	private int timestampIndex = 18;

	/** the selection mode - M = Manual, A = Automatic */
	public final String selectionMode;

	/** the mode - 1 = Fix not available, 2 = 2D, 3 = 3D */
	public final double mode;

	/** Satellite ID numbers of the main 12 satellites used in solution */
	public final double satelliteId1, satelliteId2, satelliteId3, satelliteId4, satelliteId5, satelliteId6, satelliteId7, satelliteId8, satelliteId9, satelliteId10, satelliteId11, satelliteId12;

	/** PDOP - Position Dilution Of Precision */
	public final double pdop;

	/** HDOP - Horizontal Dilution Of Precision */
	public final double hdop;

	/** VDOP - Vertical Dilution Of Precision */
	public final double vdop;

	/** Checksum */
	public final String checksum;

	/** Timestamp */
	public final double timestamp;

	public GsaSentence(final String[] params, final String raw) {
		super(raw);

		this.selectionMode = params[1];
		this.mode = Double.parseDouble(params[2]);
		// All twelve slots are always read, so the line must carry every one of them, even empty.
		// Fewer fields throw ArrayIndexOutOfBoundsException.
		this.satelliteId1 = Double.parseDouble(params[3]);
		this.satelliteId2 = Double.parseDouble(params[4]);
		this.satelliteId3 = Double.parseDouble(params[5]);
		this.satelliteId4 = Double.parseDouble(params[6]);
		this.satelliteId5 = Double.parseDouble(params[7]);
		this.satelliteId6 = Double.parseDouble(params[8]);
		this.satelliteId7 = Double.parseDouble(params[9]);
		this.satelliteId8 = Double.parseDouble(params[10]);
		this.satelliteId9 = Double.parseDouble(params[11]);
		this.satelliteId10 = Double.parseDouble(params[12]);
		this.satelliteId11 = Double.parseDouble(params[13]);
		this.satelliteId12 = Double.parseDouble(params[14]);
		this.pdop = Double.parseDouble(params[15]);
		this.hdop = Double.parseDouble(params[16]);
		final String[] checksumParts = splitChecksum(params[17]);
		// VDOP shares field 17 with the checksum. An empty VDOP leaves the field as "*xx", which
		// splits into an empty first part. That part is stored as NaN instead of being passed to
		// parseDouble.
		this.vdop = checksumParts[0].length() == 0 ? Double.NaN : Double.parseDouble(checksumParts[0]);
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

	@Override
	public String toString() {
		return raw + "," + timestamp;
	}

	@Override
	public double getTimestamp() {
		return timestamp;
	}

}
