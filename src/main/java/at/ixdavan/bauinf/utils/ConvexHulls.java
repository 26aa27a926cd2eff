package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility methods for manipulating lists of Vector2D.
 */
public class ConvexHulls {

    private static final Logger logger = Logger.getLogger(ConvexHulls.class);

    /**
     * The config entry is only logged; the bounding box is always used, so the resulting "hull" is
     * an axis-aligned rectangle.
     */
    private static final ConvexHullAlgorithm algorithm;
    static {
        ConvexHullAlgorithm bbox = new BoundingBoxHull();
        
        Configuration config = ConfigRegistry.getConfig("General");
        if (config != null && config.hasProperty("convex_hull_algorithm_class")) {
            logger.info("convex_hull_algorithm_class config entry is ignored for Java > 1.6 compatibility");
        }
        algorithm = bbox;
    }

    /**
     * Computes the convex hull of a given set of polygons.
     * @return a polygon that contains all specified polygons
     */
    public static Polygon2D convexHull(Polygon2D... polygons) {
        List<Vector2D> allPoints = new ArrayList<Vector2D>();
        for (Polygon2D polygon : polygons) {
            allPoints.addAll(polygon.getVertices());
        }
        return buildHull(allPoints);
    }

    public static Polygon2D convexHull(List<? extends Polygon2D> polygons) {
        List<Vector2D> allPoints = new ArrayList<Vector2D>();
        for (Polygon2D polygon : polygons) {
            allPoints.addAll(polygon.getVertices());
        }
        return buildHull(allPoints);
    }

    public static Polygon2D buildHull(List<Vector2D> allPoints) {
        Polygon2D convexHull = new Polygon2D();
        convexHull.setVertices(computeConvexHull(allPoints));
        return convexHull;
    }

    public static List<Vector2D> computeConvexHull(List<Vector2D> input) {
        List<Vector2D> hull = algorithm.computeHull(input);
        // A warning only; the short hull is still returned.
        if (hull.size() < 3 && input.size() >= 3) {
            StringBuilder msg = new StringBuilder("Convex hull has less than 3 points although input had at least 3: ");
            msg.append(" input=[");
            for (Object point : input) {
                msg.append(point);
            }
            msg.append("] convexHull=[");
            for (Object point : hull) {
                msg.append(point);
            }
            msg.append("]");
            if (logger.isDebugEnabled()) {
                logger.warn(msg.toString(), new RuntimeException("Just to know how caused the warning"));
            } else {
                logger.warn(msg.toString());
            }
        }
        return hull;
    }

    /**
     * Filters interior points of a point cloud.
     * The extreme points of the Manhattan metrics x-y and x+y span a discard box;
     * points inside this box cannot be part of the convex hull.
     * 
     * @param input the input cloud
     * @return a new list without the discarded interior points
     */
    public static List<Vector2D> filterInteriorPoints(List<Vector2D> input) {
        List<Vector2D> output = new ArrayList<Vector2D>();

        // with 4 points or less there is nothing to filter
        if (input.size() > 4) {
            // The initial capacity is only a sizing hint; the list grows as needed.
            List<Vector2D> temporaryCloud = new ArrayList<Vector2D>((int) (input.size() * 0.1));

            // extreme points of the Manhattan metrics and their metric values
            Vector2D xmaxinit = new Vector2D(input.get(0));
            double points_xmax_manhattan_metric = xmaxinit.x - xmaxinit.y;
            Vector2D ymaxinit = new Vector2D(xmaxinit);
            double points_ymax_manhattan_metric = ymaxinit.x + ymaxinit.y;
            Vector2D xmininit = new Vector2D(xmaxinit);
            double points_xmin_manhattan_metric = xmininit.x - xmininit.y;
            Vector2D ymininit = new Vector2D(xmaxinit);
            double points_ymin_manhattan_metric = ymininit.x + ymininit.y;

            // Cartesian bounds of the discard box: min x, max x, min y, max y
            double[] bounds = {xmaxinit.x, xmaxinit.x, xmaxinit.y, xmaxinit.y};
            final int size = input.size();
            int clouddotcount = 0;
            for (int i = 0; i < size; i++) {
                Vector2D input_i = input.get(i);
                // only points outside of the current discard box are kept
                if (input_i.x <= bounds[0] || input_i.x >= bounds[1] ||
                    input_i.y <= bounds[2] || input_i.y >= bounds[3]) {
                    temporaryCloud.add(input_i);
                    final double manhattan_minus = input_i.x - input_i.y;
                    final double manhattan_plus = input_i.x + input_i.y;
                    boolean rebound = false;
                    if (manhattan_minus > points_xmax_manhattan_metric) {
                        xmaxinit.set(input_i.x, input_i.y);
                        rebound = true;
                        points_xmax_manhattan_metric = manhattan_minus;
                    } else if (manhattan_minus < points_xmin_manhattan_metric) {
                        xmininit.set(input_i.x, input_i.y);
                        rebound = true;
                        points_xmin_manhattan_metric = manhattan_minus;
                    }
                    if (manhattan_plus > points_ymax_manhattan_metric) {
                        ymaxinit.set(input_i.x, input_i.y);
                        rebound = true;
                        points_ymax_manhattan_metric = manhattan_plus;
                    } else if (manhattan_plus < points_ymin_manhattan_metric) {
                        ymininit.set(input_i.x, input_i.y);
                        rebound = true;
                        points_ymin_manhattan_metric = manhattan_plus;
                    }
                    // rebuild the discard box if an extreme point changed
                    if (rebound) {
                        // Points added before the latest rebuild are checked again against the
                        // final box below; later points were already checked against it.
                        clouddotcount = temporaryCloud.size();
                        bounds[0] = Math.max(xmininit.x, ymininit.x);
                        bounds[1] = Math.min(xmaxinit.x, ymaxinit.x);
                        bounds[2] = Math.max(xmaxinit.y, ymininit.y);
                        bounds[3] = Math.min(ymaxinit.y, xmininit.y);
                    }
                }
            }
            // new list for filtered vector
            output = new ArrayList<Vector2D>();
            for (int i = 0; i < clouddotcount; i++) {
                Vector2D tempVector = temporaryCloud.get(i);
                if (tempVector.x <= bounds[0] || tempVector.x >= bounds[1] ||
                    tempVector.y <= bounds[2] || tempVector.y >= bounds[3]) {
                        output.add(tempVector);
                }
             }
            // Points after the last rebuild passed the current box already and are appended
            // unchecked.
            output.addAll(temporaryCloud.subList(clouddotcount, temporaryCloud.size()));
        } else {
            output.addAll(input);
        }
        return output;
    }
}
