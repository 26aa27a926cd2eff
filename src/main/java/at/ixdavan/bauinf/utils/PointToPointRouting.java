package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphEdge;
import at.ixdavan.bauinf.db.GraphEdge.Direction;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.i14y.PlanarGeometry;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/*
 * This is the glue code between RouteSearcher and WaypointRouter.
 */
public class PointToPointRouting
{
    //the minimum tolerated z size of an edge
    private final static double TOLERANCE = 1.0e-11;

    private static final Logger LOGGER = Logger.getLogger(PointToPointRouting.class);
    private Vector3D originProjection;
    private GraphEdge originEdge;
    private Vector3D destinationProjection;
    private GraphEdge destinationEdge;
    private Vector3D origin;
    private Vector3D destination;
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * The graph.
     */
    private final Graph graph;
    /**
     * The routing algorithm.
     */
    private final RouteSearcher searcher;

    private final CoordinateTransform positionModel;

    public PointToPointRouting(Graph graph, DistanceFunction distanceFunction, CoordinateTransform positionModel)
    {
        this.graph = graph;
        this.searcher = new RouteSearcher(graph, null, null, distanceFunction);
        this.positionModel = positionModel;
    }

    public Vector3D getOrigin()
    {
        return origin;
    }

    public Vector3D getDestination()
    {
        return destination;
    }

    /**
     * Caches the nearest edge and its projection per endpoint and reuses them while the same
     * Vector3D instances are passed again. The method is synchronized, so at most one route per
     * instance is computed at a time.
     */
    public synchronized PathMeasure computeRoute(Vector3D origin, Vector3D destination)
    {
        // This must run before initOriginEdge/initDestinationEdge, because it clears the cached
        // edge and projection whenever an endpoint changes.
        updateEndpoints(origin, destination);

        final Path directRoute = new Path();
        directRoute.setLocation(graph.getLocation());

        initOriginEdge(origin);
        initDestinationEdge(destination);
        boolean pathContainsOnewayEdges = false;
        // If both endpoints project onto the same edge, the route is a straight connection and no
        // graph search is run.
        if (!originEdge.equals(destinationEdge))
        {
            //origin and destination point to a different edge
            final ResultHolder searchResult = runSearch();

            // If the search was aborted, the path keeps only its location and has no points, and
            // the oneway flag stays false.
            if (!searchResult.flag)
            {
                //the search was not aborted, translate the graph points into path points and
                //compute projections on the selected edges
                directRoute.addPoint(toPathPoint(origin));
                // Graph nodes are numbered from 0 in path order. The origin and destination
                // PathPoints are built by toPathPoint and get no index here.
                int idx = 0;
                GraphPoint prev = null;
                for (GraphPoint next : searchResult.items)
                {
                    directRoute.addPoint(new PathPoint(next, idx++));
                    // The check stops once a oneway edge has been found, and it needs a previous
                    // node, so a single-node result never sets the flag.
                    if (!pathContainsOnewayEdges && prev != null)
                    {
                        // Assumes the graph returns an edge for every pair of consecutive nodes
                        // the searcher produced. A null would throw here.
                        pathContainsOnewayEdges = graph.getEdgeBetween(prev, next).getDirection() != Direction.BOTH;
                    }
                    prev = next;
                }
                directRoute.addPoint(toPathPoint(destination));
            }
        }
        else
        {
            //origin and destination point to the same edge, directly connect both
            directRoute.addPoint(toPathPoint(origin));
            directRoute.addPoint(toPathPoint(destination));
        }
        // PathMeasure gets the raw origin and destination, not their projections onto the nearest
        // edges.
        return new PathMeasure(origin, destination, directRoute, pathContainsOnewayEdges);
    }

    /**
     * Compares by reference, not by equals. A new Vector3D with the same coordinates still drops
     * the cache and repeats the full nearestEdge scan.
     */
    private synchronized void updateEndpoints(Vector3D origin, Vector3D destination)
    {
        if (this.origin != origin)
        {
            this.origin = origin;
            originProjection = null;
            originEdge = null;
        }

        if (this.destination != destination)
        {
            this.destination = destination;
            destinationProjection = null;
            destinationEdge = null;
        }
    }

    /**
     * Blocks until no search is running. It keeps asking the searcher to abort and waits on busy,
     * and runSearch notifies when it clears the flag. An interrupt is only logged and the loop
     * goes on waiting.
     */
    public void abortRouting()
    {
        boolean foundIdle = false;
        while (!foundIdle)
        {
            synchronized (busy)
            {
                if (busy.get())
                {
                    searcher.abort();
                    try
                    {
                        // wait releases the monitor on busy, so runSearch can enter its final
                        // synchronized block and clear the flag.
                        busy.wait();
                    }
                    catch (InterruptedException e)
                    {
                        LOGGER.error("interrupted while aborting routing task", e);
                    }
                }
                else
                {
                    foundIdle = true;
                }
            }
        }
    }

    /**
     * The busy flag is set on entry and cleared before returning, so abortRouting can wait for
     * this search. The search itself runs outside the lock so abort can be signalled meanwhile.
     */
    private ResultHolder runSearch()
    {
        synchronized (busy)
        {
            if (busy.compareAndSet(false, true))
            {
                // Wakes any thread in abortRouting that is already waiting on busy.
                busy.notifyAll();
            }
            else
            {
                //there is another routing computation running in another thread, don't start the computation
                throw new IllegalStateException("parallel routing computation not possible");
            }
        }

        // Each edge's end nodes are ordered by 3D distance to the projected point. When the
        // distances are equal, the start point is the nearer node.
        final GraphPoint originA = nearerNode(originEdge, originProjection);
        final GraphPoint originB = fartherNode(originEdge, originProjection);
        final GraphPoint destinationA = nearerNode(destinationEdge, destinationProjection);
        final GraphPoint destinationB = fartherNode(destinationEdge, destinationProjection);
        // If the two edges share a node, the route through that single node is taken without
        // searching.
        final GraphPoint common = commonNode(originA, originB, destinationA, destinationB);

        List<GraphPoint> shortestPath = null;
        if (common == null)
        {
            //there is not a single common node that describes the shortest path, compute candidate paths
            try
            {
                shortestPath = findCandidatePaths(originA, originB, destinationA, destinationB);
            }
            catch (Exception e)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("originA" + originA.getId() + " ");
                msg.append("originB" + originB.getId() + " ");
                msg.append("destinationA" + destinationA.getId() + " ");
                msg.append("destinationB" + destinationB.getId() + " ");
                LOGGER.error(msg, e);
            }
        }
        else
        {
            shortestPath = new ArrayList<GraphPoint>();
            shortestPath.add(common);
        }

        //before terminating clear the busy flag and notify waiting threads
        synchronized (busy)
        {
            // A null result is replaced with an empty list, so callers never receive null. The
            // aborted state is read before busy is cleared.
            if (shortestPath == null)
            {
                shortestPath = new ArrayList<GraphPoint>();
            }
            final ResultHolder result = new ResultHolder(shortestPath, searcher.isAborted());
            boolean old = busy.compareAndSet(true, false);
            busy.notifyAll();
            // The flag must still be set here, because it was only ever set on entry to this
            // method.
            assert old;
            return result;
        }
    }

    /**
     * Origin nodes are tried in order A, then B. The first match with either destination node
     * wins, and null means the edges share no node.
     */
    private static GraphPoint commonNode(GraphPoint originA, GraphPoint originB, GraphPoint destinationA, GraphPoint destinationB)
    {
        GraphPoint result = null;
        if (originA.equals(destinationA) || originA.equals(destinationB))
        {
            result = originA;
        }
        else if (originB.equals(destinationA) || originB.equals(destinationB))
        {
            result = originB;
        }
        return result;
    }

    /**
     * Searches between each pair of origin and destination end nodes, at most 4 searches. It stops
     * early at the first path whose ends were both trimmed. Empty search results are skipped, and
     * null is returned if every search came back empty.
     */
    private List<GraphPoint> findCandidatePaths(GraphPoint originA, GraphPoint originB, GraphPoint destinationA, GraphPoint destinationB)
    {
        List<GraphPoint> result = null;
        final GraphPoint originNode[] = new GraphPoint[] {originA, originB};
        final GraphPoint destinationNode[] = new GraphPoint[] {destinationA, destinationB};
        final List<List<GraphPoint>> candidatePaths = new ArrayList<List<GraphPoint>>(4);
        for (int i = 0; result == null && i < originNode.length; ++i)
        {
            for (int j = 0; result == null && j < destinationNode.length; ++j)
            {
                final List<GraphPoint> path = searcher.search(originNode[i], destinationNode[j]);
                if (!path.isEmpty())
                {
                    candidatePaths.add(path);
                    if (trimEnds(path, originNode[(i + 1) % 2], destinationNode[(j + 1) % 2]) == ForthBackRouting.BOTH)
                    {
                        result = path;
                    }
                }
            }
        }

        // The shortest path is measured from the origin projection to the destination projection,
        // so the edge segments that are only partly used still count.
        if (result == null && candidatePaths.size() > 0)
        {
            //no candidate path was trimmed at both ends, pick the shortest one
            result = shortestPath(candidatePaths);
        }
        return result;
    }

    /**
     * Compare all candidate paths and return the shortest one.
     *
     * @param candidatePaths The candidate paths.
     */
    private List<GraphPoint> shortestPath(Collection<List<GraphPoint>> candidatePaths)
    {
        //compute the actual length of each path and pick the shortest one
        List<GraphPoint> result = null;
        // Ties keep the earlier candidate, because the comparison is strict.
        double minimumLength = Double.MAX_VALUE;
        for (List<GraphPoint> next : candidatePaths)
        {
            final double size = pathLength(next);
            if (size < minimumLength)
            {
                minimumLength = size;
                result = next;
            }
        }
        return result;
    }

    /**
     * Get the length of the provided path (computed as the sum of all local connections).
     *
     * @param path The path being analyzed.
     */
    private double pathLength(List<GraphPoint> path)
    {
        double result = 0;
        // The length starts at the origin projection and ends at the destination projection. For
        // example, with projection (0,0), node (3,4) and destination projection (3,8), the
        // unweighted distances are 5 and 4, giving 9.
        Vector3D previous = originProjection;
        for (GraphPoint current : path)
        {
            final Vector3D currentPoint = current.asVector3D();
            result += WaypointRouter.weightedDistance(previous, currentPoint);
            previous = currentPoint;
        }
        return result + WaypointRouter.weightedDistance(previous, destinationProjection);
    }

    /**
     * Initialize the internal field <code>originEdge</code> based on the origin parameter if neccessary.
     *
     * @param origin The origin of the route to be computed.
     */
    private void initOriginEdge(Vector3D origin)
    {
        // The edge and its projection are always set together, which the asserts check, so a
        // cached edge always has its projection.
        if (originEdge == null)
        {
            assert originProjection == null;
            originEdge = nearestEdge(graph, origin);
            originProjection = projectOntoEdge(originEdge, origin);
        }
        else
        {
            assert originProjection != null;
        }
    }

    private void initDestinationEdge(Vector3D destination)
    {
        if (destinationEdge == null)
        {
            assert destinationProjection == null;
            destinationEdge = nearestEdge(graph, destination);
            destinationProjection = projectOntoEdge(destinationEdge, destination);
        }
        else
        {
            assert destinationProjection != null;
        }
    }

    /**
     * Drops the first node when the second node is the given origin node, and the last node when
     * the next-to-last node is the destination node, so the route does not run along an edge and
     * then double back over it. Nodes are compared by coordinates, not identity. The path needs at
     * least 2 nodes, and the list is changed in place.
     */
    private ForthBackRouting trimEnds(List<GraphPoint> path, GraphPoint origin, GraphPoint destination)
    {
        ForthBackRouting result = ForthBackRouting.NONE;
        if (sameLocation(path.get(1), origin))
        {
            //remove the first location
            path.remove(0);
            result = ForthBackRouting.ORIGIN;
        }

        final int lastPathIdx = path.size() - 1;
        if (sameLocation(path.get(lastPathIdx - 1), destination))
        {
            //remove the last location point
            path.remove(lastPathIdx);
            // When both ends were trimmed, the result is BOTH. When only the destination end was
            // trimmed, it is DESTINATION.
            result = result == ForthBackRouting.ORIGIN ? ForthBackRouting.BOTH : ForthBackRouting.DESTINATION;
        }
        return result;
    }

    /**
     * Projects in the plane, then interpolates z linearly along the edge. For example, with ends
     * at z=0 and z=4 and the point projected halfway along the edge, z is 2. An edge that is
     * nearly level takes the start z.
     */
    private static Vector3D projectOntoEdge(GraphEdge closestEdge, Vector3D origin)
    {
        final Vector3D edgeEndPoint1 = closestEdge.getStartPoint().asVector3D();
        final Vector3D edgeEndPoint2 = closestEdge.getEndPoint().asVector3D();
        final Vector2D planarProjection = GeometryUtils.projectPoint(edgeEndPoint1.toVector2D(), edgeEndPoint2.toVector2D(), origin.toVector2D());

        double z = edgeEndPoint1.z;
        final double dz = edgeEndPoint2.z - edgeEndPoint1.z;
        if (Math.abs(dz) > TOLERANCE)
        {
            //there is a non-zero vertical component of the edge that is relevant for the projection
            final double alpha = edgeEndPoint1.planarDistanceTo(planarProjection) / edgeEndPoint1.planarDistanceTo(edgeEndPoint2);
            z = edgeEndPoint1.z + dz * alpha;
        }

        return new Vector3D(planarProjection.x, planarProjection.y, z);
    }

    /**
     * Scans every edge, so each call is linear in the edge count. Returns null for a graph without
     * edges.
     */
    private static GraphEdge nearestEdge(Graph graph, Vector3D origin)
    {
        //Naive iteration over all edges.
        GraphEdge result = null;
        double minimumDistance = Double.MAX_VALUE;
        for (GraphEdge next : graph.getEdges())
        {
            final Vector3D edgeEndPoint1 = next.getStartPoint().asVector3D();
            final Vector3D edgeEndPoint2 = next.getEndPoint().asVector3D();
            double candidateDistance = PlanarGeometry.distanceToSegment(
                    edgeEndPoint1.x, edgeEndPoint1.y,
                    edgeEndPoint2.x, edgeEndPoint2.y,
                    origin.x, origin.y);
            if (edgeEndPoint1.z != edgeEndPoint2.z || origin.z != edgeEndPoint1.z)
            {
                //penalize the height difference between the point and the edge
                double z = edgeEndPoint1.z;
                if (edgeEndPoint1.z != edgeEndPoint2.z)
                {
                    z = projectOntoEdge(next, origin).z;
                }
                // Each unit of height difference costs as much as 1000 planar units, so an edge on
                // another level is chosen only if nothing at the point's height is close.
                candidateDistance = Math.abs(z - origin.z) * 1000.0 + candidateDistance;
            }
            if (candidateDistance < minimumDistance)
            {
                minimumDistance = candidateDistance;
                result = next;
            }
        }
        return result;
    }

    private static GraphPoint nearerNode(GraphEdge closestEdge, Vector3D origin)
    {
        // On a tie, the start point counts as nearer, and fartherNode then returns the end point,
        // so the two nodes always differ.
        return distanceToNode(closestEdge.getStartPoint(), origin) <= distanceToNode(closestEdge.getEndPoint(), origin) ? closestEdge.getStartPoint()
                : closestEdge.getEndPoint();
    }

    private static GraphPoint fartherNode(GraphEdge closestEdge, Vector3D origin)
    {
        return distanceToNode(closestEdge.getStartPoint(), origin) > distanceToNode(closestEdge.getEndPoint(), origin) ? closestEdge.getStartPoint()
                : closestEdge.getEndPoint();
    }

    private static double distanceToNode(GraphPoint point, Vector3D origin)
    {
        final Vector3D planarPoint = point.asVector3D();
        return planarPoint.distanceTo(origin);
    }

    /**
     * Check whether the two given point are the sate.
     *
     * @param a The first point.
     * @param b The second point.
     * @return Whether the two given points refer to the same location (given in a 3D vector).
     */
    private static boolean sameLocation(GraphPoint a, GraphPoint b)
    {
        // Uses exact coordinate equality, so nodes that differ even slightly count as different
        // locations.
        return a.asVector3D().equals(b.asVector3D());
    }

    public PathPoint toPathPoint(Vector3D input)
    {
        // Keeps both the raw position and its transformed position from the position model.
        return new PathPoint(input, positionModel.transformPoint(input));
    }

    /**
     * Describes which ends of a candidate path were trimmed because the path doubles back over
     * a node of the edge nearest to the origin or destination.
     */
    enum ForthBackRouting
    {
        NONE,
        ORIGIN,
        DESTINATION,
        BOTH
    }
}
