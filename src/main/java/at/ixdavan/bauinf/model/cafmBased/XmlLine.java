/*
 * Straight line segment for drawing as a shape, stored as a Line geometry, also usable wherever a
 * Transformable is expected. Both transform methods map the two end points through the matrix and
 * write them back with setPoints. getPoints returns new vectors, so callers cannot move the line
 * through that list. The static intersect treats two Lines as infinite lines and returns their
 * crossing point.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.i14y.Line;
import at.ixdavan.bauinf.i14y.LineSegments;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class XmlLine implements ConvertableToShape, Transformable {

    private static final long serialVersionUID = 1L;

    /**
     * Built once in the constructor from the two end points; transforms replace its points but
     * keep the same object.
     */
    private Line geometry;
    
    private boolean fillShape;
    private String layer;
    private String rgbColorString;

    public XmlLine(double x1, double y1, double x2, double y2) {
        geometry = LineSegments.create(x1, y1, x2, y2);
    }

    @Override
    public boolean isFillShape() {
        return fillShape;
    }

    @Override
    public void setFillShape(boolean fillShape) {
        this.fillShape = fillShape;
    }

    @Override
    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public double getX1() {
        return geometry.getX1();
    }

    public double getY1() {
        return geometry.getY1();
    }

    public double getX2() {
        return geometry.getX2();
    }
    
    public double getY2() {
        return geometry.getY2();
    }
    
    /**
     * Slope-intercept solution: each line becomes y = m*x + c, and x = (c_b - c_a) / (m_a - m_b).
     * For a (0,0)-(2,2) and b (0,2)-(2,0), c_a=0, m_a=1, c_b=2, m_b=-1, so x=1 and the result is
     * (1,1). End points do not bound the result, so the point may lie outside both segments.
     */
    public static Vector2D intersect(Line a, Line b) {

        double a_x1 = a.getX1();
        double a_y1 = a.getY1();
        double a_x2 = a.getX2();
        double a_y2 = a.getY2();
        double b_x1 = b.getX1();
        double b_y1 = b.getY1();
        double b_x2 = b.getX2();
        double b_y2 = b.getY2();
        
        // nudge vertical lines and equal slopes to avoid division by zero
        if (Math.abs(a_x2 - a_x1) <= 1E-3) {
            a_x2 += 1E-3;
        }
        if (Math.abs(b_x2 - b_x1) <= 1E-3) {
            b_x2 += 1E-3;
        }

        // The y value where each line crosses x=0, i.e. its intercept c.
        double a_y = a_y1 + ((a_y2 - a_y1) * (-a_x1 / (a_x2 - a_x1)));
        double b_y = b_y1 + ((b_y2 - b_y1) * (-b_x1 / (b_x2 - b_x1)));
        double a_m = (a_y2 - a_y1) / (a_x2 - a_x1);
        double b_m = (b_y2 - b_y1) / (b_x2 - b_x1);
        
        if (Math.abs(a_m - b_m) <= 1E-3) {
            // Makes the denominator below non-zero for equal slopes; nearly parallel lines then
            // meet very far away.
            a_m += 1E-3;
        }
        
        double x = (b_y - a_y) / (a_m - b_m);
        return new Vector2D(x, a_y + a_m * x);
    }

    @Override
    public void transform(Matrix3x3 t) {
        Vector2D start = geometry.getStart();
        t.transformPoint(start);
        Vector2D end = geometry.getEnd();
        t.transformPoint(end);
        geometry.setPoints(start, end);
    }

    @Override
    public String toString() {
        return "[(" + geometry.getX1() + ", " + geometry.getY1() + ")"
                + "; (" + geometry.getX2() + ", " + geometry.getY2() + ")]";
    }

    @Override
    public String getColor() {
        // An empty string is reported as null, so unset and empty colours look the same to
        // callers.
        return (rgbColorString == null || rgbColorString.isEmpty()) ? null : rgbColorString;
    }

    public void setRgbColorString(String rgbColorString) {
        this.rgbColorString = rgbColorString;
    }

    @Override
    public List<Vector2D> getPoints() {
        // New Vector2D copies of the end points, so edits to this list never reach geometry.
        List<Vector2D> pl = new ArrayList<Vector2D>();
        pl.add(new Vector2D(geometry.getX1(), geometry.getY1()));
        pl.add(new Vector2D(geometry.getX2(), geometry.getY2()));
        return pl;
    }

    @Override
    public void transform(Matrix3x3 t, double factor) {
        // Uses the points returned by transformPoint; the factor has no effect on a segment.
        Vector2D t1 = t.transformPoint(geometry.getStart());
        Vector2D t2 = t.transformPoint(geometry.getEnd());
        geometry.setPoints(t1,t2);
    }

}
