/*
 * Draws touch feedback on the map as a filled circle with a ring around it at the tapped content
 * point. It registers itself as a gesture listener of the navigation view on the first drawLayer
 * call. Until then showAt, scaleRing and hideAfter do nothing, because navController is still
 * null. Taps show the circle and hide it after a delay. A double tap starts a ring at three times
 * the circle radius that shrinks on each short repost while the feedback stays visible. State
 * changes invalidate both this view and the navigation view.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.CoordinateTransforms;
import com.beltavio.android.backend.views.GestureListener;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;

public class MapTouchFeedback extends View implements GestureListener, Layer {

	private NavigationActivity activity = null;
	BELTAVIONavigationViewController navController = null;

	private boolean active = true;

	private Paint fillPaint = null;
	private Paint strokePaint = null;
	
	/**
	 * True while a circle should be drawn; hideAfter clears it, which also ends a repeatAt chain.
	 */
	boolean feedbackVisible = false;
	private int longDelay = 200;
	private int shortDelay = 50;
	private int ringAlpha = 120;
	
	/**
	 * Ring stroke width as a fraction of the content's right bound, so the stroke scales with the
	 * map content.
	 */
	private final float scaleFactor = 0.005f;
	private float centerX = 0, centerY = 0;
	private final float maxScale = 3.0f;
	/**
	 * Ring radius as a multiple of the circle radius; at 0 the ring has zero radius.
	 */
	float radiusScale = 0; 
	
	
	public MapTouchFeedback(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (NavigationActivity) context;
		initPaints();
		
		setWillNotDraw(true);
	}
	
	/**
	 * initialize the fixed paint objects
	 */
	private void initPaints()
	{
		fillPaint = new Paint();
		fillPaint.setColor(AppHelper.getColorRes(ColorResources.app_color_transparent_primary));
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setAlpha(ringAlpha);
		
		strokePaint = new Paint();
		strokePaint.setColor(AppHelper.getColorRes(ColorResources.app_color_transparent_primary));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setAlpha(ringAlpha);
	}
	
	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.layers.Layer#drawLayer(android.graphics.Canvas)
	 */
	@Override
	public void drawLayer(Canvas canvas) {
		
		if (navController == null) { 
			navController = activity.getNavigationView();
			navController.addGestureListener(this);
		}
		
		if (feedbackVisible) {
			// Switches the canvas to content coordinates, so centerX, centerY and the radius are
			// all in content units.
			canvas.setMatrix(CoordinateTransforms.toAndroidMatrix(navController.getCurrentMatrix()));
			// A 35 dp screen size is converted to content units and halved to give the circle
			// radius.
			float transformedRadius = (float) navController.pixelsToContent(AppHelper.dpToPx(35)) / 2f;
			
			canvas.drawCircle(centerX, centerY, transformedRadius, fillPaint);
			
			float strokeWith = scaleFactor * (float) navController.getRightBoundInContent();
			strokePaint.setStrokeWidth(strokeWith);
			canvas.drawCircle(centerX, centerY, transformedRadius*radiusScale, strokePaint);
		}
	}
	
	private void showAt(Vector2D point)
	{
		if (navController != null) {
			centerX = (float) point.x;
			centerY = (float) point.y;
			feedbackVisible = true;
			postInvalidate();
			navController.postInvalidate();
		}
	}
	
	private void hideAfter(int millis)
	{
		postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (navController != null) {
					// Resetting the ring collapses it before the next show.
					radiusScale = 0;
					feedbackVisible = false;
					navController.postInvalidate();
				}
			}
		}, millis);
	}
	
	final void repeatAt(final Vector2D point)
	{
		// Stops the chain once a hide has run.
		if (!feedbackVisible) return;
		
		postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Each pass multiplies the ring by 0.8 after shortDelay / 50 = 1 ms, so after a
				// double tap it goes 3, 2.4, 1.92 and so on.
				scaleRing(0.8f);
				repeatAt(point);
			}
		}, shortDelay / 50);
	}
	
	private void scaleRing(float factor)
	{
		if (navController != null) {
			radiusScale = radiusScale * factor; 
			postInvalidate();
			navController.postInvalidate();
		}
	}

	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.layers.Layer#setVisible(boolean)
	 */
	@Override
	public boolean setVisible(boolean visible) {
		// Only records the flag returned by isVisible; view visibility is left unchanged.
		this.active = visible;
		return active;
	}

	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.layers.Layer#isVisible()
	 */
	@Override
	public boolean isVisible() {
		return active;
	}

	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.GestureListener#onSingleTapDown(at.ixdavan.bauinf.utils.Vector2D)
	 */
	@Override
	public void onSingleTapDown(Vector2D point) {
		showAt(point);
		
	}

	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.GestureListener#onSingleTapUp(at.ixdavan.bauinf.utils.Vector2D)
	 */
	@Override
	public void onSingleTapUp(Vector2D point) {
		showAt(point);
		// The tap-up shows the circle again and removes it after longDelay, 200 ms.
		hideAfter(longDelay);
	}

	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.GestureListener#onDoubleTap(at.ixdavan.bauinf.utils.Vector2D)
	 */
	@Override
	public void onDoubleTap(Vector2D point) {
		// Sets the ring to its largest size; repeatAt only animates if the circle is already
		// visible from the earlier tap.
		radiusScale = maxScale;
		repeatAt(point);
	}

	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.GestureListener#onLongTap(at.ixdavan.bauinf.utils.Vector2D)
	 */
	@Override
	public void onLongTap(Vector2D point) {
	}

	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.GestureListener#onTouchBegin(at.ixdavan.bauinf.utils.Vector2D)
	 */
	@Override
	public void onTouchBegin(Vector2D point) {
		// nothing here
	}

	/* (non-Javadoc)
	 * @see com.beltavio.android.backend.views.GestureListener#onTouchEnd(at.ixdavan.bauinf.utils.Vector2D)
	 */
	@Override
	public void onTouchEnd(Vector2D point) {
		// Only hides a visible circle, so touches that showed nothing schedule no hide.
		if (feedbackVisible) hideAfter(longDelay);
				
	}
}
