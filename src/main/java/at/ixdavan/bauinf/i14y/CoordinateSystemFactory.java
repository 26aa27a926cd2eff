/*
 * Hands out the coordinate system for reading IPS models; every call returns the shared instance
 * from CoordinateSystem.getDefault().
 */
package at.ixdavan.bauinf.i14y;

/**
 * Creates the coordinate system that IPS models are read with.
 */
public final class CoordinateSystemFactory {

	private CoordinateSystemFactory() {
	}

	public static CoordinateSystem create() {
		return CoordinateSystem.getDefault();
	}
}
