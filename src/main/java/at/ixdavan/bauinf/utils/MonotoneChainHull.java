package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Monotone Chain algorithm for computing the convex hull of a set of points.
 */
public class MonotoneChainHull implements ConvexHullAlgorithm {
	
	protected static final Comparator<Vector2D> lexOrder = new LexicographicComparator();

	/**
	 * Computes the convex hull of a list of points using the Monotone Chain algorithm.
	 * 
	 * @param a_list the input points
	 * @return list the points forming the hull in rotational order around the hull 
	 */
	@Override
	public final List<Vector2D> computeHull(List<Vector2D> a_list) {
		ArrayList<Vector2D> stack;

		//-- empty and degenerate
		if (a_list.size() <= 2) {
			//-- return copy of original points
			stack = new ArrayList<Vector2D>();
			stack.addAll(a_list);
			return stack;
		}

		//-- pre-filter the input points
		List<Vector2D> a_p = ConvexHulls.filterInteriorPoints(a_list);

		//-- sort points by (x,y)
		Collections.sort(a_p, lexOrder);

		stack = new ArrayList<Vector2D>();
		ArrayList<Vector2D> stack1 = new ArrayList<Vector2D>();
		
		//-- compute first chain from least x to greatest x
		Vector2D p = a_p.get(0);
		Vector2D p0 = p;
		stack.add(p);
		for (int i=0; i<a_p.size(); i++) {
			p = a_p.get(i);
			//-- filter duplicates out
			if (p.x == p0.x && p.y == p0.y) continue;
			popNonConvexMono(stack, p);
			stack.add(p);
			p0 = p;
		}

		//-- compute second chain from greatest x to least x
		p = a_p.get(a_p.size()-1);
		p0 = p;
		stack1.add(p);
		// Walks back from greatest to least to build the second chain from the opposite end.
		for (int i=a_p.size()-1; i>=0; i--) {
			p = a_p.get(i);
			//-- filter duplicates out
			if (p.x == p0.x && p.y == p0.y) continue;
			popNonConvexMono(stack1, p);
			stack1.add(p);
			p0 = p;
		}

		//-- remove endpoints from both ends
		stack.remove(stack.size()-1);
		stack1.remove(stack1.size()-1);
		stack.addAll(stack1);
		return stack;
	}

	/**
	 * Pops a list of vertices until they are in strictly convex
	 * position.
	 *
	 * @param stack vector of sorted vertices
	 * @param p new point to insert
	 */
	private static final void popNonConvexMono(ArrayList<Vector2D> stack, Vector2D p) {
		// make sure vector is > 2 elements
		while (stack.size() >= 2) {
			Vector2D p1 = stack.get(stack.size() - 2);
			Vector2D p2 = stack.get(stack.size() - 1);
			if (! isNonLeftTurn(p1, p2, p)) return;
			// pop p2 from stack (keeping p1)
			stack.remove(stack.size() - 1);
		}
	}

	private static final boolean isNonLeftTurn(Vector2D p0, Vector2D p1, Vector2D p2) {
		// Sign of the cross product; zero for collinear points, which are then popped because dir
		// <= 0.
		int dir = (int)Math.signum((p1.x-p0.x)*(p2.y-p0.y)-(p1.y-p0.y)*(p2.x-p0.x));
		double ang0 = p0.angleTo(p1);
		double ang1 =  p0.angleTo(p2);
		return (dir <= 0) || (dir == 0) && ang0 <= ang1;
	}

}
