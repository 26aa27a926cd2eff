/*
 * Turns a list of points into the vertex list of a hull polygon.
 */
package at.ixdavan.bauinf.utils;

import java.util.List;

public interface ConvexHullAlgorithm {
    public List<Vector2D> computeHull(List<Vector2D> points);
}
