/*
 * Finds the cheapest route between two points of a graph with a best-first search ordered by cost
 * so far plus an optional estimate. Each search builds a fresh successor map from the graph's
 * edges, honouring direction and exclusions, then settles points from a priority queue and records
 * predecessors, from which the path is read backwards. Identity maps are used throughout, so two
 * point objects at the same place are different nodes. The volatile abort flag can be set from
 * another thread and is checked once per queue entry.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphEdge;
import at.ixdavan.bauinf.db.GraphEdge.Direction;
import at.ixdavan.bauinf.db.GraphPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Shortest path search (A*, Dijkstra without a heuristic) over the edges of a graph. Edges are
 * passed only in their allowed {@link Direction}; the cost of an edge is the distance function of
 * its end points.
 */
public class RouteSearcher
{
    private final Graph graph;
    private final DistanceFunction heuristic;
    private final Collection<GraphEdge> excludedEdges;
    private final DistanceFunction distanceFunction;
    private volatile boolean aborted;

    /**
     * @param graph the graph to search in
     * @param heuristic lower bound of the remaining cost to the destination; <code>null</code> for none
     * @param excludedEdges edges not to be used; <code>null</code> for none
     * @param distanceFunction cost of an edge
     */
    public RouteSearcher(Graph graph, DistanceFunction heuristic, Collection<GraphEdge> excludedEdges,
            DistanceFunction distanceFunction)
    {
        this.graph = graph;
        this.heuristic = heuristic;
        // A null argument becomes an empty set, so later code never checks for null.
        this.excludedEdges = excludedEdges == null ? Collections.<GraphEdge>emptySet() : excludedEdges;
        this.distanceFunction = distanceFunction;
    }

    /** Stops the running search, which then returns an empty path. */
    public void abort()
    {
        aborted = true;
    }

    /** @return true if the last search was aborted */
    public boolean isAborted()
    {
        return aborted;
    }

    /**
     * @return the points of the cheapest path from origin to destination, both included; an empty
     *         list if there is none or the search was aborted
     */
    public List<GraphPoint> search(GraphPoint origin, GraphPoint destination)
    {
        // Reset at the start, so an abort requested before the call has no effect.
        aborted = false;
        // Rebuilt on every call, so edge changes between searches are seen; this costs one pass
        // over all edges.
        final Map<GraphPoint, List<GraphPoint>> successors = buildSuccessors();
        final Map<GraphPoint, Double> cost = new IdentityHashMap<GraphPoint, Double>();
        final Map<GraphPoint, GraphPoint> predecessor = new IdentityHashMap<GraphPoint, GraphPoint>();
        final Set<GraphPoint> done = Collections.newSetFromMap(new IdentityHashMap<GraphPoint, Boolean>());
        // Each entry is {point, priority}; a point may be queued several times with different
        // priorities, and the done set skips the stale ones.
        final PriorityQueue<Object[]> open = new PriorityQueue<Object[]>(16, (a, b) -> Double.compare((Double) a[1], (Double) b[1]));

        cost.put(origin, 0.0);
        // The origin's priority is its estimate alone, since its cost is 0.
        open.add(new Object[] {origin, estimate(origin, destination)});
        while (!open.isEmpty())
        {
            if (aborted)
            {
                return new ArrayList<GraphPoint>();
            }
            final GraphPoint current = (GraphPoint) open.poll()[0];
            // add returns false for a point already settled, which marks an outdated duplicate
            // entry.
            if (!done.add(current))
            {
                continue;
            }
            // The destination is tested when taken from the queue, not when added, so the path is
            // the cheapest one found as long as the estimate never exceeds the remaining cost
            // along any edge. When origin equals destination, the result is the origin alone.
            if (current == destination)
            {
                return pathTo(destination, predecessor);
            }
            final List<GraphPoint> next = successors.get(current);
            if (next == null)
            {
                continue;
            }
            // Example: current cost 5, edge distance 2 and stored neighbour cost 8 give 7 < 8, so
            // the neighbour is updated and queued again.
            final double currentCost = cost.get(current);
            for (GraphPoint neighbor : next)
            {
                final double newCost = currentCost + distanceFunction.distance(current, neighbor);
                final Double oldCost = cost.get(neighbor);
                // Settled points are never reopened.
                if (!done.contains(neighbor) && (oldCost == null || newCost < oldCost))
                {
                    cost.put(neighbor, newCost);
                    predecessor.put(neighbor, current);
                    open.add(new Object[] {neighbor, newCost + estimate(neighbor, destination)});
                }
            }
        }
        // The queue ran empty without reaching the destination, so it is unreachable from the
        // origin.
        return new ArrayList<GraphPoint>();
    }

    private double estimate(GraphPoint from, GraphPoint destination)
    {
        return heuristic == null ? 0.0 : heuristic.distance(from, destination);
    }

    private Map<GraphPoint, List<GraphPoint>> buildSuccessors()
    {
        final Map<GraphPoint, List<GraphPoint>> result = new IdentityHashMap<GraphPoint, List<GraphPoint>>();
        // Copied into a HashSet so that each contains check is a hash lookup, even when the caller
        // passed a list.
        final Set<GraphEdge> excluded = new HashSet<GraphEdge>(excludedEdges);
        for (GraphEdge edge : graph.getEdges())
        {
            final GraphPoint start = edge.getStartPoint();
            final GraphPoint end = edge.getEndPoint();
            // Edges lacking an end point or marked as excluded add no successors.
            if (start == null || end == null || excluded.contains(edge))
            {
                continue;
            }
            // A missing direction falls back to Direction.getDefault().
            final Direction direction = edge.getDirection() == null ? Direction.getDefault() : edge.getDirection();
            if (direction == Direction.BOTH || direction == Direction.START_TO_END)
            {
                addSuccessor(result, start, end);
            }
            if (direction == Direction.BOTH || direction == Direction.END_TO_START)
            {
                addSuccessor(result, end, start);
            }
        }
        return result;
    }

    private static void addSuccessor(Map<GraphPoint, List<GraphPoint>> map, GraphPoint from, GraphPoint to)
    {
        List<GraphPoint> list = map.get(from);
        if (list == null)
        {
            list = new ArrayList<GraphPoint>();
            map.put(from, list);
        }
        list.add(to);
    }

    private static List<GraphPoint> pathTo(GraphPoint destination, Map<GraphPoint, GraphPoint> predecessor)
    {
        final List<GraphPoint> path = new ArrayList<GraphPoint>();
        // The origin is settled first and is never updated afterwards, so it has no predecessor
        // and ends the walk; reversing puts it first.
        for (GraphPoint p = destination; p != null; p = predecessor.get(p))
        {
            path.add(p);
        }
        Collections.reverse(path);
        return path;
    }
}
