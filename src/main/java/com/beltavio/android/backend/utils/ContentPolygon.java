/*
 * Keeps a list of 2D vertices and mirrors them as a closed Android Path whose coordinates are the
 * vertices multiplied by a fixed scale. The constructors and setVertices route every vertex change
 * through setPoints, which rebuilds the path and recomputes the scaled extents, center, width,
 * height and area. setVertices resets the path and drops the cached bounds first, and
 * applyTransform ends by calling it. Hit testing in contains uses the stored unscaled vertices,
 * while bounds and extents are in scaled coordinates.
 */
package com.beltavio.android.backend.utils;

import android.graphics.Path;
import android.graphics.RectF;

import at.ixdavan.bauinf.i14y.PolygonShape;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Rectangle;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.List;

/** Subclass of Android's Path class, which manages a list of vertices,
 * can scale them to a given factor, and also provides means to transform them
 *
 */
public class ContentPolygon extends Path implements PolygonShape {

    /**
     * Factor applied to every vertex coordinate when it is copied into the path; with 1, path and
     * vertex coordinates coincide.
     */
    private double scale = 1;

    private List<? extends Vector2D> points = null;
    /**
     * Extremes start at opposite sentinels so the first scaled point replaces them; setPoints
     * leaves them unchanged when given a null or empty list.
     */
    private float minX = Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;
    private float centerX = 0;
    private float centerY = 0;
    /**
     * Bounding-box area, width times height, not the area enclosed by the polygon.
     */
    private float area;
    private float width;
    private float height;

    public ContentPolygon(){
        super();
        bounds = null;
    }

    /**
     * Constructs a ContentPolygon from the given points
     * @param theScale scale to use, when mapping vertices to screen
     */
    public ContentPolygon(List<? extends Vector2D> thePoints, double theScale) {
        super();
        bounds = null;
        scale = theScale;
        setPoints(thePoints);
    }

    public ContentPolygon(Polygon2D thePoly, double theScale) {
        this(thePoly.getVertices(), theScale);
    }

    /**
     * Builds the path from the given points, scaled, and keeps the points as the current point set.
     *
     */
    private void setPoints(List<? extends Vector2D> thePoints){
        if (thePoints != null && thePoints.size() > 0) {

            float[] screenPoint = new float[2];
            boolean firstPoint = true;
            Vector2D lastPoint = null;

            minX = Float.MAX_VALUE;
            minY = Float.MAX_VALUE;
            maxX = -Float.MAX_VALUE;
            maxY = -Float.MAX_VALUE;

            for (Vector2D nextPoint : thePoints) {
                // Skips a vertex equal to the one just added, so repeated consecutive points add
                // no zero-length segments.
                if (nextPoint.equals(lastPoint))
                    continue;

                toScreenPoint(screenPoint, nextPoint);
                minX = Math.min(screenPoint[0], minX);
                minY = Math.min(screenPoint[1], minY);
                maxX = Math.max(screenPoint[0], maxX);
                maxY = Math.max(screenPoint[1], maxY);

                // The first kept vertex starts the contour with moveTo, and each later one extends
                // it with lineTo.
                if (!firstPoint) {
                    super.lineTo(screenPoint[0], screenPoint[1]);
                } else {
                    super.moveTo(screenPoint[0], screenPoint[1]);
                    firstPoint = false;
                }

                lastPoint = nextPoint;
            }
            centerX = (maxX + minX) / 2;
            centerY = (maxY + minY) / 2;

            // A single vertex gives a path box of zero size, so a 1x1 rectangle at that point is
            // cached for getBounds instead.
            if(thePoints.size()==1){
                bounds = new Rectangle(minX, minY, 1, 1);
            }
            // Path.close joins the last vertex back to the first.
            close();
        }

        // Stored even when null or empty, so getVertices returns exactly the list that was passed
        // in.
        points = thePoints;

        RectF rectF = new RectF();
        super.computeBounds(rectF, true);
        width = rectF.width();
        height = rectF.height();

        area = width * height;
    }

    /**
     * Fills the caller's array, which needs at least two slots, with the point's scaled
     * coordinates; setPoints reuses one array for all vertices.
     */
    public void toScreenPoint(float[] screenPoint, Vector2D point) {
        screenPoint[0] = (float) point.x * (float)scale;
        screenPoint[1] = (float) point.y * (float)scale;
    }

    /**
     * Writes only x and y of A, each being B's coordinate times scale; A.z is left as it was.
     */
    public void scaleVector(Vector3D A, Vector3D B){
        A.x = B.x * scale;
        A.y = B.y * scale;
    }

    public double getScale(){
        return scale;
    }

    public float getMinX() {
        return minX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMaxY() {
        return maxY;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    /**
     * Cached by getBounds; cleared by setVertices when vertices change.
     */
    private Rectangle bounds = null;

    @Override
    public PolygonShape createEmpty() {
        // The empty shape gets the default scale 1, unlike create, which passes on this shape's
        // scale.
        return new ContentPolygon();
    }

    @Override
    public PolygonShape create(List<? extends Vector2D> vertices) {
        return new ContentPolygon(vertices, scale);
    }

    @Override
    public List<Vector2D> getVertices() {
        // Unchecked cast that returns the stored list itself.
        return (List<Vector2D>) points;
    }

    @Override
    public void setVertices(List<? extends Vector2D> vertices) {
        // Without the reset, setPoints would add a second contour to the old path, and the stale
        // cached bounds would survive.
        super.reset();
        bounds = null;
        setPoints(vertices);
    }

    @Override
    public Rectangle getBounds() {
        // Computed lazily from the scaled path and kept until setVertices clears it.
        if (bounds == null) {
            RectF bound = new RectF();
            computeBounds(bound, true);
            bounds = new Rectangle(bound.left, bound.top, bound.width(), bound.height());
        }
        return bounds;
    }

    /** Check if point is inside polygon using raycast method */
    @Override
    public boolean contains(double x, double y) {
        int i;
        int j;
        boolean result = false;
        // Even-odd ray cast: each edge j to i that straddles the horizontal line at y toggles the
        // result when the point lies left of the crossing. For the square (0,0),(2,0),(2,2),(0,2)
        // and point (1,1), the edge at x=2 toggles it and the edge at x=0 does not, giving true.
        // Straddling edges never have equal y values, so the division is never by zero.
        for (i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            if ((points.get(i).y > y) != (points.get(j).y > y) &&
                    (x < (points.get(j).x - points.get(i).x) * (y - points.get(i).y) / (points.get(j).y - points.get(i).y) + points.get(i).x)) {
                result = !result;
            }
        }
        return result;
    }

    @Override
    public void applyTransform(Matrix3x3 matrix) {
        //transform all the points of the poly
        for (Vector2D point : points)
            matrix.transformPoint(point);

        // Rebuilds the path, extents and bounds from the vertices after each one has been passed
        // to transformPoint.
        setVertices(points);
    }

    public float getArea() {
        return area;
    }

    public float getWidth(){
        return width;
    }

    public float getHeight(){
        return height;
    }
}
