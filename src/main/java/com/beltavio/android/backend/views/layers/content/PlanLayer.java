/*
 * Draws a floor plan's shapes and outlines over the map in the navigation view's current
 * transform. setPlan builds an AreaBounds from a floor's children on a background task and
 * computes a UTM position for the plan centre. It publishes plan and planBounds under the layer's
 * lock unless another floor was requested meanwhile. drawLayer, called with the owner's canvas,
 * fetches the navigation view lazily. When a plan exists, it fills and strokes each shape and
 * strokes each polygon whose bounds overlap the view.
 */
package com.beltavio.android.backend.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.plan.AreaBounds;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ContentPolygon;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.CoordinateTransforms;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;

import java.util.ArrayList;
import java.util.List;

public class PlanLayer  extends View implements Layer {
	private static final String TAG = PlanLayer.class.getSimpleName();
	
	protected Bitmap bitmap;
    protected Canvas canvas;
    NavigationActivity host = null;
    private BELTAVIONavigationViewController navigationController = null;
    private boolean visible = true;
    /**
     * Volatile so the drawing thread sees the plan written by the background task. It changes
     * together with planBounds inside the lock in setPlan.
     */
    protected volatile AreaBounds plan = null;
    /**
     * Holds the floor most recently passed to setPlan; each background task compares against it to
     * drop results for an older floor.
     */
    private volatile Floor currentFloor = null;
    /**
     * Holds the global UTM position of the plan centre, published together with plan.
     */
    UtmCoordinate planBounds = null;
    /**
     * Static, so it is shared by all PlanLayer instances; this class reads it only for debug
     * marker sizes and never assigns it.
     */
    protected volatile static float scale = 1.0f;
    /**
     * Passed into AreaBounds.addAreas for each new plan; this class never changes it itself.
     */
    volatile List<AreaBounds> otherPlans = new ArrayList<AreaBounds>();
	
	/**
	 * The canvas is scaled by 1/plan scale, so these stroke widths and text sizes are in plan
	 * units: white 10-unit shape borders, fills in the plan background colour, and 50-unit polygon
	 * outlines.
	 */
	private final Paint strokePaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint outlinePaint = new Paint();
	
	public PlanLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a NavigationActivity, or the cast throws ClassCastException.
		host = (NavigationActivity)context;
	    initPaints();
	    // Content is drawn only through drawLayer onto the caller's canvas, not in the view's own
	    // draw pass.
	    setWillNotDraw(true);
	}
	
	private void initPaints() {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(AppHelper.getColorRes(ColorResources.plan_background_color));
        fillPaint.setAlpha(255);

        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(10f);
        strokePaint.setTextSize(10f);
        strokePaint.setAntiAlias(true);
        
		// Copies the fill colour after it has been set, so the outline matches the fill; moving
		// this above the fill setup would change the outline colour.
		outlinePaint.setColor(fillPaint.getColor());
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(50);
	}
	
	/**
     * Sets the plan to the given floor and calculates it's scaled bounds.
     *
     * @param floor
     *            the floor which represents the plan
     */
    public void setPlan(final Floor floor) {
        // currentFloor is written before the task starts, so a task that finishes after a newer
        // setPlan sees the mismatch and discards its result.
        currentFloor = floor;
        if (floor != null) {
            AppHelper.runBackgroundTask(new Runnable() {
            	// TODO check if this works with UTM coordinates
                @Override
                public void run() {
                    try {
                        final AreaBounds newPlan = new AreaBounds(floor.getLabel());
                        newPlan.addAreas(floor.getChildren(),otherPlans);

                        // get center position of plan
                        double mapCenterX = newPlan.getCenter().x / newPlan.getScale();
                        // Centre coordinates are divided by the plan scale to get map units.
                        // Example: a centre x of 5000 at scale 100 gives 50.
                        double mapCenterY = newPlan.getCenter().y / newPlan.getScale();

                        // The global position of local point (0, 0) is offset by the plan centre,
                        // keeping its zone. Example: easting 600000 plus 50 gives 600050.
                        final UtmCoordinate mapBounds = host.getNavigationView().pointToPosition(new Vector2D(0, 0));
                        final UtmCoordinate newBounds = new UtmCoordinate(
                        		mapCenterX + mapBounds.getEasting(),
                        		mapCenterY + mapBounds.getNorthing(),
                        		mapBounds.getZoneLetter(),
                        		mapBounds.getZoneNumber());

                        // Checking and publishing under the same lock as the null branch keeps
                        // plan and planBounds consistent. It also stops a stale task from
                        // overwriting a newer plan or a reset.
                        synchronized (PlanLayer.this) {
                            if (currentFloor != floor) {
                                return;
                            }
                            plan = newPlan;
                            planBounds = newBounds;
                        }

                        // Runs outside the lock, after publishing, and passes the plan centre to
                        // the activity.
                        host.setCurrentPointIfMissing(newBounds, false);
                    } catch (Exception e) {
                        // Errors are only printed; the previous plan is then kept.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // if floor set to null, so do the plan and planbounds
            // otherwise will get some inconsistent behavior in the relative to map shapes
            synchronized (this) {
                plan = null;
                planBounds = null;
            }
        }
    }
    
    public void clearPlan() {
        // Clears only plan, outside the lock; planBounds and currentFloor keep their values. A
        // task still running for currentFloor can therefore publish a plan afterwards.
        plan = null;
        BackgroundService.getBackendConnection().getPictureLoader().setCurrentPictureId(null);
    }

    @Override
    public void drawLayer(Canvas canvas) {
        // Caches the navigation view on the first non-null lookup; nothing is drawn until it
        // exists.
        if (this.navigationController != null || (this.navigationController = host.getNavigationView())!= null) {
        	drawPlan(canvas);
		}
    }

    private void drawPlan(Canvas canvas) {
        if (plan != null) {
        	// Replaces the canvas matrix with the navigation view's current matrix, then scales by
        	// 1/plan scale so shapes in plan units land in map units. Example: scale 100 gives
        	// planScale 0.01, so x 5000 draws at 50.
        	canvas.setMatrix(CoordinateTransforms.toAndroidMatrix(this.host.getNavigationView().getCurrentMatrix()));
        	
            float planScale = (float) (1 / plan.getScale());
            canvas.scale(planScale, planScale);
            List<ContentPolygon> shapes = plan.getShapes();
            if (shapes != null) {
                int shapesSize = shapes.size();
                for (int i = 0; i < shapesSize; i++) {
                    ContentPolygon shape = shapes.get(i);
                    // Bounds are multiplied by planScale to get map units, and shapes outside the
                    // visible bounds (in map units, x range then y range) are skipped.
                    if (navigationController.overlapsView(shape.getMinX() * planScale, shape.getMaxX() * planScale, shape.getMinY()
                            * planScale, shape.getMaxY()
                            * planScale)) {
                        // The fill goes first so the white border is painted over the fill's edge.
                        canvas.drawPath(shape, fillPaint);
                        canvas.drawPath(shape, strokePaint);
                    }
                }
            }

            List<ContentPolygon> polygons = plan.getPolygons();
            if (polygons != null) {
                int polygonSize = polygons.size();
                for (int i = 0; i < polygonSize; i++) {
                    ContentPolygon polygon = polygons.get(i);
                    // Polygons use the same overlap test as shapes but get only the wide outline.
                    if (navigationController.overlapsView(polygon.getMinX() * planScale, polygon.getMaxX() * planScale, polygon.getMinY()
                            * planScale, polygon.getMaxY()
                            * planScale)) {
                        canvas.drawPath(polygon, outlinePaint);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void drawDebugMarkers(Canvas canvas, float mapCenterX, float mapCenterY) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.BLUE);

        // draw individual marker
        canvas.drawCircle((float) getPlanLowerLeft().x, (float) getPlanLowerLeft().y, 5 / scale,
                fillPaint);
        canvas.drawCircle((float) getPlanLowerRight().x, (float) getPlanLowerRight().y, 5 / scale,
                fillPaint);
        canvas.drawCircle((float) getPlanUpperLeft().x, (float) getPlanUpperLeft().y, 5 / scale,
                fillPaint);
        canvas.drawCircle((float) getPlanUpperRight().x, (float) getPlanUpperRight().y, 5 / scale,
                fillPaint);
        canvas.drawCircle((float) getPlanCenter().x, (float) getPlanCenter().y, 5 / scale,
                fillPaint);

        float textSize = 10 / scale;
        // draw coordinates from markers
        fillPaint.setTextSize(textSize);
        fillPaint.setColor(Color.GREEN);
        fillPaint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText("ScCenter@ x" + mapCenterX + ", y" + mapCenterY, mapCenterX, mapCenterY - 5 - textSize,
                fillPaint);
        fillPaint.setColor(Color.BLUE);
        canvas.drawText("LU minX" + getPlanUpperLeft().x + ", minY" + getPlanUpperLeft().y, (float) getPlanUpperLeft().x,
                (float) getPlanUpperLeft().y - 13 - textSize, fillPaint);
        canvas.drawText("LL maxX" + getPlanLowerRight().x + ", minY" + getPlanLowerRight().y, (float) getPlanLowerRight().x,
                (float) getPlanLowerRight().y + 30 + textSize, fillPaint);
        canvas.drawText("RL maxX" + getPlanLowerLeft().x + ", maxY" + getPlanLowerLeft().y, (float) getPlanLowerLeft().x,
                (float) getPlanLowerLeft().y + 30 + textSize, fillPaint);
        canvas.drawText("RU minX" + getPlanUpperRight().x + ", maxY" + getPlanUpperRight().y, (float) getPlanUpperRight().x,
                (float) getPlanUpperRight().y - 13 - textSize, fillPaint);
        canvas.drawText("plan center", (float) getPlanCenter().x + 40, (float) getPlanCenter().y + 30 + textSize, fillPaint);
    }

    /**
     * Each corner getter returns null while no plan is set.
     */
    protected Vector2D getPlanCenter() {
        return plan != null ? plan.getCenter() : null;
    }

    protected Vector2D getPlanUpperRight() {
        return plan != null ? plan.getBottomRight() : null;
    }

    protected Vector2D getPlanLowerLeft() {
        return plan != null ? plan.getTopRight() : null;
    }

    protected Vector2D getPlanLowerRight() {
        return plan != null ? plan.getTopLeft() : null;
    }

    protected Vector2D getPlanUpperLeft() {
        return plan != null ? plan.getBottomLeft() : null;
    }

    /**
     * Gets the plan width.
     *
     * @return the plan width
     */
    public double getPlanWidth() {
        // Subtracts the two corner x values and divides by the plan scale. Example: x values 5000
        // and 1000 at scale 100 give 40.
        return plan != null ? (getPlanUpperRight().x - getPlanLowerRight().x) / plan.getScale() : 0;
    }

    /**
     * Gets the plan height.
     *
     * @return the plan height
     */
    public double getPlanHeight() {
        // Does the same with the y values of the same two corners.
        return plan != null ? (getPlanUpperRight().y - getPlanLowerRight().y) / plan.getScale() : 0;
    }
    
    @Override
    public boolean setVisible(boolean visible) {
        // Returns the value passed in.
        this.visible = visible;
        return visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
