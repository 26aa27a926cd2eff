/*
 * Measures the distance between two graph points through WaypointRouter.weightedDistance, so edge
 * costs match the router's own metric.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.GraphPoint;

/**
 * Distance function using a weighted euclidean distance.
 *
 */
public class WeightedDistanceFunction implements DistanceFunction {

    /**
     * {@inheritDoc}
     */
    @Override
    public double distance(GraphPoint source, GraphPoint destination) {
        // A point lacking full local coordinates is rejected before any vector conversion.
        if (!source.hasFullLocalCoordinates()
                || !destination.hasFullLocalCoordinates()) {
            throw new IllegalArgumentException(
                    "all point must have valid 3D coordinates.");
        }
        // For example, planar distance 3 with height difference 0.5 gives 3 + 1000 * 0.5 = 503.
        return WaypointRouter.weightedDistance(source.asVector3D(), destination.asVector3D());
    }
}
