package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Graham scan algorithm for computing the convex hull of a set of points.
 */
public class GrahamScan implements ConvexHullAlgorithm {
	
	/**
	 * Sorts vertices by rotation around the origin, so every vertex must already be translated so
	 * the lowest hull point sits at the origin.
	 */
	protected static final Comparator<Vector2D> polarOrder = new PolarAngleComparator();
	protected static final Comparator<Vector2D> xOrder = new SignedXComparator();
	
	
	/**
	 * Computes the convex hull of a list of points using the Graham Scan algorithm.
	 * 
	 * @param points the input points
	 * @return list the points forming the hull in rotational order around the hull 
	 */
	@Override
	public final List<Vector2D> computeHull(List<Vector2D> points) {
		
		ArrayList<Vector2D> stack;

		//-- empty and degenerate
		if (points.size() <= 3) {
			//-- return copy of original points
			stack = new ArrayList<Vector2D>();
			stack.addAll(points);
			return stack;
		}

		//-- pre-filter the input points
		List<Vector2D> pointsNoInt = ConvexHulls.filterInteriorPoints(points);

		
		// find a point on the hull
		// lowest point must be on hull, so choose R0 with min Y value
		int i = lowestPointIndex(pointsNoInt);
		// The lowest point, with ties going to the smallest X, cannot be interior, so it anchors
		// the scan.
		Vector2D RO = pointsNoInt.get(i);
		double ROy = RO.y;
		double ROx = RO.x;

		// make a new array of vertices with the coordinate system translated to R0
		ArrayList<Vector2D>vert = new ArrayList<Vector2D>(pointsNoInt.size());

		// insert points < i into vector
		for (int j = 0; j < i; j++) {
			Vector2D p = pointsNoInt.get(j);
			// Coordinates are taken relative to the lowest point, e.g. the anchor (2,1) turns
			// (5,4) into (3,3), so polar sorting works around the origin.
			vert.add(new Vector2D(p.x - ROx, p.y - ROy));
		}
		// insert points > i into vector
		for (int j = i + 1; j < pointsNoInt.size(); j++) {
			Vector2D p = pointsNoInt.get(j);
			vert.add(new Vector2D(p.x - ROx, p.y - ROy));
		}
		// Ties in angle are ordered by absolute X, so nearer collinear points come before farther
		// ones.
		Collections.sort(vert, polarOrder);

		stack = new ArrayList<Vector2D>();
		
		// init the stack
		Vector2D orig = new Vector2D(0.0, 0.0);
		// The anchor is pushed as (0,0) in translated coordinates and restored together with the
		// rest in the final loop.
		stack.add(orig);
		Vector2D p0 = orig;
		for (i = 0; i < vert.size(); i++) {
			Vector2D p = vert.get(i);
			// Consecutive duplicates are skipped, which relies on the sort placing equal points
			// next to each other.
			if (p.equals(p0)) continue;
			popNonConvex(stack, p);
			stack.add(p);
			p0 = p;
		}
		// check for orig on the hull
		if (stack.size() > 2) {
			// Closing check against the anchor drops trailing vertices that do not turn convexly
			// back to the start.
			popNonConvex(stack, stack.get(0));
		}

		//-- transform points back into original coordinates
		for (i = 0; i < stack.size(); i++) {
			Vector2D p = stack.get(i);
			// Stack entries are the translated copies, so mutating them in place does not touch
			// the caller's points.
			p.set(p.x + ROx, p.y + ROy);
		}
		return stack;
	}
	
	/**
	 * Sorts the given list in place by X.
	 */
	private static final List<Vector2D> pruneCollinear(List<Vector2D> points) {
		// sort using X order
		Collections.sort(points, xOrder);
		
		List<Vector2D> newp = new ArrayList<Vector2D>();
		Vector2D p1 = new Vector2D(Double.NaN, Double.NaN);
		List collinear = new ArrayList();
		
		for (Iterator i1 = points.iterator(); i1.hasNext(); ) {
			Vector2D p2 = (Vector2D) i1.next();
			
			//-- found new X value
			if (p2.x != p1.x) {
				boolean bInternal;
				//-- points with the same X data are collinear.  We must check
				//-- for collinear points with the same Y value, and don't include them.
				if (collinear.size() > 0) {
					//-- more than one point with the same X value - need to check 'em all
					if (collinear.size() > 1) {
						for (int i2 = 0; i2 < collinear.size(); i2++) {
							Vector2D c1 = (Vector2D) collinear.get(i2);
							bInternal = false;
							for (int i3 = i2; i3 < collinear.size(); i3++) {
								Vector2D c2 = (Vector2D) collinear.get(i3);
								if (c1.y == c2.y) {
									bInternal = true;
									break;
								}
							}
							if (bInternal == false)
								newp.add(p2);
						}
					}
					collinear.clear();
				}
				newp.add(p2);
			} else if (p2.y != p1.y) {
				collinear.add(p2);
				// Keeps p1 as the previous point, so the next X comparison is still against the
				// first point of this X run.
				p2 = p1;
			} else {
				p2 = p1;
			}
			p1 = p2;
		}
		
		return newp;
	}

	
	/**
	 * Pops a list of vertices until they are in strictly convex
	 * position.
	 *
	 * @param stack vector of sorted vertices
	 * @param p new point to insert
	 */
	private static final void popNonConvex(ArrayList<Vector2D> stack, Vector2D p) {
		// make sure vector is > 2 elements
		while (stack.size() >= 2) {
			Vector2D p1 = stack.get(stack.size() - 2);
			Vector2D p2 = stack.get(stack.size() - 1);
			if (! isNonConvexTurn(p1, p2, p)) return;
			// pop p2 from stack (keeping p1)
			stack.remove(stack.size() - 1);
		}
	}
	
	private static final boolean isNonConvexTurn(Vector2D p0, Vector2D p1, Vector2D p2) {
		// A positive sign means p2 lies counter-clockwise of p1 as seen from p0; anything else, or
		// a collinear point that is not farther, is popped.
		int dir = compareAround(p1.minus(p0), p2.minus(p0));
		boolean isLeft = dir > 0;
		double ang0 = p0.angleTo(p1);
		double ang1 =  p0.angleTo(p2);
		return ! isLeft || (dir == 0) && (ang0 <= ang1);
	}

	/**
	 * Locate the index of the lowest point (smallest Y, then smallest X).
	 */
	private static final int lowestPointIndex(List<Vector2D> points) {
		Vector2D lowPt = points.get(0);
		int ind = 0;
		for (int j = 1; j < points.size(); j++) {
			Vector2D p = points.get(j);
			// Ties in Y resolve to the smaller X, so the anchor is unique for a given input.
			if (p.y <= lowPt.y) {
				if (p.y != lowPt.y || p.x < lowPt.x) {
					lowPt = p;
					ind = j;
				}
			}
		}
		return ind;
	}
	
	/**
	 * Compares two vectors to determine their relative
	 * rotation around the origin. For collinear, non-axial vectors
	 * the Y values are shifted and magnified before the cross product
	 * is taken again.
	 * 
	 * @param a the first vector
	 * @param b the second vector
	 * @return the sign of the cross product of a and b
	 */
	static final int compareAround(Vector2D a, Vector2D b) {
		int axis1 = (int) Math.signum(a.cross(b));
		// Axial means one vector is zero or both lie on the same coordinate axis; for these a zero
		// cross product is taken as is.
		boolean bAxial = (a.x == 0 && (a.y == 0 || b.x == 0)) || (a.y == 0 && (a.x == 0 || b.y == 0));
		if (axis1 == 0 && ! bAxial) {
			boolean diffXvals = a.x != b.x;
			boolean diffYvals = a.y != b.y;
			if (diffXvals || diffYvals) {
				Vector2D va = new Vector2D(a);
				Vector2D vb = new Vector2D(b);
				if (axis1 == 0 && diffYvals) {
					// Shifts Y by the next integer above or below a.y before scaling by 1e10, so
					// near-zero cross products of collinear vectors get a nonzero sign.
					double axisCorrection = (int) a.y == a.y ? (int) a.y + 1 : (int) a.y;
					//-- magnify to create stable cross product magnitude
					va.set(a.x, (a.y - axisCorrection) * 1e10);
					vb.set(b.x, (b.y - axisCorrection) * 1e10); 
				}
				axis1 = (int)Math.signum(va.cross(vb));
			}
		}
		return axis1;
	}
	private static final int axisSign(Vector2D a_p0, Vector2D a_p1) {
		if (a_p0.x == 0) {
			return -(int) Math.signum(a_p0.y) * (int) Math.signum(a_p1.x);
		} else if (a_p0.y == 0) {
			return (int) Math.signum(a_p0.x) * (int) Math.signum(a_p1.y);
		} else if (a_p1.x == 0) {
			return (int) Math.signum(a_p1.y) * (int) Math.signum(a_p0.x);
		} else if (a_p1.y == 0) {
			return -(int) Math.signum(a_p1.x) * (int) Math.signum(a_p0.y);
		}
		return 0;
	}
}
