/*
 * Creates plain Polygon instances, either empty or from a vertex list that the Polygon constructor
 * copies.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

import java.util.List;

/**
 * Creates the polygons that {@link at.ixdavan.bauinf.utils.Polygon2D} wraps.
 */
public final class PolygonFactory {

	private PolygonFactory() {
	}

	public static Polygon create() {
		return new Polygon();
	}

	public static Polygon create(List<? extends Vector2D> vertices) {
		return new Polygon(vertices);
	}
}
