package at.ixdavan.bauinf.utils;

import java.util.ArrayList;

/**
 *
 * this class computes intermediate vertices of a polyline whose new segment
 * directions are sampled by rotating the previous segment direction in steps
 * of a given angle
 *
 */
public class TangentRouter2D
{

    private final int dimension;
    private final double tolerance;
    private double angleStep;
    private ArrayList<Vector2D> vertices = new ArrayList<Vector2D>();

    /**
     * requires angle step in radians
     *
     * @param angleStep the rotation step between two sampled directions
     */
    public TangentRouter2D(double angleStep)
    {
        // The fixed size 2 sets the length of the toEvaluate array: 2 entries in nextVertex and 4
        // in findAlternateVertex.
        this.dimension = 2;
        // Minimum difference between unit directions below which a candidate counts as heading
        // back along the previous segment.
        this.tolerance = 1e-10;
        assert (angleStep > 0 && angleStep <= Math.PI / 2);
        this.angleStep = angleStep;
    }

    /**
     * this method will return the intermediate vertices for an edge based on
     * current vertices list of rotator
     *
     * @param end_x the x position of the end point
     * @param end_y the y position of the end point
     * @return the next vertex
     */
    public Vector2D nextVertex(double end_x, double end_y)
    {
        Vector2D result = new Vector2D(
                new double[]
                {
                    end_x, end_y
                });
        // With fewer than 2 stored vertices there is no previous direction, so the end point is
        // returned as given.
        if (this.vertices.size() >= 2)
        {
            Vector2D[] toEvaluate = new Vector2D[dimension];
            toEvaluate[0] = this.vertices.get(this.vertices.size() - 1);
            toEvaluate[1] = toEvaluate[0].minus(this.vertices.get(this.vertices.size() - 2));
            ArrayList<Vector2D> directions = sampleDirections(toEvaluate[1]);
            // Normalized only after sampling. The samples are normalized separately, so the order
            // does not change their directions.
            toEvaluate[1].normalize();
            while (true)
            {
                //direction with smallest difference with our values
                Vector2D direction = selectClosestDirection(directions, result, toEvaluate[0]);
                // project the end point onto the line through the last vertex along the direction
                Vector2D intermediateVertex = toEvaluate[0].plus(direction.scaled(direction.dot(result.minus(toEvaluate[0]))));
                //check whether this vertex leads back along the previous segment
                double difference = toEvaluate[0].
                        minus(intermediateVertex).
                        normalize().distanceTo(toEvaluate[1]);
                // The rejected direction itself is removed from the list, so the next pass picks
                // among the remaining directions.
                if (difference < tolerance)
                {
                    // remove a direction from the directions list
                    directions.remove(direction);
                }
                else
                {
                    result = intermediateVertex;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Picks the direction whose line through the last vertex passes closest to the end point,
     * measured along that line's normal. An empty list returns the zero vector.
     */
    private Vector2D selectClosestDirection(ArrayList<Vector2D> directions, Vector2D end, Vector2D lastTangentPoint)
    {
        double minDelta = Double.MAX_VALUE;
        Vector2D result = new Vector2D();
        for (Vector2D next : directions)
        {
            Vector2D n = new Vector2D(new double[]
            {
                -1 * next.y, next.x
            }).normalize();
            double lastPositionAlongNormal = lastTangentPoint.dot(n);
            // This is the perpendicular distance from the end point to the line through
            // lastTangentPoint along the direction next.
            double difference = Math.abs(end.dot(n) - lastPositionAlongNormal);
            if (difference < minDelta)
            {
                minDelta = difference;
                result = next;
            }
        }
        return result;
    }

    /**
     * create direction samples for the given line segment
     *
     * @param lineD the direction of the line segment
     * @return the normalized sampled directions
     */
    private ArrayList<Vector2D> sampleDirections(Vector2D lineD)
    {
        ArrayList<Vector2D> result = new ArrayList<Vector2D>();
        // create angle samples around the full circle, skipping the reversed direction
        for (double i = 0; i < 2 * Math.PI; i += angleStep)
        {
            // Exact floating-point comparison. The reverse direction is skipped only when repeated
            // addition of angleStep lands exactly on PI. For example, PI/2 steps reach PI exactly,
            // giving 3 samples instead of 4.
            if (i == Math.PI)
            {
                continue;
            }
            Matrix3x3 rotator = Matrix3x3.rotation(i, 0, 0);
            Vector2D newSample = rotator.transformPoint(lineD, null);
            result.add(newSample.normalize());
        }
        return result;
    }

    /**
     * the method will try to find an alternative topo vertex
     */
    public Vector2D findAlternateVertex(double end_x, double end_y)
    {
        // With fewer than 2 vertices, the input point is returned. Otherwise the result is null
        // when every candidate is rejected.
        Vector2D result = null;
        Vector2D inputPoint = new Vector2D(
                new double[]
                {
                    end_x, end_y
                });
        if (this.vertices.size() < 2)
        {
            result = inputPoint;
        }
        else
        {
            // The entries are: 0 is the last vertex, 1 the last segment direction, 2 the first
            // vertex, and 3 the first segment direction.
            Vector2D[] toEvaluate = new Vector2D[dimension * 2];
            toEvaluate[0] = this.vertices.get(this.vertices.size() - 1);
            toEvaluate[1] = toEvaluate[0].minus(this.vertices.get(this.vertices.size() - 2));
            ArrayList<Vector2D> directions = sampleDirections(toEvaluate[1]);
            toEvaluate[1].normalize();
            toEvaluate[2] = this.vertices.get(0);
            toEvaluate[3] = this.vertices.get(1).minus(toEvaluate[2]);
            ArrayList<Vector2D> directionsStart = sampleDirections(toEvaluate[3]);
            ArrayList<Vector2D> results = new ArrayList<Vector2D>();
            for (Vector2D restart : directionsStart)
            {
                for (Vector2D resend : directions)
                {
                    // Intersects a line from the first vertex with a line from the last vertex.
                    // Nearly parallel pairs are skipped, because the division would blow up.
                    double denu = (restart.y * resend.x - restart.x * resend.y);
                    if (Math.abs(denu) < 1.0e-10)
                    {
                        continue;
                    }
                    double lengthOnStart = ((toEvaluate[0].y * resend.x + toEvaluate[2].x * resend.y -
                            toEvaluate[0].x * resend.y - toEvaluate[2].y * resend.x) / denu);
                    results.add(toEvaluate[2].plus(restart.scaled(lengthOnStart)));
                }
            }
            // Repeatedly takes the candidate nearest the input point, and drops it if it leads
            // back along the last segment or crosses the stored polyline.
            while (true)
            {
                //find best option available
                double minDelta = Double.MAX_VALUE;
                for (Vector2D candidate : results)
                {
                    double difference = candidate.distanceTo(inputPoint);
                    if (difference < minDelta)
                    {
                        minDelta = difference;
                        result = candidate;
                    }
                }
                // if the newly produced vertex is on the same vector as the
                //previous vertex, discard it
                double difference = toEvaluate[0].
                        minus(result).
                        normalize().distanceTo(toEvaluate[1]);
                if (difference < tolerance)
                {
                    // remove it from the candidates. Future selections wont
                    //have it
                    results.remove(result);
                    result = null;
                    if (results.size() != 0)
                    {
                        continue;
                    }
                }
                else
                {
                    if (crossesEdges(toEvaluate[2], toEvaluate[0], result))
                    {
                        results.remove(result);
                        result = null;
                        if (results.size() != 0)
                        {
                            continue;
                        }
                    }
                }
                break;
            }
        }
        return result;
    }

    private boolean crossesEdges(Vector2D a, Vector2D b, Vector2D endPoint)
    {
        boolean result = false;
        // Checks the polyline's own segments against the two new legs that meet at endPoint.
        for (int i = 0; i < this.vertices.size() - 1; i++)
        {
            Vector2D a1 = this.vertices.get(i);
            Vector2D a2 = this.vertices.get(i + 1);
            boolean startSide = this.segmentsIntersect(a, endPoint, a1, a2);
            boolean endSide = this.segmentsIntersect(b, endPoint, a1, a2);
            if (startSide || endSide)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean segmentsIntersect(Vector2D p, Vector2D p2, Vector2D q, Vector2D q2)
    {
        // A segment with almost no length is treated as non-intersecting, because u below
        // divides by its squared length.
        double r_slope = p2.distanceTo(p);
        if (Math.abs(r_slope) < 1.0e-10)
        {
            return false;
        }
        Vector2D r = p2.minus(p);
        Vector2D s = q2.minus(q);
        double drd = (r.x * s.y - s.x * r.y);
        if (Math.abs(drd) <= 1.0e-10)
        {
            //parallel segments
            return false;
        }
        // check if lines are intersecting, but exclude the case of segments overlapping
        double t = (p.y * r.x - q.y * r.x + r.y * q.x - r.y * p.x) / drd;
        double u = ((q.x - p.x + s.x * t) * r.x + (q.y - p.y + s.y * t) * r.y) / (r.x * r.x + r.y * r.y);
        // Only strict interior crossings count, so touching at an endpoint is not an intersection.
        return ((u > 0 && u < 1 - 1.0e-10) && (t > 0 && t < 1 - 1.0e-10));
    }

    public void addVertex(Vector2D newVertex)
    {
        // The list keeps vertices in order. nextVertex and findAlternateVertex read the last two
        // and the first two entries.
        this.vertices.add(newVertex);
    }

    public void setAngleStep(double angleStep)
    {
        // No range check here, unlike the constructor's assert. A step of 0 or less would make
        // sampleDirections loop forever.
        this.angleStep = angleStep;
    }
}
