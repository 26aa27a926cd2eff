/*
 * Draws a box on a Google map that stays centered on the map's center and reaches latSpan and
 * longSpan microdegrees to each side, and exposes the last drawn pixel rectangle. The map calls
 * draw on each frame, which projects the box corners to screen pixels. What draw paints depends on
 * inDownloadMode, which a caller sets through setInDownloadMode. A null mode paints a white box,
 * false paints the box split into four green-edged quadrants at the center, and true paints
 * nothing beyond the base overlay.
 */
package com.beltavio.android.maps.google;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class GoogleBoundingRecOverlay extends Overlay
  {
	/**
	 * Half-height of the box in latitude microdegrees (degrees times 1e6), the unit getLatitudeE6
	 * returns; longSpan is the same for longitude.
	 */
	private int latSpan;
	private int longSpan;
	

	private Paint strokePaintSaved;
	private Paint strokePaintNotSaved;
	
	private Paint fillPaint;
	private Paint strokePaint;
	
	private Rect rectUL;
	private Rect rectLL;
	private Rect rectUR;
	private Rect rectLR;
	private Rect rect;
	
	/* These are the guys we wanna talk to */
    private MapView mapView;
    private MapController googleMapsController;
    
    /**
     * Holds three states that draw reads: null, false and true each take a different branch, so
     * this is a Boolean rather than a boolean, and it stays null until setInDownloadMode is
     * called.
     */
    private Boolean inDownloadMode;
    
    private boolean skip = false;
    
    public GoogleBoundingRecOverlay(MapView mapView, int latSpan, int longSpan) {
    	super();
    	
    	this.mapView = mapView;
		googleMapsController = this.mapView.getController();
		
		/* Create brushes to do paint with */
		strokePaintSaved = new Paint();
		strokePaintSaved.setColor(Color.GREEN);
		strokePaintSaved.setStyle(Paint.Style.STROKE);
		strokePaintSaved.setAlpha(50);
		strokePaintSaved.setStrokeWidth(8);
		
		strokePaintNotSaved = new Paint();
		strokePaintNotSaved.setColor(Color.RED);
		strokePaintNotSaved.setStyle(Paint.Style.STROKE);
		strokePaintNotSaved.setAlpha(60);
		strokePaintNotSaved.setStrokeWidth(70);
		
		fillPaint = new Paint();
		fillPaint.setColor(Color.WHITE);
		fillPaint.setAlpha(50);
		
		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAlpha(80);
		strokePaint.setStrokeWidth(10);
		
		this.latSpan = latSpan;
		this.longSpan = longSpan;
    }
    
    /**
     * This gets called by the google maps api on each frame update.
     */
    @Override
    public void draw(Canvas canvas, MapView view, boolean shadow){
    	super.draw(canvas, view, shadow);
    	
    	Point bottomLeft = new Point();
    	Point topRight = new Point();
    	Point topLeft;
    	Point bottomRight;

    	GeoPoint center = mapView.getMapCenter();
    	Projection projection = mapView.getProjection();
    	
    	int lat = center.getLatitudeE6();
    	int lon = center.getLongitudeE6();

    	// For example, with center latitude 52000000 and latSpan 10000, the box runs from latitude
    	// 51990000 to 52010000.
    	GeoPoint bLeft = new GeoPoint(lat - latSpan, lon - longSpan);
    	GeoPoint tRight = new GeoPoint(lat + latSpan, lon + longSpan);
    	projection.toPixels(bLeft, bottomLeft);
    	projection.toPixels(tRight, topRight);
    	
    	// These are aliases, not copies. On screen y grows downward, so the northern corner has
    	// the smaller y, and the rectangles take left and bottom from bottomLeft and right and top
    	// from topRight.
    	topLeft = bottomLeft;
    	bottomRight = topRight;
    	
    	Point oldCenter = new Point();
    	GeoPoint oldCenterPos = new GeoPoint(lat, lon);
    	projection.toPixels(oldCenterPos, oldCenter);
    	
    	if (inDownloadMode == null) {
    		// Re-centers the map on its current center on every frame while the mode is null.
    		googleMapsController.animateTo(center);
    		rect = new Rect(topLeft.x, bottomRight.y, bottomRight.x, topLeft.y);
			canvas.drawRect(rect, fillPaint);
			canvas.drawRect(rect, strokePaint);
    	}
    	else if (!inDownloadMode) {    		
    		// The box is split at the center pixel into four quadrants that all share that point.
    		rectUL = new Rect(topLeft.x, bottomRight.y, oldCenter.x, oldCenter.y);
    		canvas.drawRect(rectUL, strokePaintSaved);
    		
    		rectLL = new Rect(topLeft.x, oldCenter.y, oldCenter.x, topLeft.y);
    		canvas.drawRect(rectLL, strokePaintSaved);
    		
    		rectUR = new Rect(oldCenter.x, bottomRight.y, bottomRight.x, oldCenter.y);
    		canvas.drawRect(rectUR, strokePaintSaved);
    		
    		rectLR = new Rect(oldCenter.x, oldCenter.y, bottomRight.x, topLeft.y);
    		canvas.drawRect(rectLR, strokePaintSaved);
    		
    		// Stored in rect so that getRect returns the full box from the latest frame drawn in
    		// the null or false mode.
    		rect = new Rect(topLeft.x, bottomRight.y, bottomRight.x, topLeft.y);
    		canvas.drawRect(rect, fillPaint);
    		canvas.drawRect(rect, strokePaintSaved);
    	}	
    }
    
    /**
     * Null until draw has run in the null or false mode; while the mode is true, it keeps the box
     * from an earlier frame.
     */
    public Rect getRect() {
    	return rect;
    }
    
    /**
     * Takes effect on the next draw call.
     */
    public void setInDownloadMode(Boolean downloadMode) {
    	inDownloadMode = downloadMode;
    }

  };
