/*
 * Stand-in for Google Maps v1's MapView (com.google.android.maps, Google APIs add-on): not served
 * on Maven Central; the map renderer and its tiles are not rebuilt. It keeps a centre and a zoom
 * level, projects with spherical Web Mercator on 256 pixel tiles and draws only its overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain View here, so it holds no child views; the add-on's MapView is a ViewGroup.
 */
public class MapView extends View {

    static final int MAX_ZOOM = 22;
    private static final double TILE_SIZE = 256;

    GeoPoint center = new GeoPoint(0, 0);
    int zoomLevel = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** There are no tiles, so the satellite view is taken and dropped. */
    public void setSatellite(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** Visible latitude span in microdegrees. */
    public int getLatitudeSpan() {
        GeoPoint top = getProjection().fromPixels(0, 0);
        GeoPoint bottom = getProjection().fromPixels(0, getHeight());
        return Math.abs(top.getLatitudeE6() - bottom.getLatitudeE6());
    }

    /** Visible longitude span in microdegrees. */
    public int getLongitudeSpan() {
        return (int) Math.round(getWidth() * 360.0 / worldSize() * 1E6);
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null)
                    out = new Point();
                out.x = (int) Math.round(x(in) - x(center) + getWidth() / 2.0);
                out.y = (int) Math.round(y(in) - y(center) + getHeight() / 2.0);
                return out;
            }

            @Override
            public GeoPoint fromPixels(int px, int py) {
                double x = x(center) + px - getWidth() / 2.0;
                double y = y(center) + py - getHeight() / 2.0;
                double lon = x / worldSize() * 360.0 - 180.0;
                double n = Math.PI - 2.0 * Math.PI * y / worldSize();
                double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
                return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
            }
        };
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoomLevel);
    }

    private double x(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize();
    }

    private double y(GeoPoint p) {
        double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            // Each overlay is drawn once, with shadow false; the add-on first draws all overlays
            // with shadow true and then again with shadow false.
            overlay.draw(canvas, this, false);
        }
    }
}
