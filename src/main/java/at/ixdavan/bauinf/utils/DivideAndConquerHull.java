/*
 * Builds a convex hull by splitting points at the line through a leftmost and a rightmost extreme
 * point. Points over that line form one set, and the rest are mirrored in Y so that the same
 * routine handles both halves. recursiveHull sorts a set by X and repeatedly reduces it to
 * candidates chosen against the median pair slope until at most two remain. It then partitions the
 * set around those candidates and recurses on each side. splitHull mirrors the lower result back,
 * skips the two extremes it already holds, and sorts the merged list with AngleComparator.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Divide-and-conquer convex hull computation.
 */
public class DivideAndConquerHull {

	private static final Comparator<Vector2D> xOrder = new ByXComparator();

	  /**
		* Compute convex hull for a set of points.
		*
		* @param a_p Initial list of vertices
		*
		* @return the hull vertices sorted by angle
		*/
	private static List<Vector2D> splitHull(List<Vector2D> a_p)
		{
		int n = a_p.size();

		/* ---- Find outside points, set initial extremes ------- */
		Vector2D ps = null;
		Vector2D pe = null;
		double minX = Double.MAX_VALUE;
		double maxX = Double.MIN_VALUE;
		// On equal X the point with larger Y wins: (5,1) then (5,3) sets pe to (5,1), then to
		// (5,3), because 3 > 1.
		for (int i=0; i<n; i++)
			{
			Vector2D cxy = a_p.get(i);
			double x = cxy.x;
			if (x >= maxX)
				{
				if (x > maxX || pe == null || cxy.y > pe.y)
					{
					maxX = x;
					pe = cxy;
					}
				} else
				if (x <= minX && (x < minX || ps == null || cxy.y>ps.y))
					{
					minX = x;
					ps = cxy;
					}
			}
		
		double slope = new SlopedPointPair(ps, pe).slope;

		List<Vector2D> above = new ArrayList<Vector2D>();
		List<Vector2D> below = new ArrayList<Vector2D>();
		
		//-- get points above and below, the lower ones mirrored in Y
		for (Vector2D cxy : a_p) {
			// This is the Y of the ps–pe line at this point's X, so a point lying exactly on the
			// line goes to the mirrored lower set.
			double yAtX = ps.y + (cxy.x - minX) * slope;
			if (cxy.y > yAtX)
				above.add(cxy);
			else
				below.add(new Vector2D(cxy.x, -cxy.y));
		}

		//-- add in bounding points (again)
		above.add(ps);
		above.add(pe);
		below.add(new Vector2D(ps.x, -ps.y));
		below.add(new Vector2D(pe.x, -pe.y));
		
		//-- compute & add above hull to result
		List<Vector2D> result = recursiveHull(above);

		//-- compute below hull
		List<Vector2D> result2 = recursiveHull(below);
		// Merge the two chains
		for (Vector2D pb : result2) {
			// Undoes the Y mirroring in place; every point here was built by this method for the
			// lower set.
			pb.set(pb.x, -pb.y);
			if (!pb.equals(ps) && !pb.equals(pe))
				result.add(pb);
		}
		// Sort by angle
		Collections.sort(result, new AngleComparator());

		return result;

		}

	private static List<Vector2D> recursiveHull(List<Vector2D> a_p) {
		Collections.sort(a_p, xOrder);
		int n = a_p.size();
		// The X of the middle element after the sort is the dividing value for every reduction
		// round.
		Vector2D pmx = a_p.get(n/2);
		List<Vector2D> queue = a_p;
		while (queue.size() > 2) {
			queue = reduceCandidates(queue, pmx.x);
		}
		List<Vector2D> above = new ArrayList<Vector2D>(n/2);
		List<Vector2D> below = new ArrayList<Vector2D>(n/2);
		// partitionPoints reads queue entries 0 and 1, so queue must hold two points here.
		partitionPoints(a_p, queue, above, below);
		List<Vector2D> top = above.size() > 2 ? recursiveHull(above) : above;
		List<Vector2D> bot = below.size() > 2 ? recursiveHull(below) : below;
		List<Vector2D> hull = new ArrayList<Vector2D>();
		hull.addAll(top);
		hull.addAll(bot);
		return hull;
	}

	private static void partitionPoints(List<Vector2D> a_list, List<Vector2D> queue, List<Vector2D> above, List<Vector2D> below) {
		Collections.sort(queue, xOrder);
		below.add(queue.get(0));
		above.add(queue.get(1));
		double minXa = queue.get(1).x;
		double minXb = queue.get(0).x;
		for (Vector2D cxy : a_list) {
			// Only points strictly right of the larger candidate X or strictly left of the smaller
			// one are kept; with candidates at x=2 and x=5, a point at x=3 is dropped.
			if (cxy.x > minXa)
				above.add(cxy);
			else if (cxy.x < minXb)
				below.add(cxy);
		}
	}

	private static List<Vector2D> reduceCandidates(List<Vector2D> list, double amx) {
		ArrayList<SlopedPointPair> sppa = new ArrayList<SlopedPointPair>(list.size()/2);
		ArrayList<Double> slopes = new ArrayList<Double>(list.size()/2);
		// Pairs are (0,1), (2,3) and so on. With 5 points the last one has no pair: a 0.0 slope is
		// added in its place and the point is carried into the reduced list.
		for (int i=0; i<list.size()-1; i+=2) {
			SlopedPointPair spp = new SlopedPointPair(list.get(i), list.get(i+1));
			sppa.add(spp);
			slopes.add(spp.slope);
		}
		if (list.size() % 2 == 1)
			slopes.add(0.0);
		//-- median of the slopes
		Collections.sort(slopes);
		// This takes the upper median: slopes [-1, 0, 2, 3] give index 2, so 2.
		double amedian = slopes.get(slopes.size()/2);
		//-- end point furthest along the direction of the median slope
		Vector2D vert = extremeAlongSlope(list, amedian);
		List<Vector2D> reduced;
		if (vert.x >= amx) {
			reduced = selectBelow(sppa, amedian);
		} else {
			reduced = selectAbove(sppa, amedian);
		}
		if (list.size() % 2 == 1)
			reduced.add(list.get(list.size()-1));
		return reduced;
	}

	private static ArrayList<Vector2D> selectAbove(ArrayList<SlopedPointPair> centroid, double amedian) {
		ArrayList<Vector2D> result = new ArrayList<Vector2D>(centroid.size());
		for (SlopedPointPair spp : centroid) {
			//-- sloped up
			if (spp.slope > amedian) {
				//-- found point furthest to right
				if (spp.start.x <= spp.end.x)
					result.add(spp.end);
				else
					result.add(spp.start);
			} else {
				result.add(spp.start);
				result.add(spp.end);
			}
		}
		return result;
	}

	private static ArrayList<Vector2D> selectBelow(ArrayList<SlopedPointPair> centroid, double amedian) {
		ArrayList<Vector2D> result = new ArrayList<Vector2D>(centroid.size());
		for (SlopedPointPair spp : centroid) {
			if (spp.slope < amedian) {
				//-- found point furthest to left
				if (spp.start.x <= spp.end.x)
					result.add(spp.start);
				else
					result.add(spp.end);
			} else {
				result.add(spp.start);
				result.add(spp.end);
			}
		}
		return result;
	}

	private static Vector2D extremeAlongSlope(List<Vector2D> a_list, double amedian) {
		Vector2D result = a_list.get(a_list.size()-1);
		for (Vector2D cxy : a_list) {
			Vector2D pcd = result;
			// This is the Y of the median-slope line through cxy, taken at the current best X.
			// With slope 1, best (0,0) and cxy (2,3), it is 3 + (0-2)*1 = 1 > 0, so cxy becomes
			// the best. On a tie the larger X wins.
			double yvert = cxy.y + (pcd.x - cxy.x) * amedian;
			if (yvert > pcd.y || (yvert == pcd.y && cxy.x > pcd.x))
				result = cxy;
		}
		return result;
	}

}
