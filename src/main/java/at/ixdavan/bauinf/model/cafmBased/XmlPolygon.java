/*
 * Closed polygon drawn as a shape, with an optional second ring of hole points, each ring built
 * with its own add method. getPoints exposes only the outer ring, as the live list.
 * createHolePolygon turns the hole ring into a separate filled polygon of the same colour and
 * layer. transform maps both rings.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class XmlPolygon implements ConvertableToShape {

    private boolean fillShape;
    private String layer;

    private ArrayList<Vector2D> pointList = new ArrayList<Vector2D>();

    /**
     * Points of one hole ring; hasHoles is true as soon as one point is added.
     */
    private ArrayList<Vector2D> holePointList = new ArrayList<Vector2D>();

    private String color;

    public XmlPolygon() {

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

    public void addHolePoint(double x, double y) {
        holePointList.add(new Vector2D(x, y));
    }

    public ArrayList<Vector2D> getPointList() {
        return pointList;
    }

    public ArrayList<Vector2D> getHolePointList() {
        return holePointList;
    }

    @Override
    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean hasHoles() {
        // Even a single hole point counts as a hole, since only a non-empty list is checked.
        return holePointList.size() > 0;
    }

    /**
     * The new polygon's outer ring is this polygon's hole list object, not a copy, so later
     * addHolePoint calls or transforms here also change it, and transforming both polygons maps
     * those points twice. The new polygon has no holes of its own.
     */
    public XmlPolygon createHolePolygon() {
        XmlPolygon poly = new XmlPolygon();
        poly.setColor(color);
        poly.setLayer(layer);
        poly.setPointList(holePointList);
        poly.setFillShape(true);
        return poly;
    }

    private void setPointList(ArrayList<Vector2D> plist) {
        this.pointList = plist;
    }

    @Override
    public List<Vector2D> getPoints() {
        return pointList;
    }

    @Override
    public void transform(Matrix3x3 t, double factor) {
        for (Vector2D v : pointList) {
            t.transformPoint(v);
        }
        for (Vector2D v : holePointList) {
            t.transformPoint(v);
        }
    }

}
