package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A route through waypoints, composed of path segments.
 */
class WaypointRoute {

    final WaypointRouter owner;

    private final Location startLocation;

    private final Vector3D startPoint;

    private final List<PathMeasure> segments;

    private double totalCost;

    /**
     * Creates a new empty route object.
     *
     * @param router
     *          The owner of the route generator
     * @param startLocation
     *          The start location
     * @param startPoint
     *          The fixed initial position
     */
    public WaypointRoute(WaypointRouter router, Location startLocation, Vector3D startPoint) {

        this.owner = router;
        this.segments = new ArrayList<PathMeasure>();
        this.totalCost = 0d;
        this.startLocation = startLocation;
        this.startPoint = startPoint;
    }

    /**
     * Appends a path segment.
     *
     * @param segment
     *          A path segment
     */
    public void addSegment(PathMeasure segment) {

        segments.add(segment);
        // The cost is the sum of segment lengths as reported, with no check on whether segments
        // join end to end.
        totalCost += segment.getLength();
    }

    /**
     * Gets the total cost of the route.
     *
     * @return
     *          The sum of all added path segments' lengths
     */
    public double getTotalCost() {

        return totalCost;
    }

    /**
     * Converts the route to a waypoint path. The first point of every segment after the first one is skipped to avoid doubled
     * points. Converting empty routes will result in empty path objects.
     *
     * @return
     *          The constructed path
     */
    public Path toPath() {

        Path result = new Path();
        result.setLocation(startLocation);
        if (segments.size() > 0) {
            result.addPoints(segments.get(0).getPath().getPoints());
            for (int iWaypoint = 1; iWaypoint < segments.size(); iWaypoint++) {
                Path pathSegment = segments.get(iWaypoint).getPath();
                if (pathSegment.getPointCount() > 0) {
                    // The first point of every later segment is dropped because it repeats the
                    // previous segment's end point.
                    result.addPoints(pathSegment.getPoints().subList(1, pathSegment
                            .getPointCount()));
                }
            }
        }
        return result;
    }
}
