/*
 * Parses one line of a GSV group: header counts, then four values per listed satellite. The values
 * go into parallel lists, so index i across prns, elevations, azimuths and snrs describes one
 * satellite. The last satellite's SNR shares its field with the checksum, and an optional field
 * after that carries the timestamp. A line with no satellites keeps only the header, with the
 * satellite count joined to the checksum.
 */
package at.ixdavan.bauinf.sensor.nmea;

import java.util.ArrayList;

/**
 * This class represents one line of a (multiline) GPGSV "satellites in view" message.
 */
class GsvSatellite {

	/** Total number of messages of this type in this cycle */
	public final double totalMessages;
	
	/** Message number */
	public final double messageNumber;
	
	/** Total number of satellites in view */
	public final double satellitesInView;

	/**
	 *  The following hold one entry per satellite listed in this line
	 */
	
	/** Satellite PRN number */
	public final ArrayList<Double> prns;
	
	/** Elevation, degrees */
	public final ArrayList<Double> elevations;
	
	/** Azimuth, degrees True */
	public final ArrayList<Double> azimuths;
	
	/** SNR in dB */
	public final ArrayList<Double> snrs;

	/** Checksum */
	public final String checksum;
	
	/** Timestamp */
	public final double timestamp;
	
	/**
	 * Four fields per satellite block; this is also the field count of a header-only line without
	 * a timestamp.
	 */
	private int fieldCount = 4;

	private final GsvSentence sentence;
	
	GsvSatellite(final GsvSentence sentence, final String[] params) {
		this.sentence = sentence;
		prns = new ArrayList<Double>();
		elevations = new ArrayList<Double>();
		azimuths = new ArrayList<Double>();
		snrs = new ArrayList<Double>();

		// More than five fields means at least one satellite block follows the four header fields.
		if (params.length > 5) {
			this.totalMessages = Double.parseDouble(params[1]);
			this.messageNumber = Double.parseDouble(params[2]);
			this.satellitesInView = Double.parseDouble(params[3]);
			int i;
			// The loop stops at the start of the last block, which is at length-4 without a
			// timestamp and at length-5 with one. With two satellites there are 12 fields: i=4 is
			// read, and i=8 equals 12-4 and breaks. With a timestamp there are 13 fields, and i=8
			// equals 13-5 and breaks.
			for(i = 4; i < params.length; i += 4) {
				if (i == params.length - 5) break;
				else if (i == params.length - 4) break;
				prns.add(Double.parseDouble(params[i]));
				elevations.add(Double.parseDouble(params[i + 1]));
				azimuths.add(Double.parseDouble(params[i + 2]));
				snrs.add(Double.parseDouble(params[i + 3]));
			}
			// The last block is read outside the loop because its fourth field carries '*' and the
			// checksum.
			prns.add(Double.parseDouble(params[i]));
			elevations.add(Double.parseDouble(params[i + 1]));
			azimuths.add(Double.parseDouble(params[i + 2]));

			// The SNR of the last satellite may be empty.
			final String[] checksumParts = splitChecksum(params[i + 3]);
			if (checksumParts[0].equals("")) snrs.add(Double.NaN);
			else snrs.add(Double.parseDouble(checksumParts[0]));
			this.checksum = checksumParts[1];
			// i + fieldCount points just past the last block; if the array ends there, no
			// timestamp was sent.
			if (params.length == i + fieldCount) {
				timestamp = System.currentTimeMillis();
			}
			else {
				timestamp = Double.parseDouble(params[i + fieldCount]);
			}
		}
		else {
			// Header-only line such as "$GPGSV,1,1,00*79": field 3 holds the satellite count
			// before '*'.
			this.totalMessages = Double.parseDouble(params[1]);
			this.messageNumber = Double.parseDouble(params[2]);
			final String[] checksumParts = splitChecksum(params[3]);
			this.satellitesInView = Double.parseDouble(checksumParts[0]);
			this.checksum = checksumParts[1];
			if (params.length == fieldCount) {
				timestamp = System.currentTimeMillis();
			}
			else {
				timestamp = Double.parseDouble(params[fieldCount]);
			}
		}

	}
	
	@Override
	public String toString() {
		// Rebuilds the line from the parsed numbers, so values print as doubles such as "1.0". An
		// empty SNR prints as "NaN", and the timestamp follows the checksum.
		String output = "$GPGSV," + totalMessages + "," + messageNumber + "," + satellitesInView;
		for(int i = 0; i < prns.size(); i++) {
			output = output + "," + String.valueOf(prns.get(i));
			output = output + "," + String.valueOf(elevations.get(i));
			output = output + "," + String.valueOf(azimuths.get(i));
			output = output + "," + String.valueOf(snrs.get(i));
		}
		output = output + "*" + checksum + "," + timestamp;

		return output;
	}

	private String[] splitChecksum(final String param) {
		return param.split("\\*");
	}

}
