/*
 * Supplies a point as separate x, y and z values.
 */
package at.ixdavan.bauinf.sensor;

public interface CoordinateSource {

	double getX();

	double getY();

	double getZ();

}
