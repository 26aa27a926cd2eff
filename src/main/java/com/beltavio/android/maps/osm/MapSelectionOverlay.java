/*
 * Draws a selection box on an osmdroid map, centred on the current map centre and reaching a fixed
 * latitude and longitude span, in microdegrees, to each side. On every draw the box corners are
 * projected to screen pixels from the current centre, so the box follows panning and zooming. The
 * Boolean showQuadrants picks the style: null draws a filled box with a white border, false draws
 * an outlined box plus four quadrants split at the centre, and true draws nothing.
 * getSelectionRect exposes the rectangle built by the latest draw.
 */
package com.beltavio.android.maps.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MapSelectionOverlay extends Overlay {
	private Paint outlinePaint;
	private Paint highlightPaint;
	private Paint borderPaint;
	private Paint fillPaint;

	private Rect topLeftRect;
	private Rect bottomLeftRect;
	private Rect topRightRect;
	private Rect bottomRightRect;
	private Rect selectionRect;
	private Rect cachedRect;

    private boolean active = false;
	/**
	 * These are half-spans: the box reaches this far on each side of the centre, so a span of
	 * 10000 gives a box 20000 microdegrees tall.
	 */
	private int latSpanE6;
	private int lonSpanE6;

	private Boolean showQuadrants;

	private MapView mapView;
	private IMapController mapController;


	public MapSelectionOverlay(Context ctx) {
		super(ctx);
	}

	public MapSelectionOverlay(Context ctx, MapView mapView, int latSpanE6, int lonSpanE6) {
		super(ctx);

		this.mapView = mapView;
		this.mapController = this.mapView.getController();

		outlinePaint = new Paint();
		outlinePaint.setColor(Color.GREEN);
		outlinePaint.setStyle(Paint.Style.STROKE);
		// setColor also replaces the alpha with the colour's own, so the alpha has to be set after
		// it for the transparency to stick.
		outlinePaint.setAlpha(50);
		outlinePaint.setStrokeWidth(8);

		highlightPaint = new Paint();
		highlightPaint.setColor(Color.RED);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setAlpha(60);
		highlightPaint.setStrokeWidth(70);

		fillPaint = new Paint();
		fillPaint.setColor(Color.WHITE);
		fillPaint.setAlpha(50);

		borderPaint = new Paint();
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAlpha(80);
		borderPaint.setStrokeWidth(10);

		this.latSpanE6 = latSpanE6;
		this.lonSpanE6 = lonSpanE6;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point coord1 = new Point();
		Point coord2 = new Point();

		GeoPoint centerGeo = (GeoPoint) this.mapView.getMapCenter();
		Projection pr = this.mapView.getProjection();
		int centerLatitude = centerGeo.getLatitudeE6();
		int centerLongitude = centerGeo.getLongitudeE6();

		GeoPoint lowerLeftGeo = new GeoPoint(centerLatitude-latSpanE6, centerLongitude-lonSpanE6);
		GeoPoint upperRightGeo = new GeoPoint(centerLatitude+latSpanE6, centerLongitude+lonSpanE6);
		pr.toPixels(lowerLeftGeo, coord1);
		pr.toPixels(upperRightGeo, coord2);

		Point centerCoord = new Point();
		pr.toPixels(new GeoPoint(centerLatitude, centerLongitude), centerCoord);

        //showQuadrants is null: only the selection rectangle is drawn
		if(showQuadrants==null) {
			this.mapController.animateTo(centerGeo);

			// Screen y grows downward, so the upper-right point gives the top edge and the
			// lower-left point the bottom; with centre latitude 48000000 and span 10000, latitude
			// 48010000 becomes the top and 47990000 the bottom.
			selectionRect = new Rect(coord1.x, coord2.y, coord2.x, coord1.y);
			canvas.drawRect(selectionRect, fillPaint);
			canvas.drawRect(selectionRect, borderPaint);
		}
        //showQuadrants is false: the selection is drawn split into 4 quadrants
		else if (!showQuadrants) {
			topLeftRect = new Rect(coord1.x, coord2.y, centerCoord.x, centerCoord.y);
			canvas.drawRect(topLeftRect, outlinePaint);

			bottomLeftRect = new Rect(coord1.x, centerCoord.y, centerCoord.x, coord1.y);
			canvas.drawRect(bottomLeftRect, outlinePaint);

			topRightRect = new Rect(centerCoord.x, coord2.y, coord2.x, centerCoord.y);
			canvas.drawRect(topRightRect, outlinePaint);

			bottomRightRect = new Rect(centerCoord.x, centerCoord.y, coord2.x, coord1.y);
			canvas.drawRect(bottomRightRect, outlinePaint);

			selectionRect = new Rect(coord1.x, coord2.y, coord2.x, coord1.y);
			canvas.drawRect(selectionRect, fillPaint);
			canvas.drawRect(selectionRect, outlinePaint);
		}
	}

	/**
	 * Returns the rectangle from the most recent draw in the null or false case; it is null before
	 * such a draw and stays unchanged while showQuadrants is true.
	 */
	public Rect getSelectionRect() {
		return selectionRect;
	}

	public void setShowQuadrants(Boolean showQuadrants) {
		this.showQuadrants = showQuadrants;
	}
}
