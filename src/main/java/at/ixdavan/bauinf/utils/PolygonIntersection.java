package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line;
import at.ixdavan.bauinf.i14y.LineSegments;

import java.util.ArrayList;
import java.util.List;

public class PolygonIntersection {
	private static final double TOLERANCE = 0.01;
	/**
	 * Tolerances of 1e-12 decide whether edges count as parallel or intersecting.
	 */
	private static final SegmentIntersector EPSILON_SEGMENT = new SegmentIntersector(1e-12, 1e-12);
	private final Polygon2D first;
	private final Polygon2D second;
	private final List<Line> firstEdges;
	private final List<Line> secondEdges;
	private final boolean intersecting;

	public PolygonIntersection(Polygon2D first, Polygon2D second) {
		this.first = first;
		this.firstEdges = first.getEdges();
		this.second = second;
		this.secondEdges = second.getEdges();
		this.intersecting = computeIntersecting();
	}

	public boolean isIntersecting() {
		return intersecting;
	}

	public static boolean intersects(Polygon2D first, Polygon2D second) {
		return new PolygonIntersection(first, second).isIntersecting();
	}

	/*
	 * Tests every pair of edges of both polygons. An intersection away from the
	 * end points means the polygons overlap. Intersections at end points and
	 * pairs without such an intersection are resolved by shrinking edges and
	 * testing whether their end points lie inside the polygons.
	 */
	private boolean computeIntersecting() {
		// the bounding rectangles have to intersect first
		if (first.getBounds().intersects(second.getBounds())) {
            // loop over all edges
            for (int i = 0; i < firstEdges.size(); i++) {
                Line iedge = firstEdges.get(i);
                for (int j = 0; j < secondEdges.size(); j++) {
                    Line jedge = secondEdges.get(j);
                    LineIntersection inters = EPSILON_SEGMENT.intersect(iedge, jedge);
                    if (!inters.isParallel() && inters.intersects()) {
                        // Reports whether the hit lies at an end point of the first edge.
                        boolean iCrossesJ = inters.isAtFirstEndpoint();
                        boolean jCrossesI = inters.isAtSecondEndpoint();
                        if (iCrossesJ || jCrossesI) {
                            if (jCrossesI) {
                                if (checkEdgeCross(inters, jedge, i)) {
                                    return true;
                                }
                            } else {
                                assert !jCrossesI && iCrossesJ;
                                Line inext = nextEdge(inters, firstEdges, i);
                                // When the adjacent edge of i is parallel to j, the touch is not
                                // treated as an overlap.
                                if (!EPSILON_SEGMENT.intersect(inext, jedge).isParallel()) {
                                    if (checkOverlapAtEdge(inters, iedge, jedge)) {
                                        return true;
                                    }
                                }
                            }
                        } else {
                        	// the edges cross away from their end points
                        	return true;
                        }
                    } else {
                    	// no intersection or parallel edges
                        if (checkEndpoints(inters, jedge)) {
                        	return true;
                        }
                    }
                }
            }
        }
		return false;
	}

	/**
	 * Shrinks edge j around its midpoint; if none of its end points lies inside the
	 * first polygon, edge i is shrunk from the intersection point and its end point
	 * is tested against the second polygon.
	 */
	private boolean checkOverlapAtEdge(LineIntersection inters, Line iedge, Line jedge) {
		boolean result = true;
		// Edge j is reduced until it crosses two edges of the first polygon before its end points
		// are tested.
		Line jedgeNew = growEdge(jedge, firstEdges, 2, true);
		if (!first.containsPoint(jedgeNew.getStart()) && !first.containsPoint(jedgeNew.getEnd())) {
			Line iedgeNewSO = shrinkEdge(orientEdge(inters, iedge), secondEdges, 1, true);
			if (!second.containsPoint(iedgeNewSO.getEnd())) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Handles an intersection at an end point of edge j by shrinking edge j from the
	 * intersection point and testing whether its end point lies inside the first polygon.
	 */
	private boolean checkEdgeCross(LineIntersection inters, Line jedge, int i) {
		boolean result = true;
		if (!inters.isAtFirstEndpoint()) {
			Line jedgeNew = shrinkEdge(orientEdge(inters, jedge), firstEdges, 1, true);
			if (first.containsPoint(jedgeNew.getEnd())) {
				return result;
			}
		} else {
			if (checkSideCross(inters, jedge, i)) {
				return result;
			}
		}
		
		return false;
	}

	/**
	 * Builds a short segment of length TOLERANCE across the midpoint of the edge
	 * (or of the overlapping part), shrinks it and checks whether one of its end
	 * points lies inside both polygons.
	 * 
	 * @param iedge edge from second polygon
	 */
	private boolean checkEndpoints(final LineIntersection inters, final Line iedge) {
		boolean result = false;
		int i = 0;
		Line edge = iedge;
		if (inters.isCollinear() && inters.hasOverlap()) {
			// use the overlapping part of both edges
			edge = inters.getOverlap();
			// A collinear overlap permits two crossings with the first polygon's edges.
			i = 2;
		}
		Vector2D dir = edge.getEnd().subtract(edge.getStart());
		Vector2D mid = edge.getStart().add(dir.scale(0.5));
		// rotate direction by -90 degrees
		Vector2D off = new Vector2D(dir.y, -dir.x);

		// short segment across the midpoint of the edge
		off.scale(TOLERANCE / dir.length());
		Vector2D add = mid.plus(off);
		Vector2D subtract = mid.minus(off);
		Line square = LineSegments.create(add, subtract);
		if (i == 0) {
			// first polygon edges through the midpoint stay crossed however short the segment gets
			i = countCrossingsAtMiddle(square, mid, firstEdges);
		}

		square = growEdge(square, secondEdges, 1, true);
		square = growEdge(square, firstEdges, i, false);

		boolean firstEndPointInBoth = first.containsPoint(square.getStart()) && second.containsPoint(square.getStart());
		if (firstEndPointInBoth) {
			return true;
		}
		boolean secondEndPointInBoth = first.containsPoint(square.getEnd()) && second.containsPoint(square.getEnd());
		if (secondEndPointInBoth) {
			return true;
		}
		return result;
	}

	/**
	 * Compares the neighbouring edge of edge i with edge j; if they are not
	 * parallel, edge j is shrunk from the intersection point and its end point is
	 * tested against the first polygon.
	 */
	private boolean checkSideCross(LineIntersection inters, Line jedge, int i) {
		boolean result = true;
		// compare next i edge of intersection with jedge
		Line inext = nextEdge(inters, firstEdges, i);
		if (!EPSILON_SEGMENT.intersect(inext, jedge).isParallel()) {
			Line jedgeNew = shrinkEdge(orientEdge(inters, jedge), firstEdges, 2, true);

			if (first.containsPoint(jedgeNew.getEnd())) {
				return result;
			}
		}
		return false;
	}

	private static Line nextEdge(LineIntersection inters, List<Line> firstEdges, int i) {
		int size = firstEdges.size();
		Line iedge = firstEdges.get(i);
		Line inext;
		// The neighbour is the edge sharing the end point where the intersection lies, wrapping
		// around the ring.
		if (inters.getPoint().equals(iedge.getStart())) {
			inext = firstEdges.get((i - 1 + size) % size);
		} else {
			assert inters.getPoint().equals(iedge.getEnd());
			inext = firstEdges.get((i + 1) % size);
		}
		return inext;
	}

	private static Line orientEdge(LineIntersection inters, Line iedge) {
		Line orientedEdge;
		// Ensures the returned edge starts at the intersection point, as shrinkEdge expects.
		if (inters.getPoint().equals(iedge.getEnd())) {
			// reorder edge
			orientedEdge = LineSegments.create(iedge.getEnd(), iedge.getStart());
		} else {
			assert inters.getPoint().equals(iedge.getStart());
			orientedEdge = iedge;
		}
		return orientedEdge;
	}

	/**
	 * Halves the edge towards its start point until it crosses at most
	 * ijedgesIntersCountNeeded of the given edges.
	 */
	private static Line shrinkEdge(Line edge, List<Line> edges, int ijedgesIntersCountNeeded, boolean check) {
		Vector2D a = edge.getStart();
		Vector2D dir = edge.getEnd().subtract(edge.getStart());
		// dir.scale mutates dir, so each pass halves the segment length again. The loop does not
		// terminate if the count never drops.
		Line min = LineSegments.create(a, a.plus(dir.scale(0.5)));
		int limit = collectCrossings(min, edges).size();
		while (limit > ijedgesIntersCountNeeded) {
			min = LineSegments.create(a, a.plus(dir.scale(0.5)));
			limit = collectCrossings(min, edges).size();
		}
		if (check) {
			assert limit == ijedgesIntersCountNeeded;
		}
		return min;
	}

	/**
	 * Halves the edge around its midpoint until it crosses at most
	 * ijedgesIntersCountNeeded of the given edges.
	 * 
	 * @param edge edge to shrink
	 * @param edges edges to test against
	 * @param ijedgesIntersCountNeeded maximum number of crossings
	 * @param check check the values
	 * @return the shrunk edge
	 */
	private static Line growEdge(Line edge, List<Line> edges, int ijedgesIntersCountNeeded, boolean check) {
		Vector2D dir = edge.getEnd().subtract(edge.getStart());
		Vector2D middle = edge.getStart().add(dir.scale(0.5));
		while (true) {
			// The segment spans twice dir around the middle, and dir halves on every pass; the
			// first pass is the original edge.
			Line square = LineSegments.create(middle.plus(dir), middle.minus(dir));
			List<LineIntersection> collectedCrossings = collectCrossings(square, edges);
			dir.scale(0.5);
			int numIntersections = collectedCrossings.size();

			if (numIntersections <= ijedgesIntersCountNeeded) {
				if (check) {
					assert numIntersections == ijedgesIntersCountNeeded;
				}
				return square;
			}
		}
	}

	private static int countCrossingsAtMiddle(Line edge, Vector2D middle, List<Line> edges) {
		Line startHalf = LineSegments.create(edge.getStart(), middle);
		Line endHalf = LineSegments.create(middle, edge.getEnd());
		int count = 0;
		for (Line l : edges) {
			LineIntersection a = EPSILON_SEGMENT.intersect(startHalf, l);
			LineIntersection b = EPSILON_SEGMENT.intersect(endHalf, l);
			if (!a.isParallel() && a.intersects() && !b.isParallel() && b.intersects()) {
				count++;
			}
		}
		return count;
	}

	private static List<LineIntersection> collectCrossings(Line edge, List<Line> edges) {
		List<LineIntersection> localCrossing = new ArrayList<>();
		for (Line l : edges) {
			LineIntersection isect = EPSILON_SEGMENT.intersect(edge, l);
			// Parallel segments never count as crossings, even when they overlap.
			if (!isect.isParallel() && isect.intersects()) {
				localCrossing.add(isect);
			}
		}
		return localCrossing;
	}
}
