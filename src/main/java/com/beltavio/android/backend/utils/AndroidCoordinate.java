/*
 * A planar point: a 3D vector created with its z component set to 0.
 */
package com.beltavio.android.backend.utils;

import at.ixdavan.bauinf.utils.Vector3D;

public class AndroidCoordinate extends Vector3D {

	public AndroidCoordinate(double x, double y) {
		super(x, y, 0.0);
	}

}
