/*
 * Collects the lines of one GSV group into a single sentence. The first line comes through the
 * constructor and later ones through appendSentence, until as many lines are held as the first one
 * announced. The satellite count and the timestamp are always taken from the first line.
 */
package at.ixdavan.bauinf.sensor.nmea;

import java.util.ArrayList;

public class GsvSentence extends NmeaSentence {

	private ArrayList<GsvSatellite> satellites = new ArrayList<GsvSatellite>();

	public GsvSentence(final String[] params, final String raw) {
		super(raw);
		satellites.add(new GsvSatellite(this, params));
	}

	@Override
	public boolean needsMoreData() {
		// The list is never empty, because the constructor adds the first line. With a total of 3
		// this is true after one and two lines and false after three.
		return satellites.size() < satellites.get(0).totalMessages;
	}

	@Override
	public void appendSentence(final String[] params, final String raw) {
		// Raw lines are concatenated with no separator between them.
		this.raw += raw;
		satellites.add(new GsvSatellite(this, params));
	}

	public ArrayList<GsvSatellite> getSatellites() {
		return satellites;
	}

	public double getTotalSatellites() {
		return satellites.get(0).satellitesInView;
	}

	@Override
	public String toString() {
		String string = "";
		for (GsvSatellite satellite : satellites) {
			string = string + satellite.toString() + "/";
		}
		// Lines are joined with "/", and NaN is removed so that empty SNRs print as empty.
		return string.replace("NaN","");
	}

	@Override
	public double getTimestamp() {
		return satellites.get(0).timestamp;
	}

}
