/*
 * Holds its own copies of the vertices: setVertices and the constructors copy each Vector2D in,
 * and getVertices copies them out, so outside changes never reach the ring. Only applyTransform
 * alters the stored vertices in place.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Rectangle;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain Java polygon: a closed ring of vertices (the last vertex connects to the first).
 */
public class Polygon implements PolygonShape {

	private final List<Vector2D> vertices = new ArrayList<>();

	public Polygon() {
	}

	public Polygon(List<? extends Vector2D> vertices) {
		setVertices(vertices);
	}

	@Override
	public PolygonShape createEmpty() {
		return new Polygon();
	}

	@Override
	public PolygonShape create(List<? extends Vector2D> vertices) {
		return new Polygon(vertices);
	}

	/** @return copies of the vertices */
	@Override
	public List<Vector2D> getVertices() {
		List<Vector2D> result = new ArrayList<>(vertices.size());
		for (Vector2D v : vertices) {
			result.add(new Vector2D(v));
		}
		return result;
	}

	@Override
	public void setVertices(List<? extends Vector2D> newVertices) {
		vertices.clear();
		if (newVertices != null) {
			for (Vector2D v : newVertices) {
				vertices.add(new Vector2D(v));
			}
		}
	}

	/** @return the smallest axis-aligned rectangle holding all vertices (empty without vertices) */
	@Override
	public Rectangle getBounds() {
		// Without vertices the default Rectangle is returned, rather than one built from the
		// MAX_VALUE starting values below.
		if (vertices.isEmpty()) {
			return new Rectangle();
		}
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		// -Double.MAX_VALUE is the lowest finite double; Double.MIN_VALUE would be the smallest
		// positive one.
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Vector2D v : vertices) {
			minX = Math.min(minX, v.x);
			minY = Math.min(minY, v.y);
			maxX = Math.max(maxX, v.x);
			maxY = Math.max(maxY, v.y);
		}
		return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}

	/** Even-odd rule (ray casting) test of the point [x, y]. */
	@Override
	public boolean contains(double x, double y) {
		boolean inside = false;
		int n = vertices.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Vector2D a = vertices.get(i);
			Vector2D b = vertices.get(j);
			// The half-open straddle test counts each edge that crosses the horizontal line
			// through y and leaves out horizontal edges, so the division never sees b.y == a.y.
			// Each crossing right of x flips the flag. Example: for the square
			// (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the edge at x = 2 lies to the
			// right: one flip, so the point is inside.
			if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}

	@Override
	public void applyTransform(Matrix3x3 matrix) {
		for (Vector2D v : vertices) {
			// Works on the stored vertices, not on copies; the value transformPoint returns is not
			// used.
			matrix.transformPoint(v);
		}
	}

	public void transform(Matrix3x3 matrix) {
		applyTransform(matrix);
	}

	@Override
	public String toString() {
		return "Polygon" + vertices;
	}
}
