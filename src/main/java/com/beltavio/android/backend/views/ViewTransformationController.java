package com.beltavio.android.backend.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.ObserverList;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ContentPolygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base class for {@link android.view.View}s that support transformation of this views contents.
 * Handles rotation, panning and scaling of a displayed content frame.
 * Concrete instances are responsible for drawing of the content.
 */
public class ViewTransformationController extends RelativeLayout {
	private final static String LOG_TAG = ViewTransformationController.class.getSimpleName();

	/**
	 * Default ratio of the display height that is used for the content (90%). Used to compute
	 * the default center of the viewport.
	 */
	public static double defaultHeightRatio = 0.9;

	/**
	 * The minimum scale of the view. */
	public static double minScale = 0.6;

	/* The lower bound for the x,y offset range */
	private final  int lowerBound = -10;
	/* The upper bound for the x,y offset range */
	private final int upperBound = 10;
	/* The maximum possible pixel value at the x axis (viewport width minus inset) */
	private int rightBound = 0;
	/* Inset for right and bottom bound calculation */
	private final int inset = 10;
	/* The maximum possible pixel value at the y axis (visible viewport height minus inset) */
	private int bottomBound = 0;
	/* The screen to which this navigation controller represents the current positioning at. */
	protected Screen currentScreen = null;
	protected Set<Object> pendingLocks = new HashSet<>();
	// locks released so far, so a waiter that starts waiting after the release does not miss it
	protected final Set<Object> releasedLocks = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

	private NavigationActivity host = null;

	/* Instance that invokes change events for all added gesture listeners for the current
	 * ViewTransformationController */
	ObserverList<GestureListener> gestureListeners = new ObserverList<>(
			new GestureEventDispatcher()
	);

	// Transformation matrices
	private Matrix3x3 currentMatrix = new Matrix3x3();
	private Matrix3x3 savedMatrix = new Matrix3x3();
	private Matrix3x3 localToGlobalMatrix = new Matrix3x3();
	private Matrix3x3 globalToLocalMatrix = new Matrix3x3();

	// initial matrices, backed up after view initialization
	private Matrix3x3 initialCurrentMatrix = null;
	private Matrix3x3 initialSavedMatrix = null;

	private Display display = null;
	boolean pendingMatrixSave = false;
	double translateX = 0f;
	double translateY = 0f;

	private String zoneName = "";
	private int zoneLevel = 0;

	// Content bounds variables
	private List<Vector2D> contentPoints = new ArrayList<>();
	private ContentPolygon viewPolygon = new ContentPolygon(contentPoints, 1.0);
	private ContentPolygon contentBounds = null;
	protected ContentPolygon highlightPolygon = null;
	private float viewHeight = 0f;
	private float viewWidth = 0f;
	private double scale;
	private double contentRotation = 0f;

	boolean touchable = false;
	private UtmCoordinate centerOfContent = null;

	/** Ratio of the total display height that is used to draw visible canvas content. */
	private double visibleHeightRatio = 1.0;
	private boolean localToGlobalSet = false;
	private volatile boolean surfaceReady = false;
	private volatile boolean viewInitialized = false;
	private boolean recentered = false;

	// GESTURE MANAGEMENT
	private ViewGestureListener tapListener;
	private GestureDetector gestureDetector;

	private ScaleGestureListener scaleListener;
	ScaleGestureDetector scaleDetector;

	public ViewTransformationController(Context context, AttributeSet attrs) {
		super(context, attrs);
		host = (NavigationActivity)context;
		display = ((WindowManager)
				context.getSystemService(Context.WINDOW_SERVICE)
		).getDefaultDisplay();
		resetTransform();
		// -- Instantiation of gesture listening functionality --
		tapListener = new ViewGestureListener(this);
		gestureDetector = new GestureDetector(this.getContext(), tapListener,null, true);
		scaleListener = new ScaleGestureListener(this);
		scaleDetector = new ScaleGestureDetector(this.getContext(), scaleListener);
		// For content to be drawn
		this.setWillNotDraw(false);
	}

	/**
	 * Sets the {@link Screen} that this controller concerns.
	 */
	public void setCurrentScreen(Screen screen) {
		currentScreen = screen;
	}

	public void resetTransform() {
		localToGlobalMatrix = new Matrix3x3();
		globalToLocalMatrix = new Matrix3x3();
		recentered = false;
		viewHeight = display.getHeight();
		viewWidth = display.getWidth();
		// The bounds follow the display until the first draw takes them from the canvas, so a zoom
		// made before that draw does not divide by a zero width.
		bottomBound = (int)(viewHeight * getVisibleHeightRatio()) - inset;
		rightBound = (int)viewWidth - inset;

		// Create Matrix with initial mirror transformation

		scale = 10000.0 / viewHeight;
		double[] matInit = new double[]{
				scale, 0f,
				0f, -scale,
				viewWidth / 2f, viewHeight / 2f
		};

		// currentMatrix and savedMatrix get separate copies of the same values, so that later
		// gestures can change the current matrix while the saved one stays as the base.
		currentMatrix = new Matrix3x3(matInit);
		savedMatrix = new Matrix3x3(matInit);
		backupMatrices();
		contentRotation = 0;
	}

	private void backupMatrices(){
		initialCurrentMatrix = new Matrix3x3(currentMatrix);
		initialSavedMatrix =  new Matrix3x3(savedMatrix);
	}

	/**
	 * currentMatrix gets a copy of the current backup, while savedMatrix shares
	 * the backup instance itself, so later in-place writes to savedMatrix also change the backup.
	 */
	private void restoreMatrices(){
		currentMatrix = new Matrix3x3(initialCurrentMatrix);
		savedMatrix = initialSavedMatrix;
	}

	/**
	 * @return the current transformation matrix.
	 */
	public Matrix3x3 getCurrentMatrix() {
		return currentMatrix;
	}

	/**
	 * Sets a local to global transformation matrix that is available for this instance in order
	 * to facilitate transformations between screen coordinate system and contents coordinate system.
	 *
	 * @param localToGlobalMatrix local to global matrix that has already been adjusted by the
	 *                            proper transformation offsets as to facilitate that the local
	 *                            origin of the content corresponds with the upper left corner
	 *                            of the display.
	 */
	public void setMatrixLocalToGlobalTranslation(Matrix3x3 localToGlobalMatrix) {
		localToGlobalSet = true;
		recentered = false;

		setTouchable(true);
		this.localToGlobalMatrix = new Matrix3x3(localToGlobalMatrix);
		// The inverse is taken from the argument, not from the stored copy, which holds the same
		// values.
		globalToLocalMatrix = localToGlobalMatrix.inverse();
	}

	/**
	 * @return Local to global matrix valid for this instance.
	 */
	public boolean hasLocalToGlobalMatrix(){
		return localToGlobalSet;
	}

	public Matrix3x3 getLocalToGlobalMatrix(){
		return localToGlobalMatrix;
	}

	private void applyMatrix(Matrix3x3 matrix){
		currentMatrix = new Matrix3x3(matrix);
		savedMatrix = new Matrix3x3(matrix);
	}


	/**
	 * Entries (0,2) and (1,2) hold the translation of the affine matrix; the saved matrix is
	 * updated at once so that the next gesture starts from this position.
	 */
	private void setTranslation(double transX, double transY) {
		currentMatrix.setEntry(0, 2, transX);
		currentMatrix.setEntry(1, 2, transY);
		savedMatrix = new Matrix3x3(currentMatrix);
	}

	/**
	 * The offset is subtracted, so a positive argument moves the content toward lower pixel
	 * values.
	 */
	private void translateBy(double translateX, double translateY) {
		float currentTranslateX = getContentTranslationX();
		float currentTranslateY = getContentTranslationY();
		setTranslation(currentTranslateX - translateX, currentTranslateY - translateY);
	}

	/**
	 * The scale is the length of the first column, which stays correct while the matrix also holds
	 * a rotation, e.g. scale 2 rotated by 90 degrees gives entries 0 and 2 and a result of 2.
	 */
	protected float computeScale(Matrix3x3 refMatrix){
		double scaleX = refMatrix.getEntry(0, 0);
		double skewY = refMatrix.getEntry(1, 0);
		return (float)Math.sqrt(scaleX*scaleX + skewY*skewY);
	}

	public float getScale() {
		return computeScale(currentMatrix);
	}

	protected float getContentTranslationX() {
		return (float) currentMatrix.getEntry(0, 2);
	}

	protected float getContentTranslationY() {
		return (float) currentMatrix.getEntry(1, 2);
	}


	// ==================================================
	// UI EVENT HANDLING
	// ==================================================

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(touchable) {
			// Both detectors see every event, so one stream can drive taps and pinch scaling at
			// the same time.
			gestureDetector.onTouchEvent(event);
			scaleDetector.onTouchEvent(event);

			// Dispatch touch end events to the gesture listeners
			int action = event.getAction();
			int actionMasked = action & event.ACTION_MASK;
			switch (actionMasked) {
				case MotionEvent.ACTION_UP:
					// A gesture that changed currentMatrix sets pendingMatrixSave; only on release
					// does the result become the new base in savedMatrix.
					if (pendingMatrixSave) {
						savedMatrix = new Matrix3x3(currentMatrix);
					}
					pendingMatrixSave = false;

					Vector2D point = screenToPoint(event.getX(), event.getY());
					gestureListeners.dispatch(GestureEvent.TOUCH_END, point);
					break;
			}
		}
		// The event is always consumed, even when not touchable, so it never reaches views behind
		// this one.
		return true;
	}

	public void addGestureListener(GestureListener listener) {
		gestureListeners.add(listener);
	}

	public void removeGestureListener(GestureListener listener) {
		gestureListeners.remove(listener);
	}


	// ==================================================
	// TRANSLATION METHODS
	// ==================================================

	public void setZoomAndPan(double newScaleFactor, double pivotX, double pivotY) {
		// The transformation is only applied while the surface and the view are not both ready;
		// once both flags are set, calls here have no effect.
		if(!(surfaceReady && viewInitialized)){
			translateX = pivotX;
			translateY = pivotY;
			currentMatrix = new Matrix3x3(savedMatrix);
			Matrix3x3 OriginTranslation = new Matrix3x3();
			OriginTranslation.setEntry(0, 2, translateX);
			OriginTranslation.setEntry(1, 2, translateY);
			Matrix3x3 OriginTranslationInv = OriginTranslation.inverse();
			Matrix3x3 scaling = new Matrix3x3();
			scaling.setEntry(0, 0, newScaleFactor);
			scaling.setEntry(1, 1, newScaleFactor);
			// Scaling about a pivot: move the pivot to the origin, scale, and move it back, all
			// applied after the saved matrix. The pivot pixel stays fixed on screen.
			currentMatrix = OriginTranslation.multiplyBy(scaling)
					.multiplyBy(OriginTranslationInv).multiplyBy(currentMatrix);
			invalidate();
		}
	}

	/**
	 * Changes current view position by the exact offset needed in order to center on the given
	 * position on current display.
	 *
	 * @param position UtmCoordinate that should be centered on display.
	 * @return True, if the scrolled offset was non-zero on both axes.
	 */
	public boolean scrollToPosition(UtmCoordinate position) {
		return scrollTowardPosition(position, 1);
	}

	/**
	 * Scrolls to the given position by adding the offset from current display position
	 * to the given position scaled with a certain divisor.
	 *
	 * @param position UtmCoordinate that should be centered on display.
	 * @param divisor  Integer by which the offset to the position is divided before scrolling by. A
	 *                 divisor of 1 will have the same effect as invoking
	 *                 {@link com.beltavio.android.backend.views.ViewTransformationController#scrollToPosition(UtmCoordinate)}.
	 * @return True, if the scrolled offset was non-zero on both axes.
	 */
	private boolean scrollTowardPosition(UtmCoordinate position, int divisor) {
		// Scroll by offset that can be divided by divisor
		double[] offset = getOffsetToPosition(position);
		// The offset runs from the center to the target, so it is negated before scrolling, and
		// integer division by divisor makes larger divisors take smaller steps.
		offset[0] = -offset[0] / divisor;
		offset[1] = -offset[1] / divisor;
		scrollByOffset(offset[0], offset[1]);
		// An offset that is zero on just one axis also returns false, which ends a running
		// animation.
		return (offset[0] != 0d && offset[1] != 0d);
	}

	/**
	 * Centers the displayed area around the given position.
	 *
	 * @param position UtmCoordinate that represents the center of the new display area.
	 */
	public void centerOnPosition(UtmCoordinate position) {
		animateToPosition(position, currentScreen, null);
	}

	/**
	 * Scrolls to the given position just like {@link
	 * com.beltavio.android.backend.views.ViewTransformationController#scrollToPosition(UtmCoordinate)},
	 * but incrementally with intermediate steps that are executed after a short delay -
	 * resulting in an animated display.
	 *
	 * @param position UtmCoordinate that should be centered on display.
	 */
	public void animateToPosition(final UtmCoordinate position, final Screen scr, final Object responseLock) {
		if (position != null) {
			UtmCoordinate centerPosition = isViewInitialized() ?
					getVisibleCenterPosition() : getCenterPosition();
			double distance = distanceBetween(centerPosition, position);
			// Double.MAX_VALUE as the first target distance makes sure the first step always
			// passes the distance check.
			final double targetDistance = Double.MAX_VALUE;
			animateStep(position, distance, targetDistance, currentScreen, responseLock);
		}
	}

	/**
	 * Performs one animation step for the navigation view scroll animation.
	 */
	private synchronized void animateStep(final UtmCoordinate currentPos, final double distanceTo,
	                         final double targetDistance, final Screen scr, final Object responseLock) {
		// A lock no longer in pendingLocks, or a change of screen, stops the animation; waiting
		// threads are still notified so they do not block.
		if((responseLock!=null && !pendingLocks.contains(responseLock)) || !scr.equals(currentScreen)){
			// ignore request, our process has been interrupted or the referenced scene is no longer current
			releaseLock(responseLock);
			return;
		}
		UtmCoordinate iterPosition = isViewInitialized() ? getVisibleCenterPosition(): getDefaultCenterPosition();
		double distance = distanceBetween(iterPosition, currentPos);
		if(distance < targetDistance) {
			// Step towards target and repeat until the distance to the center position starts
			// to increase again
			Vector2D offsetToPos = iterPosition.offsetTo(currentPos);
			// Each step moves 20% of the remaining distance to the target, so the gap shrinks by a
			// factor of 0.8 per step.
			double scrollFactor = 0.2f;
			UtmCoordinate nextPos = new UtmCoordinate(
					iterPosition.getEasting() + (offsetToPos.x * scrollFactor),
					iterPosition.getNorthing() + (offsetToPos.y * scrollFactor),
					iterPosition.getZoneLetter(),
					iterPosition.getZoneNumber()
			);
			final double distanceFromTarget = distance;
			// Another step is posted only while the scroll moved on both axes, the remaining
			// distance after this step is above 1% of the starting distance, and the view is not
			// fully ready; otherwise the view jumps straight to the target.
			if(scrollToPosition(nextPos) && Math.abs((0.8f * distanceFromTarget) / distanceTo) > 1*0.01 &&
					(!isSurfaceReady() || !isViewInitialized())) {
				Handler handler = AppHelper.getUiHandler();
				// Without a UI handler no step is posted, and the lock is not released on this
				// path.
				if (handler != null){
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							animateStep(currentPos, distanceTo, distanceFromTarget, scr, responseLock);
						}
					}, 50);
				}
			} else {
				scrollToPosition(currentPos);
				releaseLock(responseLock);
			}
		} else {
			scrollToPosition(currentPos);
			releaseLock(responseLock);
		}
	}

	/**
	 * Notify the waiting parties of processing completion by notifying all waiting threads
	 * of the objects monitor.
	 */
	protected void releaseLock(Object lock) {
		if(lock != null) {
			// notifyAll requires holding the monitor of the lock, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (lock) {
				releasedLocks.add(lock);
				lock.notifyAll();
			}
		}
	}

	/**
	 * Changes current position of the display by the given number of pixels on both axes, where
	 * the x axis points to the right and the y axis points down from the display origin.
	 *
	 * @param x X coordinate of offset.
	 * @param y Y coordinate of offset.
	 */
	final void scrollByOffset(double x, double y) {
		// Once the view is initialized and the surface is ready, only the vertical offset is
		// applied and horizontal scrolling is suppressed.
		translateBy(viewInitialized && surfaceReady ? 0.0f : x, y);
		invalidate();
	}

	/**
	 * The distance between two UtmCoordinates in pixel space of the currently active transformation
	 * matrix.
	 *
	 * @param coordinate1 First coordinate to compute the distance between
	 * @param coordinate2 Second coordinate to compute the distance between
	 * @return Distance in pixels.
	 */
	private double distanceBetween(UtmCoordinate coordinate1, UtmCoordinate coordinate2) {
		double[] diff = getOffsetBetween(coordinate1, coordinate2);
		return Math.hypot(diff[0], diff[1]);
	}

	/**
	 * Zooms the content to a certain scale with the center of the visible area as pivot point.
	 *
	 * @param newScale New scale value by which the view should be scaled - relative to the
	 *                 saved view transformation.
	 */
	public void zoomAtCenter(double newScale) {
		int[] centerPixel = getVisibleCenterPixel();
		setZoomAndPan(newScale, centerPixel[0], centerPixel[1]);
		// The zoomed matrix becomes the new base, so the next zoom is relative to it.
		savedMatrix = new Matrix3x3(currentMatrix);
	}

	/**
	 * The saved transformation matrix that the current transformation is based on.
	 *
	 * @return The saved {@link Matrix3x3}.
	 */
	public Matrix3x3 getSavedMatrix() {
		return savedMatrix;
	}

	/**
	 * Sets geographical zone information for transformations between pixel and position and
	 * vice versa.
	 *
	 * @param zoneName  UTM zone letter.
	 * @param zoneLevel UTM zone number.
	 */
	public void setZoneInfo(String zoneName, int zoneLevel) {
		this.zoneName = zoneName;
		this.zoneLevel = zoneLevel;
	}

	/**
	 * Sets whether controller should block touch events or allow them to be passed through to
	 * widgets.
	 *
	 * @param touchable Whether touch events should be triggered by the controller and regular
	 *                  touch event handling should not occur.
	 */
	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	/**
	 * @return Whether the controller handles touch events receive by this view or passes
	 * them through to other widgets - and performs handling code for certain touch events.
	 */
	public boolean isTouchable() {
		return touchable;
	}


	// ==================================================
	// GEOMETRY CALCULATION
	// ==================================================

	public double getRightBoundInContent(){
		return pixelsToContent(getRightBound());
	}

	public boolean isInsideBounds(double lx, double rx, double ty, double by) {
		// Checks the given range against the pixel viewport from inset to rightBound and
		// bottomBound.
		return rightBound >= lx && inset <= rx && bottomBound >= ty && inset <= by;
	}

	public boolean overlapsView(double lx, double rx, double ty, double by) {
		boolean overlaps = true;
		float l = viewPolygon.getMinX();
		float r = viewPolygon.getMaxX();
		float t = viewPolygon.getMinY();
		float b = viewPolygon.getMaxY();

		// The range overlaps the view polygon unless it lies wholly on one side of it on
		// either axis.
		if (l >= lx && l >= rx) {
			overlaps = false;
		} else if (r <= lx && r <= rx) {
			overlaps = false;
		}

		if (t >= ty && t >= by) {
			overlaps = false;
		} else if (b <= ty && b <= by) {
			overlaps = false;
		}
		return overlaps;
	}

	private boolean needsRecentering(double lx, double rx, double ty, double by) {
		double contentHeightPixels = Math.abs(pixelsToContent(getBottomBound()) - (by - ty));
		double visibleHeight = Math.abs(by - viewPolygon.getMaxY());
		// Recentering is needed when the bottom of the range reaches below the visible polygon and
		// the content height is at least the visible gap.
		return by >= viewPolygon.getMaxY() && contentHeightPixels >= visibleHeight;
	}

	public double pixelsToContent(int theNumber){
		return (double) theNumber / getScale();
	}

	/**
	 * Returns the angle that canvas content is rotated in radians.
	 *
	 * @return The rotation angle of displayed content.
	 */
	public double getContentRotation() {
		return contentRotation;
	}

	/**
	 * Sets the rotation of the content to the given angle in degrees.
	 *
	 * @param degrees The rotation angle to be applied to the displayed content.
	 */
	public void setContentRotation(double degrees) {
		final double radians = Math.toRadians(degrees);
		final UtmCoordinate center = getVisibleCenterPosition();
		// The rotation is applied as a difference from the current angle, so repeated calls with
		// the same degrees do not add up.
		double diffRadians = contentRotation - radians;

		Matrix3x3 transl = new Matrix3x3();
		transl.setEntry(0, 2, getContentTranslationX());
		transl.setEntry(1, 2, getContentTranslationY());
		Matrix3x3 translInv = transl.inverse();

		// The translation is removed, the rotation is added, and the translation is put back, so
		// the rotation happens about the current offset and not the screen origin.
		Matrix3x3 combinedMat = new Matrix3x3(currentMatrix).multiplyBy(translInv);

		double[] matRot = new double[]{
				Math.cos(diffRadians), Math.sin(diffRadians) * (-1f),
				Math.sin(diffRadians), Math.cos(diffRadians),
				0f, 0f
		};

		Matrix3x3 rotMatrix = new Matrix3x3(matRot);
		combinedMat = combinedMat.multiplyBy(rotMatrix).multiplyBy(transl);
		applyMatrix(combinedMat);
		// After rotating, the old visible center is scrolled back into view on the UI thread,
		// which can run after contentRotation below has been updated.
		AppHelper.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						scrollToPosition(center);
					}
				}
		);
		contentRotation = radians;
	}


	public Vector2D positionToPoint(UtmCoordinate position){
		return new Vector2D(CoordinateTransforms.transformLocation(position, localToGlobalMatrix));
	}

	public UtmCoordinate pointToPosition(Vector2D point){
		double[] utmLocation = CoordinateTransforms.transformPoint(
				point.x, point.y, globalToLocalMatrix);
		UtmCoordinate result = new UtmCoordinate(utmLocation[0], utmLocation[1], zoneName, zoneLevel);

		// Set altitude in case there is no valid value
		if(!result.hasAltitude()){ result.setAltitude(0); }
		return result;
	}

	/**
	 * Transform screen coordinates to point
	 *
	 * @return a location for the point
	 */
	public Vector2D screenToPoint(float touchX, float touchY) {
		// The touch coordinates are cut down to whole pixels before the inverse transform.
		return new Vector2D(CoordinateTransforms.transformPointInverse((int) touchX, (int) touchY, currentMatrix));
	}

	/**
	 * Transform point to screen coordinates.
	 *
	 * @param location The position must be on screen
	 * @return an array of screen coordinates x and y respectively
	 */
	public int[] pointToScreen(Vector2D location) {
		return CoordinateTransforms.toPixelPoint(location.x, location.y, currentMatrix);
	}

	/**
	 * Transforms screen coordinates into a {@link at.ixdavan.bauinf.utils.UtmCoordinate}
	 * relative to the provided navigation zone, using the current transformation matrix.
	 *
	 * @param xPixel The x coordinate of the screens pixel
	 * @param yPixel The y coordinate of the screens pixel
	 * @return UtmCoordinate for the provided pixel coordinates
	 */
	public UtmCoordinate screenToPosition(int xPixel, int yPixel) {
		double[] utmLocation = CoordinateTransforms.transformIndexPoint(
				xPixel, yPixel, currentMatrix, globalToLocalMatrix);
		UtmCoordinate result = new UtmCoordinate(utmLocation[0], utmLocation[1], zoneName, zoneLevel);

		// Set altitude in case there is no valid value
		if(!result.hasAltitude()){ result.setAltitude(0); }
		return result;
	}

	/**
	 * Transforms location coordinates specified by a {@link UtmCoordinate} into screen
	 * pixel coordinates using the current transformation matrix.
	 */
	public int[] positionToScreen(UtmCoordinate location) {
		return CoordinateTransforms.transformToPixelInts(
				location, currentMatrix, localToGlobalMatrix
		);
	}

	/**
	 * Compute the screen pixel offset between the current center of the display and a given UTM
	 * coordinate.
	 *
	 * @param toLoc The location to compute the offet to.
	 * @return Offset between current center pixel and the location, zero if either the
	 * center or the given location is null.
	 */
	public double[] getOffsetToPosition(UtmCoordinate toLoc) {
		UtmCoordinate curCenterLoc = isViewInitialized() ? getVisibleCenterPosition() : getDefaultCenterPosition();
		return getOffsetBetween(curCenterLoc, toLoc);
	}

	public double[] getOffsetBetween(UtmCoordinate pointOne, UtmCoordinate pointTwo){
		double[] offset = new double[2];
		// A null on either side gives a zero offset, which scrollTowardPosition reports as no
		// movement.
		if(pointOne == null || pointTwo == null){
			offset[0] = 0.0f;
			offset[1] = 0.0f;
		} else {
			// Each pixel coordinate comes from a separate transform call; both points are rounded
			// to whole pixels before subtracting.
			int oneX = CoordinateTransforms.transformToPixelInts(
					pointOne, currentMatrix, localToGlobalMatrix
			)[0];
			int oneY = CoordinateTransforms.transformToPixelInts(
					pointOne, currentMatrix, localToGlobalMatrix
			)[1];
			int twoX = CoordinateTransforms.transformToPixelInts(
					pointTwo, currentMatrix, localToGlobalMatrix
			)[0];
			int twoY = CoordinateTransforms.transformToPixelInts(
					pointTwo, currentMatrix, localToGlobalMatrix
			)[1];
			offset = subtractPoints(new int[]{
					oneX,
					oneY
			}, new int[]{twoX, twoY});
		}
		return offset;
	}

	public double[] subtractPoints(int[] pointOne, int[] pointTwo){
		return new double[]{pointOne[0] - pointTwo[0], pointOne[1] - pointTwo[1]};
	}

	/**
	 * @return The current center of the viewport as {@link at.ixdavan.bauinf.utils.UtmCoordinate}.
	 */
	public UtmCoordinate getCenterPosition() {
		int[] rect = getCenterPixel();
		return screenToPosition(rect[0], rect[1]);
	}

	/**
	 * @return The pixel coordinates of the current center of the viewport.
	 */
	public int[] getCenterPixel() {
		int centerX = (int)viewWidth / 2;
		int centerY = (int)viewHeight / 2;
		int[] rect = new int[]{ centerX, centerY };
		return rect;
	}

	/**
	 * @return The center of the current visible area.
	 */
	public UtmCoordinate getVisibleCenterPosition() {
		int[] rect = getVisibleCenterPixel();
		return screenToPosition(rect[0], rect[1]);
	}

	/**
	 * The center of the current visible area.
	 *
	 * @return The current center pixel.
	 */
	public int[] getVisibleCenterPixel() {
		int[] rect = getCenterPixel();
		// Only the y center is scaled, e.g. with height 2000 and ratio 0.9 the center y is 1000 *
		// 0.9 = 900.
		rect[1] *= getVisibleHeightRatio();
		return rect;
	}

	/**
	 * @return The {@link at.ixdavan.bauinf.utils.UtmCoordinate} that represents the default
	 * center of the viewport.
	 */
	public UtmCoordinate getDefaultCenterPosition(){
		int[] rect = getDefaultCenterPixel();
		return screenToPosition(rect[0], rect[1]);
	}

	/**
	 * @return The default center of the viewport, computed with the default height ratio.
	 */
	public int[] getDefaultCenterPixel(){
		int[] rect = getCenterPixel();
		rect[1] *= defaultHeightRatio;
		return rect;
	}

	/**
	 * Sets the ratio of the display height that is actually used to display the content.
	 *
	 * @param heightRatio The ratio in-between 0.0 and 1.0.
	 */
	public void setVisibleContentHeightToDisplayHeightRatio(double heightRatio){
		visibleHeightRatio = heightRatio;
		recentered = false;
		if(isSurfaceReady()){
			host.getNavigationView().setCenterOfContent((UtmCoordinate) null);
		}
		postInvalidate();
	}

	/**
	 * @return The percentage of the screen height that is in use for content display.
	 */
	public double getVisibleHeightRatio(){
		return visibleHeightRatio;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Update bounding box dimensions
		viewHeight = canvas.getHeight();
		// Bounds are taken from the canvas on each draw, which can differ from the display size
		// read in resetTransform; e.g. height 2000, ratio 0.9 and inset 10 give bottomBound 1790.
		bottomBound = (int)(viewHeight * getVisibleHeightRatio()) - inset;
		viewWidth = canvas.getWidth();
		rightBound = (int)viewWidth - inset;
		updateContentBounds();

		super.onDraw(canvas);
	}

	private void updateContentBounds() {
		// Update the local bounds of the navigation view
		if(localToGlobalSet){
			// The list is reused and refilled from the four viewport corners in screen order;
			// viewPolygon was built on the same list.
			contentPoints.clear();
			contentPoints.add(screenToPoint(inset, inset));
			contentPoints.add(screenToPoint(rightBound, inset));
			contentPoints.add(screenToPoint(rightBound, bottomBound));
			contentPoints.add(screenToPoint(inset, bottomBound));
			viewPolygon.setVertices(contentPoints);

			if(isSurfaceReady() && contentBounds != null){
				// While recentering is needed the current matrices are backed up; once it is no
				// longer needed, the last backup is restored a single time.
				if (needsRecentering(contentBounds.getMinX(), contentBounds.getMaxX(), contentBounds.getMinY(), contentBounds.getMaxY())) {
					recentered = true;
					backupMatrices();
				}else if (recentered) {
					restoreMatrices();
					postInvalidate();
				}
			}
		}
	}

	/**
	 * @return The right bound of the view port in pixels.
	 */
	public int getRightBound(){ return rightBound; }

	/**
	 * @return The bottom bound of the view port in pixels.
	 */
	public int getBottomBound() {
		return bottomBound;
	}

	public int getViewWidthPx(){
		return (int)viewWidth;
	}

	public int getDefaultHeightPx(){
		return (int)(viewHeight * defaultHeightRatio);
	}

	/**
	 * Sets the {@link com.beltavio.android.backend.utils.ContentPolygon} that represents the
	 * bounding rectangle of the drawn content area which is used to do bounds calculations.
	 *
	 * @param bounds The ContentPolygon that defines the bounding rectangle of the content
	 *               to be drawn in local canvas coordinates.
	 */
	public void setContentBoundsLocalPolygon(ContentPolygon bounds) {
		contentBounds = bounds;
	}


	// ==================================================
	// DRAWING
	// ==================================================

	/**
	 * Draws the bounds of the contents and the view.
	 */
	protected void drawDebugOverlay(Canvas canvas) {
		if(localToGlobalSet){
			canvas.save();
			// Drawing uses the current matrix of the host navigation view, not this instance's
			// matrix.
			canvas.setMatrix(CoordinateTransforms.toAndroidMatrix(
					host.getNavigationView().getCurrentMatrix()));

			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(1f);
			paint.setAlpha(100);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(viewPolygon, paint);

			// If we have surface bounds, draw contents and viewport
			if (contentBounds != null) {
				paint = new Paint();
				paint.setColor(Color.RED);
				paint.setStrokeWidth(1f);
				paint.setAlpha(100);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(contentBounds, paint);
			}

			if (highlightPolygon != null) {
				paint = new Paint();
				paint.setColor(Color.MAGENTA);
				paint.setStrokeWidth(1f);
				paint.setAlpha(100);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(highlightPolygon, paint);
			}
			canvas.restore();
		}
	}

	private void setCenterOfContent(UtmCoordinate location) {
		centerOfContent = location;
	}

	public UtmCoordinate getCenterOfContent() {
		return centerOfContent;
	}

	public void setCenterOfContentCoordinate(UtmCoordinate coord, boolean override) {
		// An existing center is only replaced when override is true.
		if (getCenterOfContent() == null || override) {
			setCenterOfContent(coord);
		}
	}

	protected void setSurfaceReady(boolean ready) {
		surfaceReady = ready;
	}

	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	public synchronized boolean isViewInitialized() {
		return viewInitialized;
	}

	public synchronized void setViewInitialized(boolean initialized) {
		viewInitialized = initialized;
		if (viewInitialized) {
			// The matrices at initialization become the backup that restoreMatrices later returns
			// to.
			backupMatrices();
			recentered = true;
		}
		Log.d(LOG_TAG, "View intialized: " + initialized);
		if(isSurfaceReady()) {
			Log.d(LOG_TAG, "Unlocking touch after view intialization");
			// Touch is only switched here if the surface is ready.
			setTouchable(viewInitialized);
		}
	}

	public enum GestureEvent {
		/* A single tap down on the content area of the view. The payload is the touched
		 * coordinate. */
		SINGLE_TAP_DOWN,

		/* The release of a single tap on the content area of the view. The payload is the
		 * touched coordinate. */
		SINGLE_TAP_UP,

		/* A double tap on the content area of the view. */
		DOUBLE_TAP,

		/* A long tap in the content area of the view. */
		LONG_TAP,

		/* A touch action with a pointer that corresponds to an ACTION_DOWN motion event. */
		TOUCH_BEGIN,

		/* The release of a touch action with a pointer that corresponds to an ACTION_UP
		 * motion event.  */
		TOUCH_END
	}
}
