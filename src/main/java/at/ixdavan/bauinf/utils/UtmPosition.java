/*
 * Holds UtmConverter's UTM result: easting and northing in meters, zone number and band letter.
 */
package at.ixdavan.bauinf.utils;

public class UtmPosition {
	public final double northing;
	public final double easting;
	public final int zoneNumber;
	public final String zoneLetter;
	public UtmPosition(double northing, double easting, int zoneNumber, char zoneLetter) {
		this.northing = northing;
		this.easting = easting;
		this.zoneNumber = zoneNumber;
		// Kept as a String, the form UtmCoordinate.setUtm expects.
		this.zoneLetter = Character.toString(zoneLetter);
	}
}
