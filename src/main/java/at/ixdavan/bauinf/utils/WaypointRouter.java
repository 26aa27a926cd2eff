package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.util.MathUtils;
import org.apache.log4j.Logger;

/**
 * Route calculation through a list of waypoints. This includes a selection of the shortest path through the points and the computation of short paths
 * between all points.
 *
 * <p/>
 * This implementation expects that all input coordinates are relative to one location. For larger numbers of waypoints only a limited number of
 * shuffled orders is evaluated, therefore the results may be approximations only.
 *
 */
public class WaypointRouter {

    /**
     * The weight for the vertical distance.
     */
    public static final double VERTICAL_WEIGHT = 1000;

    /**
     * The maximum number of waypoints for which an exact shortest route is computed. Beyond this count, approximations are created using shuffling permutations
     * only.
     */
    public static final int MAX_EXACT_WAYPOINTS = 5;

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger
            .getLogger(WaypointRouter.class);

    /**
     * The path start point.
     */
    private Vector3D startPoint;

    /**
     * The list of waypoints.
     */
    private List<Vector3D> waypoints;

    /**
     * The distance function to use.
     */
    private final DistanceFunction distanceFunction = new WeightedDistanceFunction();

    /**
     * List of cached routes (if A_B is computed store the route with A as key)
     */
    private Map<Vector3D, PathMeasure> pathCache = new HashMap<Vector3D, PathMeasure>();

    /**
     * The underlying location graph.
     */
    private final Graph graph;

    /**
     * Point to point router for computing routes between two waypoints.
     *
     */
    private final PointToPointRouting pointRouter;

    /**
     * Creates a new router.
     *
     * @param graph
     *          The graph to search paths in
     */
    public WaypointRouter(Graph graph, at.ixdavan.bauinf.model.ips.CoordinateTransform trafo) {

        this.graph = graph;
        this.pointRouter = new PointToPointRouting(graph, distanceFunction, trafo);
    }

    /**
     * Creates a new router.
     *
     * @param location
     *          The location to search paths in (must contain exactly one graph)
     */
    public WaypointRouter(Location location, at.ixdavan.bauinf.model.ips.CoordinateTransform trafo) {

        // A database failure during the search gives an empty list, which is then reported as "not
        // exactly one graph".
        List<Graph> graphs = findGraphsForLocation(location);
        if (graphs.size() != 1) {
            throw new IllegalArgumentException(
                    "not exactly one graph exists for location: " + location);
        }
        this.graph = graphs.get(0);
        this.pointRouter = new PointToPointRouting(graph, distanceFunction, trafo);
    }

    /**
     * Gets the path's start point.
     *
     * @return
     *          The start position
     */
    public Vector3D getStartPoint() {
        return startPoint;
    }

    /**
     * Gets a list of the path's waypoints.
     *
     * @return
     *          The list of waypoints
     */
    public List<Vector3D> getWaypoints() {
        return waypoints;
    }

    /**
     * Searches the shortest route to one of the waypoints.
     *
     * @param startPoint
     *          The invariant path start point
     * @param alternatives
     *          The list of alternative waypoints to reach
     * @return
     *          The best path from the list of alternatives
     */
    public synchronized Path findNearestPath(Vector3D startPoint, List<Vector3D> alternatives) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(describeSearch("start alternative search: ", startPoint, alternatives));
        }
        // initialize
        Path result = null;
        // Only non-empty paths can win; an unreachable destination should not be chosen even if
        // its cost is lower.
        double minCost = Double.MAX_VALUE;
        for (Vector3D destination : alternatives) {
            // compute shortest path
            PathMeasure currentPath = pointRouter.computeRoute(startPoint, destination);
            double currentCost = currentPath.getLength();
            if (currentCost < minCost && currentPath.getPath().getPoints().size() > 0) { // new best route found
                // replace best path
                result = currentPath.getPath();
                minCost = currentCost;
            }
        }

        // assure result is valid
        if (result == null) {
            // With no reachable alternative, an empty path at the graph's location is returned
            // instead of null.
            result = new Path();
            result.setLocation(graph.getLocation());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("result: " + result.toText());
        }

        return result;
    }

    private static final String describeSearch(String prefix, Vector3D start, List<Vector3D> destinations) {
        StringBuilder result = new StringBuilder(200);
        result.append(prefix).append(start).append(" list of points: ").append(destinations.toString());

        return result.toString();
    }

    /**
     * Searches the shortest route through all specified waypoints.
     *
     * @param startPoint
     *          The start point where the generated path starts
     * @param waypoints
     *          The list of waypoints that the route must enclose
     * @return
     *          The generated path
     */
    public synchronized Path routeThroughWaypoints(Vector3D startPoint, List<Vector3D> waypoints) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(describeSearch("start route through waypoint search:", startPoint, waypoints));
        }

        long startTime = System.currentTimeMillis();

        // initialize loop
        double minCost = Double.MAX_VALUE;
        // Stays null if every permutation is aborted or the route never drops below MAX_VALUE. An
        // empty waypoint list yields one empty route with cost 0.
        WaypointRoute bestRoute = null;
        int totalPermutations = 0;
        for (List<Vector3D> waypointPermutation : permutationsOf(waypoints)) {
            totalPermutations++;
            LOGGER.debug("start with permutation " + totalPermutations);
            WaypointRoute currentRoute = routeForPermutation(startPoint, waypointPermutation, minCost);
            // replace best route if necessary
            double currentCost;
            if (currentRoute != null && (currentCost = currentRoute.getTotalCost()) < minCost) {
                minCost = currentCost;
                bestRoute = currentRoute;
            }
            if (totalPermutations % 10 == 0 && LOGGER.isDebugEnabled()) {
                LOGGER.debug("computing permutation #" + totalPermutations);
            }
            LOGGER.debug("computed permutation #" + totalPermutations);
        }

        // Throws NullPointerException when no route was found; see bestRoute above.
        Path result = bestRoute.toPath();

        long searchTime = System.currentTimeMillis() - startTime;
        LOGGER.info("computed " + totalPermutations
                + " permutations, shortest path cost: "
                + bestRoute.getTotalCost() + " time used: "
                + searchTime);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("result: " + result.toText());
        }
        // Cached segments depend on the current point set, so they must not carry over into the
        // next search.
        pathCache.clear();

        return result;
    }

    /**
     * Constructs an iterable for all permutations that may have to be computed for the specified points.
     *
     * @param points
     *          The points to permute
     * @return 
     *          An iterable for all permutations that should exactly be calculated
     */
    private static Iterable<List<Vector3D>> permutationsOf(List<Vector3D> points) {
        Iterable<List<Vector3D>> result;
        // Exact search runs up to 5! = 120 orders. Larger inputs get 120 random orders instead, so
        // the result may be an approximation.
        if (points.size() <= MAX_EXACT_WAYPOINTS) {
            result = new PermutationIterator<Vector3D>(points);
        } else {
            // no more than MAX_EXACT_WAYPOINTS! permutations will be computed in a shuffling pattern
            int permutations = (int) MathUtils.factorial(MAX_EXACT_WAYPOINTS);
            result = new ShufflingIterator<Vector3D>(points, permutations);
        }
        return result;
    }

    /**
     * Computes the route through the specified waypoints in the specified order. The route search is aborted if the route length exceeds the
     * specified threshold.
     *
     * @param startPoint
     *          The route start point
     * @param waypoints
     *          The waypoints in the order to visit
     * @param minCost
     *          The route length to undercut
     * @return
     *          The route, or null if it exceeds the threshold
     */
    private WaypointRoute routeForPermutation(Vector3D startPoint, List<Vector3D> waypoints, double minCost) {

        Vector3D start = startPoint;

        WaypointRoute result = new WaypointRoute(this, graph.getLocation(), start);
        // start computing sub routes from start
        for (Vector3D destination : waypoints) {
            // check if the route has already been looked up previously
            PathMeasure pathSegment = findCachedRoute(start, destination);
            if (pathSegment == null) {
                LOGGER.debug("start p2p");
                pathSegment = pointRouter.computeRoute(start, destination);
                // store computed route to speed up further lookups
                cacheRoute(start, destination, pathSegment);
            } else {
                LOGGER.debug("found cached");
            }

            result.addSegment(pathSegment);
            // stop if a permutation was calculated that is too long from the beginning.
            if (result.getTotalCost() > minCost) {
                LOGGER.debug("aborted early");
                result = null;
                break;
            }
            start = destination;
        }
        return result;
    }

    /**
     * Store the specified path in a lookup cache.
     *
     * @param start
     *          The path start point
     * @param destination
     *          The path end point
     * @param pathSegment
     *          The computed path for looking up later
     */
    private void cacheRoute(Vector3D start, Vector3D destination, PathMeasure pathSegment) {
        // store computed route to speed up further lookups
        if (findCachedRoute(start, destination) == null) {
            // The cache is keyed by start point only, one segment per start point; a second
            // destination from the same start is not stored.
            pathCache.put(start, pathSegment);
        }
    }

    /**
     * Looks up previously calculated routes in the cache. The cache gets cleared after each call of <code>routeThroughWaypoints</code>.
     *
     * @param start
     *          The query path start point
     * @param destination
     *          The query path end point
     * @return
     *          The matching path if it was previously computed and cached
     */
    private PathMeasure findCachedRoute(Vector3D start, Vector3D destination) {
        // check if a path from 'start' was calculated
        PathMeasure result = pathCache.get(start);
        if (result == null) { // no path starting with point 'start' was calculated
            // check if path keyed by 'destination' was calculated
            result = pathCache.get(destination);
            // check if the path is closed
            if (result != null && result.isClosed()) {
                result = null;
            }
        }
        // path must end at target point
        if (result != null && !result.getEnd().equals(destination)) {
            result = null;
        }
        return result;
    }

    /**
     * Aborts the routing of the point to point router.
     */
    public void clear() {

        // Only stops point-to-point routing. The search loops keep running and the path cache is
        // not cleared.
        pointRouter.abortRouting();
    }

    /**
     * Finds all graphs of the specified location.
     *
     * @param location
     *          The database location object
     * @return
     *          A list of all graphs that are assigned to that location
     */
    public static List<Graph> findGraphsForLocation(Location location) {
        List<Graph> result = new ArrayList<Graph>();
        try {
            // filter graphs in associated location
            for (Graph g : CadmsDB.getInstance().getGraphs()) {
                if (!g.isDeleted()) {
                    Location l = g.getLocation();
                    if (l != null
                            && l.getId().equals(location.getId())) {
                        result.add(g);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("could not read graphs from database", ex);
        }
        return result;
    }

    /**
     * Computes the weighted distance between the specified points.
     *
     * @param source
     *          The first point
     * @param destination
     *          The second point
     * @return
     *          Weighted euclidean distance weighting the z-component by <code>VERTICAL_WEIGHT</code>
     */
    public static double weightedDistance(Vector3D source, Vector3D destination) {
        // Height is weighted 1000 times more than planar distance. For example, points 3 apart in
        // the plane and 1 apart vertically give 3 + 1000 = 1003.
        return source.planarDistanceTo(destination)
            + VERTICAL_WEIGHT * Math.abs(source.z - destination.z);
    }
}
