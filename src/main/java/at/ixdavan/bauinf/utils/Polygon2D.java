package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line;
import at.ixdavan.bauinf.i14y.LineSegments;
import at.ixdavan.bauinf.i14y.Polygon;
import at.ixdavan.bauinf.i14y.PolygonFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class is used  internally and encapsulates a Polygon
 * with coordinates in local 2D space.
 */
public class Polygon2D {
	private Polygon polygon;
	
	public Polygon2D() {
		this.polygon = PolygonFactory.create();
	}
	
	/**
	 * Creates a new polygon with the given vertices.
	 * @param vertices Vertices of the polygon in 2D.
	 */
	public Polygon2D(final List<? extends Vector2D> vertices) {
		this.polygon = PolygonFactory.create(vertices);
	}
	
	public boolean containsPoint(double x, double y) {
		return polygon.contains(x, y);
	}
	
	public boolean containsPoint(Vector2D vector2d) {
		return polygon.contains(vector2d.x, vector2d.y);
	}
	
	/**
	 * Gets the bounding rectangle of the polygon.
	 * @return Bounding rectangle
	 */
	public Rectangle getBounds() {
		return polygon.getBounds();
	}
	
	/**
	 * Transforms (uniform scaling / non-uniform scaling, rotating and translation)
	 * the polygon by the given transformation matrix.
	 */
	public void transform(Matrix3x3 mat) {
		this.polygon.transform(mat);	
	}

	/**
	 * @return Vertices of the polygon in 2D.
	 */
	public List<Vector2D> getVertices() {
		return polygon.getVertices();
	}
	
	public Polygon getPolygon() {
		return polygon;
	}

	/**
	 * Sets the vertices of the polygon in 2D.
	 */
	public void setVertices(final List<? extends Vector2D> vertices) {
		polygon.setVertices(vertices);
	}
	
	/**
	 * Looks for the longest edge of the polygon.
	 * @return Longest edge of the polygon. <code>null</code> if there are less
	 *         than two vertices in the polygon.
	 */
	public Line getFarthestEdge() {
		List<Vector2D> vertices = getVertices();
		if (vertices.size() < 2) {
			return null;
		} else {
			Line result = LineSegments.create();
			// Starting from the last vertex makes the closing edge (last, first) the first one
			// tested.
			Vector2D last = vertices.get(vertices.size() - 1);
			// Double.MIN_VALUE is the smallest positive double, so edges of zero length never
			// become the result.
			double d = Double.MIN_VALUE;
			for (int i = 0; i < vertices.size(); i++) {
				Vector2D current = vertices.get(i);
				double current_d = current.distanceTo(last);
				if (current_d > d) {
					result.set(current, last);
					d = current_d;
				}
				last = current;
			}
			return result;
		}
	}
	
	/**
	 * Checks whether this polygon is simple.
	 * @return <code>true</code> if this polygon is simple.
	 */
	public boolean isSimple() {
		// get an arraylist with edges
		List<Line> edges = getEdges();
		
		for (Line edge : edges) {
			for (Line other : edges) {
				// Edges are compared by identity, so each edge is skipped only against itself.
				// Touching at a shared endpoint does not count as a crossing.
				if (edge != other) {
					LineIntersection inter = new LineIntersection(edge, other);
					if (inter.isValid() && inter.intersects() && !inter.isAtSharedEndpoint()) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Computes the centroid of a polygon.
	 * 
	 * @return Centroid of this polygon.
	 */
	public Vector2D getCentroid() {
		final List<Vector2D> vertices = polygon.getVertices();
		Vector2D result = new Vector2D();
		for (Vector2D vertex : vertices) {
			result.add(vertex);
		}
		// Averages the vertices, which is not the area centroid. For vertices (0,0), (2,0), (2,2),
		// (0,2) it gives (1,1). An empty vertex list divides by zero.
		return result.scale(1.0/vertices.size());
	}

	public double distanceTo(final Vector3D point) {
		return distanceTo(point.x, point.y);
	}

	public double distanceTo(final Vector2D point) {
		return distanceTo(point.x, point.y);
	}
	
	public double distanceTo(final double x, final double y) {
		return nearestEdge(x, y).distanceTo(x, y);
	}

	/**
	 * Searches the edge of the polygon that has the shortest distance to point
	 * [x, y].
	 * 
	 * @param x
	 * @param y
	 * @return edge with the minimum distance to the given point
	 */
	public Line nearestEdge(double x, double y) {
		List<Vector2D> vertices = getVertices();
		
		Line edge = null;
		double distance = Double.MAX_VALUE;
		
		// Fails on an empty polygon; at least one vertex is required.
		Vector2D last = vertices.get(vertices.size() - 1);

		// iterate over all vertices (last and the 0th point are the endpoints of the last edge)
		for (ListIterator<Vector2D> i = vertices.listIterator(); i.hasNext();) {
			Vector2D next = i.next();
			
			double distToEdge = LineSegments.distance(next, last, x, y);
			
			// Strictly less, so on ties the edge found first is kept.
			if (distToEdge < distance) {
				distance = distToEdge;
				edge = LineSegments.create(next, last);
			}
			last = next;
		}
		
		return edge;
	}

	/**
	 * Searches the edge crossing the line from {x1, y1} to {x2, y2}. If two
	 * edges cross, the edge searched earlier in the vertices list is returned.
	 * 
	 * @param x1, y1 start of line
	 * @param x2, y2 end of line
	 * @return the edge that crosses the given edge or <code>null</code> if no
	 *         edge crosses.
	 */
	public Line findCrossingEdge(double x1, double y1, double x2, double y2) {
		return findCrossingEdge(LineSegments.create(x1, y1, x2, y2));
	}

	/**
	 * Searches the edge crossing the given line. If two edges cross, the edge
	 * searched earlier in the vertices list is returned.
	 * 
	 * @param edge
	 * @return the edge that crosses the given edge or <code>null</code> if no
	 *         edge crosses.
	 */
	public Line findCrossingEdge(final Line edge) {
		List<Vector2D> vertices = getVertices();
		
		// Also fails on an empty polygon.
		Vector2D last = vertices.get(vertices.size() - 1);

		// iterate over all vertices (last and the 0th point are the endpoints of the last edge)
		for (ListIterator<Vector2D> i = vertices.listIterator(); i.hasNext();) {
			Vector2D next = i.next();
			
			if (edge.intersects(next.x, next.y, last.x, last.y)) {
				return LineSegments.create(next, last);
			}
			last = next;
		}
		
		return null;
	}
	
	/**
	 * Checks whether this polygon and the other polygon intersect.
	 */
	public boolean isSameShape(final Polygon2D other) {
		// Despite the name, this returns true when the polygons overlap.
		return PolygonIntersection.intersects(this, other);
	}
	
	/**
	 * Checks whether both polygons have the same bounds and the same vertices
	 * in the same cyclic order, in either direction.
	 * 
	 * @return true if they're the same shape
	 */
	public boolean isRotationOf(final Polygon2D other) {
		boolean result = false;
		// Equal bounds are a cheap rejection test before the O(n²) rotation search.
		if (getBounds().equals(other.getBounds())) {
			List<Vector2D> v = getVertices();
			List<Vector2D> l = other.getVertices();
			if (v.size() == l.size()) {
				int n = v.size();
				for (int j = 0; j < n && !result; j++) {
					for (int k = 0; (k < n) && !result; k++) {
						if (v.get(j).equals(l.get(k))) {
							// Each matching start pair is tried in both directions, so mirrored
							// vertex orders also match.
							result = result || matchesRotation(v, j, l, k, 1, n);
							result = result || matchesRotation(v, j, l, k, -1, n);
						}
					}
				}
			}
		}
		return result;
	}

	private boolean matchesRotation(final List<Vector2D> v, final int j, final List<Vector2D> l, final int k, final int direction, final int n) {
		boolean result = true;
		for (int i = 0; i < n && result; i++) {
			final Vector2D a = v.get((j + i) % n);
			// Adding n keeps the index non-negative when direction is -1; for n=4, k=0, i=1 it
			// gives (−1+0+4)%4 = 3.
			final Vector2D b = l.get((direction * i + k + n) % n);
			if (!a.equals(b)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 *
	 * @return an arraylist containing the edges of a polygon.
	 */
	public ArrayList<Line> getEdges() {
		ArrayList<Line> loops = new ArrayList<>();
		List<Vector2D> e = getVertices();
		int n = e.size();
		for (int i = 0; i < n; i++) {
			// The modulo closes the ring: the last edge runs from vertex n-1 back to vertex 0.
			loops.add(LineSegments.create(e.get(i), e.get((i + 1) % n)));
		}
		return loops;
	}

	/**
	 * Rounds all vertices of the polygon to integer values, away from the
	 * center of the bounding rectangle.
	 */
	public void roundVertices() {
		final Rectangle bounds = polygon.getBounds();
		// Centre of the bounds, e.g. x=2, width=4 gives centerX=4.
		final double centerX = (bounds.x * 2.0 + bounds.width) / 2.0;
		final double centerY = (bounds.y * 2.0 + bounds.height) / 2.0;
		List<Vector2D> vertices = getVertices();
		for (Vector2D v : vertices) {
			// Coordinates at or beyond the centre round up, others round down, so the polygon only
			// grows.
			v.set(v.x >= centerX ? Math.ceil(v.x) : Math.floor(v.x), v.y >= centerY ? Math.ceil(v.y) : Math.floor(v.y));
		}
		// Written back so the polygon receives the changed vertices.
		setVertices(vertices);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Polygon2D=[");
		for (Vector2D vertex : getVertices()) {
			sb.append("(");
			sb.append(vertex.x);
			sb.append(", ");
			sb.append(vertex.y);
			sb.append(") ");
		}
		sb.append("]");
		return sb.toString();
	}

	public static Polygon2D of(double...points) {
		// Coordinates come in x, y pairs; with assertions off, an odd count reads past the array
		// end.
		assert points.length % 2 == 0;
		
		List<Vector2D> vertices = new ArrayList<>();
		
		for (int i = 0; i < points.length;) {
			double x = points[i++];
			double y = points[i++];
			
			vertices.add(new Vector2D(x, y));
		}
		
		return new Polygon2D(vertices);
	}

}
