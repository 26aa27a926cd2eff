/*
 * Circular arc held as centre, radius and angles for drawing as a shape. Only the centre point is
 * exposed through getPoints, so code that handles shapes by their point lists sees an arc as a
 * single point. transform moves that centre and multiplies the radius by the given factor.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class XmlArc implements ConvertableToShape {

    private boolean fillShape;

    private double startAngle;
    private double endAngle;
    /**
     * Kept beside startAngle and endAngle; set by the constructor and setter, never derived from
     * the two angles here.
     */
    private double angularSize;
    private double radius;
    private Vector2D center;
    private String layer;
    private String rgbColorString;

    public XmlArc(double startAngle, double endAngle, double radius, 
            double angularSize, Vector2D center) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.center = center;
        this.angularSize = angularSize;
    }

    @Override
    public boolean isFillShape() {
        return fillShape;
    }
    
    @Override
    public void setFillShape(boolean fillShape) {
        this.fillShape = fillShape;
    }

    public double getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(double startAngle) {
        this.startAngle = startAngle;
    }

    public double getEndAngle() {
        return endAngle;
    }

    public void setEndAngle(double endAngle) {
        this.endAngle = endAngle;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public Vector2D getCenter() {
        return this.center;
    }
    
    public void setCenter(Vector2D center) {
        this.center = center;
    }
    
    public double getAngularSize() {
        return this.angularSize;
    }
    
    public void setAngularSize(double angularSize) {
        this.angularSize = angularSize;
    }
    
    @Override
    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    @Override
    public String getColor() {
        // An empty colour string is reported as null, so callers need to check for null only.
        return (rgbColorString == null || rgbColorString.isEmpty()) ? null : rgbColorString;
    }

    public void setRgbColorString(String rgbColorString) {
        this.rgbColorString = rgbColorString;
    }

    @Override
    public List<Vector2D> getPoints() {
        List<Vector2D> pl = new ArrayList<Vector2D>();
        pl.add(center);
        return pl;
    }

    @Override
    public void transform(Matrix3x3 t, double factor) {
        t.transformPoint(center);
        this.radius *= factor;
    }

}
