/*
 * A pluggable cost between two graph points; each implementation decides how it is measured.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.GraphPoint;

/**
 * Cost of travelling between two graph points.
 */
public interface DistanceFunction {

    double distance(GraphPoint source, GraphPoint destination);
}
