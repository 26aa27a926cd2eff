/*
 * Open polyline built point by point with addPoint and drawn as a shape. getPoints and
 * getPointList hand out the internal list itself, so callers' edits change the polyline. transform
 * maps each stored point through the matrix.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class XmlPolyLine implements ConvertableToShape {

    private boolean fillShape;
    private String layer;
    private ArrayList<Vector2D> pointList = new ArrayList<Vector2D>();
    private String color;

    public XmlPolyLine() {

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

    public void addPoint(double x, double y) {
        pointList.add(new Vector2D(x, y));
    }

    public ArrayList<Vector2D> getPointList() {
        return pointList;
    }

    @Override
    public String getColor() {
        // Returned as stored; unlike the arc, ellipse and line shapes, an empty string is not
        // turned into null.
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public List<Vector2D> getPoints() {
        return pointList;
    }

    @Override
    public void transform(Matrix3x3 t, double factor) {
        // The result of transformPoint is not kept, so each point is expected to be updated in
        // place; the factor is not used.
        for (Vector2D v : pointList) {
            t.transformPoint(v);
        }
    }

}
