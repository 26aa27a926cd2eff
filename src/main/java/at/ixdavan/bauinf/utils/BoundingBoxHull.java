package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.List;

public class BoundingBoxHull implements ConvexHullAlgorithm {

    // must not be zero, box has to be a rectangle (not a line)
    public static final double EPSILON = 0.2e-6;

    @Override
    public List<Vector2D> computeHull(List<Vector2D> points) {
        // An empty input leaves the extremes at ±MAX_VALUE and yields a rectangle built from them.
        double xmin = Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (Vector2D point : points) {
            xmin = Math.min(xmin, point.x);
            ymin = Math.min(ymin, point.y);
            xmax = Math.max(xmax, point.x);
            ymax = Math.max(ymax, point.y);
        }
        // widen degenerate boxes so that width and height are never zero
        double width = xmax + (xmax == xmin ? EPSILON : 0);
        double height = (ymax == ymin ? EPSILON : 0) + ymax;
        // make new polygon of rectangle
        List<Vector2D> vertices = new ArrayList<Vector2D>();
        vertices.add(new Vector2D(xmin, ymin));
        vertices.add(new Vector2D(width, ymin));
        vertices.add(new Vector2D(width, height));
        vertices.add(new Vector2D(xmin, height));
        return vertices;
    }

}
