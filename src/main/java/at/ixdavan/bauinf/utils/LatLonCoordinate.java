/*
 * Holds an immutable latitude/longitude pair in degrees, as UtmConverter returns it.
 */
package at.ixdavan.bauinf.utils;

public class LatLonCoordinate {
	public final double latitude;
	public final double longitude;
	public LatLonCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
