/*
 * Routes over four corridors that form a closed square, one of them one-way, and checks which
 * corridors a route takes. Routes start and end at the query points themselves, with graph corners
 * in between. Paths are compared as text lists of rounded points, so any change in point order or
 * rounding shows up in the expected strings.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphEdge;
import at.ixdavan.bauinf.db.GraphEdge.Direction;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RoutingTest {

    /**
     * Only the id and the local x and y matter in these tests: z is 0 and the other constructor
     * arguments are null.
     */
    private static GraphPoint point(int id, double x, double y) {
        return new GraphPoint(id, null, null, null, x, y, 0.0);
    }

    private static List<String> corners(Path path) {
        List<String> result = new ArrayList<String>();
        for (PathPoint p : path.getPoints()) {
            // Each local point is rounded and written as "x,y", so a path reads like [2,-1, 10,0,
            // ...].
            result.add((int) Math.round(p.getLocal().x) + "," + (int) Math.round(p.getLocal().y));
        }
        return result;
    }

    @Test
    public void routesAlongTheGraphAndThroughWaypoints() {
        // a "U" of corridors A(0,0) - B(10,0) - C(10,10) - D(0,10); D -> A may only be walked one way
        GraphPoint a = point(1, 0, 0), b = point(2, 10, 0), c = point(3, 10, 10), d = point(4, 0, 10);
        Graph graph = new Graph();
        graph.addEdge(new GraphEdge(a, b));
        graph.addEdge(new GraphEdge(b, c));
        graph.addEdge(new GraphEdge(c, d));
        GraphEdge oneWay = new GraphEdge(d, a);
        // From now on only the direction from D to A may be walked.
        oneWay.setDirection(Direction.START_TO_END);
        graph.addEdge(oneWay);
        CoordinateTransform trafo = CoordinateTransform.fromZone(new UtmCoordinate(48.2, 16.37, 0));

        WaypointRouter router = new WaypointRouter(graph, trafo);
        // from (2,-1) near A-B to (6,11) near C-D: A -> D would be shorter but D -> A is one-way
        Path path = router.findNearestPath(new Vector3D(2, -1, 0),
                Arrays.asList(new Vector3D(6, 11, 0), new Vector3D(30, 30, 0)));
        // Through B and C the walk is about 8.1 + 10 + 4.1 = 22.2. Through A and D it would be
        // about 2.2 + 10 + 6.1 = 18.3, but that needs A to D. Of the two targets, the path must
        // end at (6, 11).
        assertEquals("[2,-1, 10,0, 10,10, 6,11]", corners(path).toString());

        // the other way round takes the one-way edge
        PointToPointRouting direct = new PointToPointRouting(graph, new WeightedDistanceFunction(), trafo);
        PathMeasure back = direct.computeRoute(new Vector3D(6, 11, 0), new Vector3D(2, -1, 0));
        // In this direction the shorter walk of about 18.3 is allowed, since it runs from D to A.
        assertEquals("[6,11, 0,10, 0,0, 2,-1]", corners(back.getPath()).toString());

        // The router chooses the order of the waypoints. The expected path visits (0, 5) before
        // (10, 8).
        Path tour = router.routeThroughWaypoints(new Vector3D(5, 0, 0),
                Arrays.asList(new Vector3D(10, 8, 0), new Vector3D(0, 5, 0)));
        // (0,5) first costs 5 + 5 + 17 = 27, (10,8) first 13 + 17 = 30
        assertEquals("[5,0, 0,0, 0,5, 0,10, 10,10, 10,8]", corners(tour).toString());
    }
}
