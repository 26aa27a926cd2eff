/*
 * Exercises the geometry utilities on small shapes whose answers can be checked by hand: point
 * containment, simplicity, distances and edge queries on Polygon2D, segment intersection through
 * LineIntersection, overlap of polygons through PolygonIntersection, and two convex-hull
 * algorithms that must agree with each other. Polygon2D.of takes flat x, y pairs, one vertex after
 * another, so the first square runs (0,0), (4,0), (4,2), (0,2).
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.i14y.Line;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GeometryTest {

    @Test
    public void polygonQueries() {
        Polygon2D square = Polygon2D.of(0, 0, 4, 0, 4, 2, 0, 2);
        assertTrue(square.containsPoint(1, 1));
        assertFalse(square.containsPoint(5, 1));
        assertTrue(square.isSimple());
        // With vertices in the order (0,0), (4,2), (4,0), (0,2), the edges leaving (0,0) and (4,0)
        // cross at (2,1), so the outline is not simple.
        assertFalse(Polygon2D.of(0, 0, 4, 2, 4, 0, 0, 2).isSimple());
        // (5,1) lies one unit to the right of the edge x = 4.
        assertEquals(1.0, square.distanceTo(new Vector2D(5, 1)), 1e-9);
        // The vertical segment from (2,1) up to (2,5) leaves the square through its top edge, so
        // both ends of the returned edge have y = 2.
        Line crossing = square.findCrossingEdge(2, 1, 2, 5);
        assertEquals(2.0, crossing.getY1(), 1e-9);
        assertEquals(2.0, crossing.getY2(), 1e-9);
        // Both ends lie inside the square, so no edge is crossed and the result is null.
        assertNull(square.findCrossingEdge(1, 1, 2, 1));
        // Only the two long edges, (0,0)-(4,0) and (4,2)-(0,2), have length 4.
        assertEquals(4.0, square.getFarthestEdge().length(), 1e-9);

        Rectangle bounds = square.getBounds();
        assertEquals(new Vector2D(2, 1), bounds.getCenter());
        // Scaling the 4 by 2 bounds by 2 must keep their centre at (2,1).
        assertEquals(new Vector2D(2, 1), bounds.scale(2).getCenter());
        // This is the same cycle of vertices, only started at (4,2) instead of (0,0).
        assertTrue(square.isRotationOf(Polygon2D.of(4, 2, 0, 2, 0, 0, 4, 0)));
    }

    @Test
    public void segmentAndPolygonIntersections() {
        LineIntersection cross = new LineIntersection(new Line(0, 0, 2, 2), new Line(0, 2, 2, 0));
        assertEquals(new Vector2D(1, 1), cross.getPoint());
        // (1,1) lies halfway along the first segment, from (0,0) to (2,2).
        assertEquals(0.5, cross.getFraction(), 1e-12);
        assertTrue(cross.intersects());
        LineIntersection overlap = new LineIntersection(new Line(0, 0, 4, 0), new Line(3, 0, 6, 0));
        assertTrue(overlap.isParallel() && overlap.isCollinear() && overlap.hasOverlap());
        // Both segments lie on y = 0 and share x from 3 to 4, an overlap of length 1.
        assertEquals(1.0, overlap.getOverlap().length(), 1e-12);

        Polygon2D a = Polygon2D.of(0, 0, 4, 0, 4, 4, 0, 4);
        // The two squares share the region from (2,2) to (4,4).
        assertTrue(PolygonIntersection.intersects(a, Polygon2D.of(2, 2, 6, 2, 6, 6, 2, 6)));
        // The second square lies wholly inside the first, with no edges crossing, and this must
        // still count as an intersection.
        assertTrue(PolygonIntersection.intersects(a, Polygon2D.of(1, 1, 2, 1, 2, 2, 1, 2)));
        assertFalse(PolygonIntersection.intersects(a, Polygon2D.of(5, 0, 6, 0, 6, 1, 5, 1)));
        // sharing only an edge is no overlap
        assertFalse(PolygonIntersection.intersects(a, Polygon2D.of(4, 0, 8, 0, 8, 4, 4, 4)));
    }

    @Test
    public void convexHulls() {
        // The hull of these seven points is (0,0), (4,0), (4,4), (2,5), (0,4). The points (2,1)
        // and (1,2) lie inside it.
        List<Vector2D> points = Arrays.asList(new Vector2D(0, 0), new Vector2D(4, 0), new Vector2D(2, 1),
                new Vector2D(4, 4), new Vector2D(1, 2), new Vector2D(0, 4), new Vector2D(2, 5));
        List<Vector2D> graham = new GrahamScan().computeHull(points);
        List<Vector2D> chain = new MonotoneChainHull().computeHull(points);
        assertEquals(5, graham.size());
        assertEquals(5, chain.size());
        // The two algorithms may start their lists at different vertices, so the test compares the
        // hulls as cycles rather than as lists.
        assertTrue(new Polygon2D(graham).isRotationOf(new Polygon2D(chain)));
        assertFalse(graham.contains(new Vector2D(2, 1)));
        // The two triangles neither touch nor overlap. (0.5, 0.2) lies inside the first one, and
        // the test expects the result to contain that point and also (3.5, 4.5).
        Polygon2D box = ConvexHulls.convexHull(Polygon2D.of(0, 0, 1, 0, 1, 1), Polygon2D.of(3, 3, 4, 3, 4, 5));
        assertTrue(box.containsPoint(3.5, 4.5) && box.containsPoint(0.5, 0.2));
    }
}
