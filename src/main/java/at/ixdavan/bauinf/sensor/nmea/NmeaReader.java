/*
 * Reads one NMEA sentence per execute call. Input is read byte by byte up to a line end, split
 * into fields, built into the matching sentence type, and extended with further lines while a GSV
 * group is incomplete. The reader marks itself running only when the result holds a valid fix.
 * Lines are parsed with asDegree false, so coordinates are converted from ddmm.mmmm, and the
 * sentence timestamp serves as Z.
 */
package at.ixdavan.bauinf.sensor.nmea;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class NmeaReader extends SensorCommand {

	private static final int lineFeed = 10;
	private static final int carriageReturn = 13;
	private static final int endOfStream = -1;
	/**
	 * A line longer than this is discarded while it is still being read.
	 */
	private static final int maxLineLength = 500;

	private static final Logger logger = Logger.getLogger(NmeaReader.class);

	private NmeaSentence sentence = null;

	@Override
	public SensorCommand copy() {
		return new NmeaReader();
	}

	@Override
	public double getZ() {
		// Needs a sentence to be set, by execute or setSentence.
		return sentence.getTimestamp();
	}

	@Override
	public void execute(final OutputStream output, final InputStream input) {
		// Running is cleared first, so every early return leaves the reader not running.
		setRunning(false);

		final String firstLine = readLine(input);
		if (firstLine == null){
			return;
		}else if(firstLine.contains("$PSRFTXT")){
			return;
		}
		
		// An unsupported type stores null here and returns with the reader not running.
		sentence = createSentence(splitFields(firstLine), firstLine, false);
		if (sentence == null) return;

		// Only types whose needsMoreData is true, such as an incomplete GSV group, read further
		// lines.
		readRemainingLines(input);
		
		setRunning(hasValidFix());
	}
	
	/**
	 * Checks if the GPS-Signal is valid
	 */
	private boolean hasValidFix(){		
		// GLL and RMC need status "A", GSA needs its first satellite slot, GSV needs a nonzero
		// announced count, and GGA needs both coordinates. VTG always passes.
		if(sentence instanceof GllSentence){
			return ((GllSentence)sentence).status.equals("A"); // A=valid
		}else if(sentence instanceof GsaSentence){
			return !Double.isNaN(((GsaSentence)sentence).satelliteId1);
		}else if(sentence instanceof GsvSentence){ 
			return ((GsvSentence)sentence).getTotalSatellites() != 0;
		}else if(sentence instanceof RmcSentence){ 
			return ((RmcSentence)sentence).status.equals("A"); // A=valid
		}else if(sentence instanceof GgaSentence){
			return !(Double.isNaN(((GgaSentence)sentence).longitude) || Double.isNaN(((GgaSentence)sentence).latitude));
		}
		
		return true;
	}

	/**
	 * Returns false at end of stream, or when a line is unsupported or of another type. That line
	 * has already been consumed, and the sentence keeps only the parts gathered so far.
	 */
	private boolean readRemainingLines(final InputStream input) {
		while (sentence.needsMoreData()) {
			final String line = readLine(input);
			if (line == null) return false;
			final String[] fields = splitFields(line);
			final NmeaSentence part = createSentence(fields, line, false);
			if (part == null || part.getClass() != sentence.getClass()) return false;
			sentence.appendSentence(fields, line);
		}
		return true;
	}

	public void setSentence(final NmeaSentence sentence) {
		this.sentence = sentence;
		// Running follows whether a sentence is present.
		setRunning(this.sentence != null);
	}

	public NmeaSentence getSentence() {
		return sentence;
	}

	/**
	 * Returns a <code>NmeaSentence</code> with the data provided in fields,
	 * or null for an unsupported sentence type.
	 */
	public static NmeaSentence createSentence(final String[] fields, final String raw, final boolean asDegree) {
		// The first field must match exactly, so only these six "$GP" identifiers are recognised.
		// A malformed line makes the constructor throw NumberFormatException or
		// ArrayIndexOutOfBoundsException, which reaches the caller.
		final String id = fields[0];
		return id.equals("$GPGGA") ? new GgaSentence(fields, raw, asDegree) :
		       id.equals("$GPGSA") ? new GsaSentence(fields, raw) :
		       id.equals("$GPGSV") ? new GsvSentence(fields, raw) :
		       id.equals("$GPGLL") ? new GllSentence(fields, raw, asDegree) :
		       id.equals("$GPRMC") ? new RmcSentence(fields, raw, asDegree) :
		       id.equals("$GPVTG") ? new VtgSentence(fields, raw) :
		       null;
	}

	/**
	 * Returns the characters before CR or LF. After a CR one more byte is read and dropped. End of
	 * stream returns null even if characters were buffered; an IOException is logged and the part
	 * read so far is returned.
	 */
	private String readLine(final InputStream input) {
		StringBuilder line = new StringBuilder();
		try {
			while (true) {
				int next = input.read();
				if (next == carriageReturn) {
					input.read();
					break;
				}
				else if (next == lineFeed) {
					break;
				}
				else if (next == endOfStream) {
					// the stream is closed: no further line will come
					return null;
				}
				else {
					line.append((char)next);
					if (line.length() > maxLineLength) {
						logger.debug("GPS line is longer than " + maxLineLength + " charachters: '" + line + "'");
						// Reading goes on after the reset, so only the characters after the last
						// reset are returned.
						line = new StringBuilder();
					}
				}
			}
		}
		catch (IOException x) {
			logger.error("Could not read NMEA data from stream", x);
		}
		return line != null ? line.toString() : null;
	}

	public static String[] splitFields(final String line) {
		// String.split drops trailing empty strings, and inner empty fields become "NaN" so
		// parseDouble yields NaN. "a,,b" gives ["a", "NaN", "b"], and "a,b,," gives ["a", "b"].
		final String[] fields = line.split(",");
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equals("")) {
				fields[i] = "NaN";
			}
		}
		return fields;
	}

}
