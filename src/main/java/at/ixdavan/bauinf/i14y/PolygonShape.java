/*
 * Abstracts the polygon type, so code can hold any implementation and make more of the same kind
 * through createEmpty and create. Polygon is the implementation shown, and it copies vertices in
 * both directions.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Rectangle;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.List;

/**
 * A closed 2D polygon given by its vertices. Each implementation also serves as a factory for
 * further shapes of its own kind.
 */
public interface PolygonShape {

	PolygonShape createEmpty();

	PolygonShape create(List<? extends Vector2D> vertices);

	List<Vector2D> getVertices();

	void setVertices(List<? extends Vector2D> vertices);

	Rectangle getBounds();

	boolean contains(double x, double y);

	/** Transforms all vertices by the matrix. */
	void applyTransform(Matrix3x3 matrix);
}
