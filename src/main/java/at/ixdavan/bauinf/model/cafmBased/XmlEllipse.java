/*
 * Ellipse, or an arc of one, given by centre, two radii, a rotation angle and start and end
 * angles, for drawing as a shape. Colour has two setter names and two getters over one field.
 * getColor maps an empty string to null, while getRgbColorString returns the stored value
 * unchanged. As with arcs, getPoints reports only the centre.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class XmlEllipse implements ConvertableToShape {

    private boolean fillShape;

    private double startAngle;
    private double endAngle;
    private double radiusX;
    private double radiusY;
    private Vector2D center;
    private String layer;
    private String rgbColorString;
    /**
     * Rotation of the ellipse axes; read and written through getRotationAngle and
     * setRotationAngle.
     */
    private double rotangle;

    public XmlEllipse(double startAngle, double endAngle, double radiusX, double radiusY, double rotangle, Vector2D center) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.center = center;
        this.rotangle = rotangle;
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

    public double getRadiusX() {
        return radiusX;
    }

    public void setRadiusX(double radiusX) {
        this.radiusX = radiusX;
    }

    public double getRadiusY() {
        return radiusY;
    }

    public void setRadiusY(double radiusY) {
        this.radiusY = radiusY;
    }

    public Vector2D getCenter() {
        return this.center;
    }

    public void setCenter(Vector2D center) {
        this.center = center;
    }

    public double getRotationAngle() {
        return this.rotangle;
    }

    public void setRotationAngle(double rotationangle) {
        this.rotangle = rotationangle;
    }

    /**
     * Raw value, so an empty string comes back as empty and not as null, unlike getColor.
     */
    public String getRgbColorString() {
        return rgbColorString;
    }

    public void setRgbColorString(String rgbColorString) {
        this.rgbColorString = rgbColorString;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    @Override
    public String getColor() {
        return (rgbColorString == null || rgbColorString.isEmpty()) ? null : rgbColorString;
    }

    /**
     * Writes the same field as setRgbColorString; the two setters can be used interchangeably.
     */
    public void setColor(String rgbColorString) {
        this.rgbColorString = rgbColorString;
    }

    @Override
    public List<Vector2D> getPoints() {
        List<Vector2D> pl = new ArrayList<Vector2D>();
        // Only the centre goes into the list, so extents built from getPoints leave out the radii.
        pl.add(center);
        return pl;
    }

    @Override
    public void transform(Matrix3x3 t, double factor) {
        throw new RuntimeException("not yet implemented for ellipses");
    }

}
