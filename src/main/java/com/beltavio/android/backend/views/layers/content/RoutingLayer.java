/*
 * Draws a loaded route on the navigation canvas, split into one piece per floor. setPath stores
 * the route positions, the flag marker points, the screen the route belongs to and a pending Path;
 * the next drawLayer call on that screen splits the route into Subpath pieces by matching each
 * PathPoint's local Z to the nearest floor value, then reuses them on later frames. Each frame
 * copies the view's current matrices, draws the pieces solid or dashed with direction arrows,
 * dashed links with floor-switch markers between pieces, and the start and flag markers. Sensor
 * positions are static, so every instance shares them until reset clears them.
 */
package com.beltavio.android.backend.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.AreaUtils;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.views.CoordinateTransforms;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;
import com.beltavio.android.resources.DrawableResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Paints only when drawLayer is called; setWillNotDraw(true) in the constructor tells Android the
 * view has no onDraw content of its own.
 */
public class RoutingLayer extends View implements Layer {

    /**
     * for debugging/logging purposes
     */
    private static final String TAG = RoutingLayer.class.getSimpleName();

    /**
     * real sensor position
     */
    private static UtmCoordinate latestSensorPosition = null, firstSensorPosition = null;

    /**
     * floor switch icon size in pixels
     */
    private int floorIconSize;

    /**
     * navigation activity instance
     */
    private NavigationActivity navigationHost = null;

    /**
     * layer visibility flag
     */
    private boolean visible = true;


    /**
     * routing points
     */
    private List<UtmCoordinate> routePoints = new ArrayList<>();
    /**
     * Set only by setPath; drawLayer reads its size whenever routePoints is non-empty, so it must
     * be supplied together with the route.
     */
    private List<UtmCoordinate> pathMarkers = null;
    /**
     * Screen derived from the path's location, or null when the path has none; drawLayer paints
     * only while the host's current screen equals it.
     */
    private Screen currentFloor = null;
    /**
     * Rebuilt in drawLayer only after setPath, then reused unchanged on every later frame.
     */
    private List<Subpath> subpaths = new ArrayList<>();

    private boolean routeEnabled = true;
    private boolean routeActive;

    /**
     * intersection point
     */
    private UtmCoordinate intersectionPoint = null;

    /**
     * event coordinate to be processed
     */
    private UtmCoordinate pendingPoint = null;
    /**
     * A non-null value tells drawLayer to recompute subpaths; drawLayer clears it, so the split
     * runs once per setPath.
     */
    private Path pendingPath = null;

    /**
     * view's current transformation matrices
     */
    private Matrix3x3 transformMatrix = new Matrix3x3(), inverseTransformMatrix = new Matrix3x3();

    /**
     * layer canvas
     */
    private Canvas canvas = null;

    /**
     * canvas dimensions
     */
    private int canvasWidth = 0, canvasHeight = 0;

    /**
     * current zoom level
     */
    private double zoom = 1d;

    /**
     * route marker flag icon
     */
    private Bitmap flagIcon = null;

    /**
     * start marker icon
     */
    private Bitmap startIcon = null, floorUpIcon = null;
    /**
     * Sized floorIconSize by floorIconSize, like floorUpIcon.
     */
    private Bitmap floorDownIcon = null;

    /**
     * arrow marker icon
     */
    private Bitmap arrowIcon = null;

    /**
     * direction arrow icon
     */
    private Bitmap directionArrow = null;
    /**
     * Taken from the loaded bitmap and used to centre each arrow and to derive arrowSpacing.
     */
    private int arrowWidth = 0, arrowHeight = 0;
    /**
     * Pixel position of the last arrow drawn; it persists across segments and frames, so a new
     * arrow closer than arrowSpacing to it is skipped.
     */
    private Vector2D lastArrowPosition = null;
    /**
     * Written by updateArrow with a rotated copy of directionArrow.
     */
    private Bitmap rotatedArrow = null;
    /**
     * One matrix reused for every arrow; drawArrowsAlong resets it before each use.
     */
    private Matrix arrowMatrix = new Matrix();
    /**
     * Stays 0 until the first drawLayer call measures the canvas.
     */
    private float arrowSpacing = 0.f;

    /**
     * marker icon
     */
    private Bitmap markerIcon = null;

    /**
     * text paint object
     */
    private Paint labelPaint = null;

    /**
     * text paint border
     */
    private Paint haloPaint = null;

    /**
     * route paint
     */
    private Paint routePaint = null;

    /**
     * paint for dashed route
     */
    private Paint dashedRoutePaint = null;

    /**
     * paint for dimmed route
     */
    private Paint dimRoutePaint = null;

    /**
     * highlight paint object
     */
    private Paint highlightPaint = null;

    /**
     * marker icon size
     */
    private final int markerSize = 30;

    /**
     * label offset and label text size
     */
    private final int labelOffset = 25;
    /**
     * Text size for labelPaint and highlightPaint.
     */
    private final int labelTextSize = 18;

    /**
     * Maps each floor's double value to its Floor; splitIntoSubpaths looks floors up by the exact
     * key nearestValue returns, which works because the candidate values are copied from this
     * map's keys.
     */
    private java.util.Map<Double, Floor> floorIndex = null;


    /**
     * constructor
     *
     * @param context host activity context
     * @param attrs   attributes
     */
    public RoutingLayer(
		    final Context context,
		    final AttributeSet attrs) {
        super(context, attrs);

        // remember parent for later use
        this.navigationHost = (NavigationActivity)context;

        // load icons
        this.loadResources();

        // create paint objects
        // -- label
        this.labelPaint = new Paint();
        this.labelPaint.setColor(Color.TRANSPARENT);
        this.labelPaint.setStyle(Paint.Style.FILL);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextSize(labelTextSize);

        // -- halo
        this.haloPaint = new Paint();
        this.haloPaint.setColor(Color.TRANSPARENT);
        this.haloPaint.setStyle(Paint.Style.FILL);
        this.haloPaint.setAntiAlias(true);
        // Color.TRANSPARENT is all zeros, so setAlpha(100) afterwards gives translucent black:
        // alpha 100 of 255 with zero RGB.
        this.haloPaint.setAlpha(100);

        // -- highlight
        this.highlightPaint = new Paint();
        this.highlightPaint.setColor(Color.TRANSPARENT);
        this.highlightPaint.setStyle(Paint.Style.FILL);
        this.highlightPaint.setAntiAlias(true);
        this.highlightPaint.setTextSize(labelTextSize);
        // Overrides the TRANSPARENT colour set a few lines above, so highlightPaint draws yellow.
        this.highlightPaint.setColor(Color.YELLOW);
        this.highlightPaint.setStrokeWidth(3);

        // -- route
        this.routePaint = new Paint();
        // Stroke width 5 sets the thickness of route lines drawn with drawLine.
        this.routePaint.setStrokeWidth(5);
        this.routePaint.setAntiAlias(true);
        this.routePaint.setColor(AppHelper.getColorRes(ColorResources.route_track_color));
        this.routePaint.setStyle(Paint.Style.FILL);
        this.routePaint.setTextSize(30);

        this.dashedRoutePaint = new Paint();
        // Dash pattern of 4 px drawn and 2 px skipped, starting 1 px into the pattern; used for
        // route pieces on other floors and for links between pieces.
        this.dashedRoutePaint.setPathEffect(new DashPathEffect(new float[] { 4, 2 }, 1));
        this.dashedRoutePaint.setStrokeWidth(5);
        this.dashedRoutePaint.setAntiAlias(true);
        this.dashedRoutePaint.setColor(AppHelper.getColorRes(ColorResources.route_track_color));
        this.dashedRoutePaint.setStyle(Paint.Style.FILL);
        this.dashedRoutePaint.setTextSize(30);

        // Copies only colour and text size from dashedRoutePaint, with no dash or stroke width;
        // drawLayer uses it for markers and labels of points not on the current floor.
        this.dimRoutePaint = new Paint();
        this.dimRoutePaint.setColor(dashedRoutePaint.getColor());
        this.dimRoutePaint.setTextSize(dashedRoutePaint.getTextSize());

        // set will not draw flag
        this.setWillNotDraw(true);
    }

    /**
     * Route icons are requested at fixed 50 px and the direction arrow at 70 px, while both
     * floor-switch icons use the dp-derived floorIconSize.
     */
    private void loadResources() {
        // -- markers
        this.flagIcon = AppHelper.getResourceBitmap(DrawableResources.flagblue, 50, 50);
        this.startIcon = AppHelper.getResourceBitmap(DrawableResources.route_start_icon, 50, 50);
        this.arrowIcon = AppHelper.getResourceBitmap(DrawableResources.arrow64red2, 50, 50);
        this.directionArrow = AppHelper.getResourceBitmap(DrawableResources.route_direction_arrow, 70, 70);

        // Measured after loading so centring and spacing use the bitmap actually returned, not the
        // requested 70.
        this.arrowWidth = directionArrow.getWidth();
        this.arrowHeight = directionArrow.getHeight();

        this.markerIcon = AppHelper.getResourceBitmap(DrawableResources.marker, 50, 50);

        // Used as both width and height for the two floor-switch icons below.
        this.floorIconSize = AppHelper.dpToPx(20);
        this.floorUpIcon = AppHelper.getResourceBitmap(DrawableResources.switched_floors_up, floorIconSize, floorIconSize);
        this.floorDownIcon = AppHelper.getResourceBitmap(DrawableResources.switched_floors_down, floorIconSize, floorIconSize);
    }

    /**
     * Captures the canvas and matrices, builds subpaths if a new path is pending, then draws the
     * pieces, the links between them, the start marker and the flags in that order, so flags end
     * up above lines.
     */
    @Override
    public void drawLayer(final Canvas canvas) {
        // remember layer canvas
        this.canvas = canvas;

        // initial set up?
        if(this.canvasHeight == 0 || this.canvasWidth == 0) {
            // remember canvas dimensions
            this.canvasHeight = this.canvas.getHeight();
            this.canvasWidth = this.canvas.getWidth();

            // Arrow spacing is the smaller of 5% of canvas height and three arrow diagonals; for a
            // 1000 px tall canvas and a 70 by 70 arrow that is min(50, 3 × 98.99 ≈ 297) = 50 px.
            this.arrowSpacing = (float)Math.min(0.05f * canvasHeight, 3 * Math.hypot(arrowHeight, arrowWidth));
        }

        // remember latest transformation matrices
        this.transformMatrix = new Matrix3x3(navigationHost.getNavigationView().getCurrentMatrix());
        this.inverseTransformMatrix = new Matrix3x3(navigationHost.getNavigationView().getLocalToGlobalMatrix());

        // The preference can be unset and so null; it is treated as false and stored, so later
        // reads find a value.
        Boolean ignoreFloor = AppHelper.getBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS);
        if (ignoreFloor == null) {
            ignoreFloor = false;
            AppHelper.setBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, ignoreFloor);
        }

        // draw path if available
        if (navigationHost.getCurrentScreen().equals(this.currentFloor) &&
            this.routeEnabled &&
            !this.routePoints.isEmpty()) {
            // control may be null; then the route is drawn as one piece and myFloor below is null.
            BimControl control = this.navigationHost.getControlFor(this.currentFloor);
            if (this.pendingPath != null && this.routePoints.size() > 0) {
                // partition path into subpaths - one per floor
                if (control != null) {
                    // Floors of the control's model, indexed by their double value so each path
                    // point's local Z can be matched to the nearest one.
                    List<Floor> floors = AreaUtils.collectStations(control.getModel());
                    this.floorIndex = AreaUtils.indexByValue(floors);
                    // A model with exactly one floor but an empty index gets that floor under key
                    // 0, so every point maps to it and the whole route becomes one piece on that
                    // floor.
                    if (this.floorIndex.size() == 0 && floors.size() == 1) {
                        this.floorIndex.put(0d, floors.get(0));
                    }
                    // Copies the keys into an array in the map's iteration order; order does not
                    // matter because nearestValue scans all of them.
                    double[] floorValues= new double[this.floorIndex.size()];
                    Iterator<Double> valueIterator = this.floorIndex.keySet().iterator();
                    for (int i = 0; valueIterator.hasNext(); i++) {
                        floorValues[i] = valueIterator.next();
                    }
                    // Pairs PathPoint i with routePoints i, so routePoints must hold at least as
                    // many entries as the path's points.
                    subpaths = splitIntoSubpaths(floorValues, this.pendingPath.getPoints(), this.routePoints);
                } else {
                    // force single path
                    this.subpaths = new ArrayList<>();
                    // Floor null marks the piece as unknown; with control null myFloor is null
                    // too, so the floor check below passes and the piece is drawn solid.
                    subpaths.add(new Subpath(null, this.routePoints));
                }
                // Clearing it makes later frames reuse the subpaths instead of splitting again.
                this.pendingPath = null;
                Log.i(TAG, "split path into subpaths: " + subpaths.size());
            }

            // draw path
            Floor myFloor = control != null ? control.getSelectedFloor() : null;
            // first records whether the piece just drawn belongs to the visible set, so links into
            // and out of it are drawn. Trace with pieces A (floor 1), B (floor 2), C (floor 1),
            // myFloor 1 and ignoreFloor false: A is drawn and first becomes true; B is skipped but
            // the A-to-B link is drawn, then first becomes false; C is drawn, first becomes true
            // again, and the B-to-C link is drawn.
            boolean first = false;
            UtmCoordinate lastPoint = null, first1 = null, last = null;
            List<UtmCoordinate> zone = new ArrayList<>();
            int i = 0;
            for (Subpath subpath : subpaths) {
                // Floors are compared by reference; a piece is dashed only when both floors are
                // known and differ, which can reach drawPath only while ignoreFloor is true.
                boolean dashed = subpath.floor != null && myFloor != null && subpath.floor != myFloor;
                if (ignoreFloor || subpath.floor == myFloor) {
                    drawPath(subpath.zones, dashed);
                    first = true;
                }
                // Every subpath holds at least one point, because splitIntoSubpaths creates a
                // piece only when adding a point and the single-piece case uses the non-empty
                // routePoints, so these index reads cannot hit an empty list.
                last = subpath.zones.get(subpath.zones.size() - 1);
                boolean current = false;
                first1 = subpath.zones.get(0);
                // The altitude of this piece's first point against the previous piece's last point
                // decides the up or down icon.
                double altitude = first1.getAltitude();
                if (i > 0 && (first || subpath.floor == myFloor)) {
                    // draw transition between subpaths
                    zone.clear();
                    zone.add(lastPoint);
                    zone.add(first1);
                    drawPath(zone, true);
                    // draw subpath markers
                    boolean floorUp = lastPoint.getAltitude() < altitude;
                    String lastPointLabel1 = navigationHost.getPointLabel(lastPoint);
                    String firstPointLabel1 = navigationHost.getPointLabel(first1);
                    // The label of the higher of the two points goes first and is drawn above the
                    // icon; the lower point's label is drawn below it.
                    String firstPoint1 = floorUp ? firstPointLabel1 : lastPointLabel1;
                    String last1 = floorUp ? lastPointLabel1 : firstPointLabel1;
                    // When ignoreFloor is true the || short-circuits, the assignment is skipped
                    // and current keeps its false value, so both link markers use dimRoutePaint.
                    if (ignoreFloor || (current = navigationHost.isCurrentPoint(lastPoint))) {
                        drawLabeledMarker(lastPoint, floorUp ? floorUpIcon : floorDownIcon, firstPoint1, last1, current ? routePaint : dimRoutePaint, 0, 0);
                    }
                    if (ignoreFloor || (current = navigationHost.isCurrentPoint(first1))) {
                        drawLabeledMarker(first1, floorUp ? floorUpIcon : floorDownIcon, firstPoint1, last1, current ? routePaint : dimRoutePaint, 0, 0);
                    }
                    // After linking into a piece on another floor, first falls back to ignoreFloor
                    // so the next link is drawn only if the next piece is visible.
                    if (subpath.floor != myFloor) {
                        first = ignoreFloor;
                    }
                }
                // Carries this piece's last point forward as the start of the next link.
                lastPoint = last;
                i++;
            }

            // draw start marker
            UtmCoordinate start = this.routePoints.get(0);
            boolean current = navigationHost.isCurrentPoint(start);
            if (ignoreFloor || current) {
                drawMarker(start, startIcon, "", current ? routePaint : dimRoutePaint, 0, 0);
            }

            // draw routing markers
            int xOffset = flagIcon.getWidth() / 2 - 3, yOffset = -flagIcon.getHeight() / 2;
            // Requires pathMarkers to be non-null, which setPath must ensure.
            for (int j = 0; j < this.pathMarkers.size(); j ++) {
                UtmCoordinate currentPoint = this.pathMarkers.get(j);
                current = navigationHost.isCurrentPoint(currentPoint);
                if (ignoreFloor || current) {
                    this.drawMarker(currentPoint, flagIcon, "", current ? routePaint : dimRoutePaint, xOffset, yOffset);
                }
            }
        }
    }

    /**
     * Keeps the first position until reset and always replaces the latest one with a copy;
     * postInvalidate requests a redraw and may be called from a thread other than the UI thread.
     */
    public void setPositionFromSensor(UtmCoordinate pos) {
        if (firstSensorPosition == null) {
            firstSensorPosition = new UtmCoordinate(pos);
        }
        latestSensorPosition = new UtmCoordinate(pos);
        navigationHost.getNavigationView().postInvalidate();
    }

    /**
     * Replaces the route and markers and marks the path as pending, so the next drawLayer on the
     * matching screen rebuilds the per-floor pieces; path must not be null.
     */
    public void setPath(List<UtmCoordinate> markers, Path path) {
        Location loc = path.getLocation();
        this.currentFloor = loc != null ? Screen.forProperties(ScreenProperties.findByLocation(loc)) : null;
        this.routePoints = path.getPositions();
        this.pathMarkers = markers;
        this.pendingPath = path;
    }

    /**
     * Returns the entry closest to value, or NaN when value is null or values is empty; ties keep
     * the earlier entry because of the strict comparison. Example: 3.1 against [0, 3.0, 6.0] gives
     * 3.0.
     */
    private static final double nearestValue(Double value, double[] values) {
        double nearest = Double.NaN;
        if (value != null && values.length > 0) {
            double diff = Double.MAX_VALUE;
            for (int i = 0; i < values.length; i ++) {
                double d = Math.abs(value - values[i]);
                if (d < diff) {
                    diff = d;
                    nearest = values[i];
                }
            }
        }
        return nearest;
    }

    /**
     * Groups consecutive points whose local Z snaps to the same floor value; returning to an
     * earlier floor opens a new piece. Example with keys 0 and 3 and Z values 0.2, 0.1, 3.2, 3.1,
     * 0.0: pieces of 2, 2 and 1 points on floors 0, 3 and 0. The path must not be empty.
     */
    private List<Subpath> splitIntoSubpaths(double[] values, List<PathPoint> path, List<UtmCoordinate> zones) {
        List<Subpath> subpaths = new ArrayList<>();
        // Only seeds the comparison; the first loop pass always opens a piece because currentRange
        // is still null.
        double nearestTo = nearestValue(path.get(0).getLocalZ(), values);
        if (Double.isNaN(nearestTo)) {
            nearestTo = 0d;
        }
        double nearest = nearestTo;
        List<UtmCoordinate> currentRange = null;
        for (int i = 0, len = path.size(); i < len; i ++) {
            nearest = nearestValue(path.get(i).getLocalZ(), values);
            if (Double.isNaN(nearest)) {
                nearest = 0d;
            }
            // Exact comparison of doubles is reliable here because both values come from the same
            // array, or are the 0 fallback.
            if (currentRange == null || nearest != nearestTo) {
                currentRange = new ArrayList<>();
                // The floor is looked up by the snapped key, so the Floor can be null when the 0
                // fallback is not a key in floorIndex.
                subpaths.add(new Subpath(this.floorIndex.get(nearest), currentRange));
                nearestTo = nearest;
            }
            currentRange.add(zones.get(i));
        }
        return subpaths;
    }

    /**
     * Switches drawing on or off without discarding the route, so turning it back on shows the
     * same route.
     */
    public void setPathOn(boolean on) {
        this.routeEnabled = on;
        this.routeActive = on;
    }

    /**
     * True only when drawing is enabled and a route with at least one position has been set.
     */
    public boolean isPathOn() {
        return this.routeEnabled && !this.routePoints.isEmpty();
    }

    /**
     * Returns the static value, shared by all instances and cleared by reset.
     */
    public UtmCoordinate getSensorPosition() {
        return latestSensorPosition;
    }

    /**
     * draw point marker
     *
     * @param point    UTM position
     * @param icon     marker icon
     * @param text     point label
     * @param paint    text paint object
     * @param xOffset  additional x offset for marker
     * @param yOffset  additional y offset for marker
     */
    private void drawMarker(final UtmCoordinate point, final Bitmap icon, final String text, final Paint paint, final int xOffset, final int yOffset) {
        // Uses the matrices captured in the latest drawLayer; points outside the canvas, bounds
        // inclusive, are skipped.
        if(this.transformMatrix != null &&
           this.canvas != null &&
           point != null) {
            int[] pxPoint = CoordinateTransforms.transformToPixelInts(point, this.transformMatrix, this.inverseTransformMatrix);
            int x = pxPoint[0], y = pxPoint[1];

            // draw marker (if inside canvas bounds)
            if(x >= 0 && x <= this.canvasWidth && y >= 0 && y <= this.canvasHeight) {
                if(icon != null) {
                    // Centres the icon on the point, then shifts it by the offsets; the label is
                    // drawn 31 px above the point.
                    this.canvas.drawBitmap(icon, x - icon.getWidth() / 2 + xOffset, y - icon.getHeight() / 2 + yOffset, null);
                } else {
                    // draw small circle instead
                    this.canvas.drawCircle(x, y, 10.0f, paint);
                }
                if(text != null && text != "") {
                    this.canvas.drawText(text, x - icon.getWidth() / 2 + xOffset, y - 31, paint);
                }
            }
        }
    }

    /**
     * draw point marker
     *
     * @param point    UTM position
     * @param icon     marker icon
     * @param text     point label
     * @param text2    second label drawn below the marker
     * @param paint    text paint object
     * @param xOffset  additional x offset for marker
     * @param yOffset  additional y offset for marker
     */
    private void drawLabeledMarker(final UtmCoordinate point, final Bitmap icon, final String text, final String text2, final Paint paint, final int xOffset, final int yOffset) {
        // Like drawMarker, but draws a second label below the icon and places the first label
        // relative to the paint's text size.
        if(this.transformMatrix != null &&
           this.canvas != null &&
           point != null) {
            int[] pxPoint = CoordinateTransforms.transformToPixelInts(point, this.transformMatrix, this.inverseTransformMatrix);
            int x = pxPoint[0], y = pxPoint[1];

            // draw marker (if inside canvas bounds)
            if(x >= 0 && x <= this.canvasWidth && y >= 0 && y <= this.canvasHeight) {
                if (icon != null) {
                    this.canvas.drawBitmap(icon, x - icon.getWidth() / 2 + xOffset, y - icon.getHeight() / 2 + yOffset, null);
                } else {
                    // draw small circle instead
                    this.canvas.drawCircle(x, y, 10.0f, paint);
                }
                if (text != null && text != "") {
                    // With a text size of 30 the first label's baseline sits 37 px above the
                    // point.
                    this.canvas.drawText(text, x - icon.getWidth() / 2 + xOffset, y - paint.getTextSize() - 7.0f, paint);
                }
                if (text2 != null && text2 != "") {
                    // The second label's baseline is one full icon height below the point, so it
                    // lies beneath the centred icon.
                    this.canvas.drawText(text2, x - icon.getWidth() / 2 + xOffset, y + icon.getHeight(), paint);
                }
            }
        }
    }

    /**
     * draws points separated by a line
     *
     * @param points points
     * @param dashed whether to use the dashed paint
     */
    private void drawPath(final List<UtmCoordinate> points, boolean dashed) {
        // can we draw?
        if(points.size() > 1) {
            // copy points
            List<UtmCoordinate> ptsToDraw = new ArrayList<>(points);

            // draw lines between existing points
            UtmCoordinate point = null;
            // Each consecutive pair of points gives one line plus its arrows; a list with fewer
            // than two points draws nothing.
            int x = 0, y = 0, lastX = 0 ,lastY = 0;
            int counter = 0;
            for(Iterator<UtmCoordinate> i = ptsToDraw.iterator(); i.hasNext();) {
                // get current point
                point = i.next();

                // transform position
		        final int[] pxPoint = CoordinateTransforms.transformToPixelInts(point, this.transformMatrix, this.inverseTransformMatrix);
		        x = pxPoint[0];
		        y = pxPoint[1];

                // draw line
                if(counter > 0) {
                    canvas.drawLine(lastX, lastY, x, y, dashed ? this.dashedRoutePaint : this.routePaint);
                    // Arrows are drawn after their line so they appear on top of it.
                    drawArrowsAlong(lastX, lastY, x, y);
                }

                counter++;
                lastX = x;
                lastY = y;
            }
        }
    }

    /**
     * Spreads numArrows = max(1, length / arrowSpacing), truncated, evenly at steps of length /
     * (numArrows + 1). Example: a 200 px segment with spacing 50 gives 4 arrows at 40, 80, 120 and
     * 160 px from the start.
     */
    private void drawArrowsAlong(final int x1, final int y1, final int x2, final int y2) {
        final Vector2D start = new Vector2D(x1, y1);
        final Vector2D vec = new Vector2D(x2 - x1, y2 - y1);

        final int numArrows = (int) Math.max(1, vec.length() / arrowSpacing);
        final Vector2D delta = vec.scale(1d / (numArrows + 1));
        for (int i = 0; i < numArrows; i ++) {
            // add moves start itself, so each iteration advances it by delta and pos is the
            // next arrow position along the segment.
            final Vector2D pos = start.add(delta);
            // Skips any arrow within arrowSpacing of the last one drawn, which thins arrows on
            // short segments and at segment joins.
            if (lastArrowPosition == null ||
                    pos.distanceTo(lastArrowPosition) > arrowSpacing) {
                lastArrowPosition = new Vector2D(pos);

                final float atX = (float) pos.x;
                final float atY = (float) pos.y;
                arrowMatrix.reset();
                // The translation centres the bitmap on the arrow point; postRotate then turns it
                // about that same point, so the order keeps it centred.
                arrowMatrix.setTranslate(atX - arrowWidth / 2, atY - arrowHeight / 2);
                arrowMatrix.postRotate(computeArrowAngle(x1, y1, x2, y2), atX, atY);
                canvas.drawBitmap(directionArrow, arrowMatrix, null);
            }
        }
    }

    /**
     * Gives the clockwise angle from screen-up in degrees; yDiff is flipped because screen y grows
     * downward. Rightward gives 90, straight down asin(1) = 90 gives 180, straight up gives 0, and
     * leftward gives 270.
     */
    private float computeArrowAngle(final int x1, final int y1, final int x2, final int y2) {
        final int xDiff = x2 - x1;
        final int yDiff = y1 - y2;
        final double ratio = yDiff / Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        final double sin = Math.asin(ratio >= 0.0 ? ratio : -1 * ratio);
        final float angleRelIntersection = (float) Math.toDegrees(sin);
        float angle = 0f;
        if (xDiff >= 0 && yDiff >= 0) {
            // to the top right
            angle = 90f - angleRelIntersection;
        } else if (xDiff >= 0 && yDiff < 0) {
            // to the bottom right
            angle = 90f + angleRelIntersection;
        } else if (xDiff < 0 && yDiff < 0) {
            // to the bottom left
            angle = 270f - angleRelIntersection;
        } else if (xDiff < 0 && yDiff >= 0) {
            // to the top left
            angle = 270f + angleRelIntersection;
        }
        return angle;
    }

    /**
     * resets position history
     */
    public void reset() {
        // Both fields are static, so this clears the positions for every instance.
        latestSensorPosition = null;
        firstSensorPosition = null;
        invalidate();
    }

    /**
     * updates and rotates routing compass arrow to point from the current
     * sensor position towards the route's end point
     */
    private void updateArrow() {
        // use last route point
        if (this.routePoints != null && this.routePoints.size() > 0) {
            // Aims from the latest sensor position toward the last route point, using the same
            // quadrant math as computeArrowAngle.
            UtmCoordinate endpoint = this.routePoints.get(this.routePoints.size() - 1);

            // got coords?
            if(latestSensorPosition != null && endpoint != null) {
                // transform point to pixel coords for easier rotation
                int[] pxPosition = CoordinateTransforms.transformToPixelInts(latestSensorPosition, this.transformMatrix, this.inverseTransformMatrix);
                int px1 = pxPosition[0], py1 = pxPosition[1];
                pxPosition = CoordinateTransforms.transformToPixelInts(endpoint, this.transformMatrix, this.inverseTransformMatrix);
                int px2 = pxPosition[0], py2 = pxPosition[1];

                // calc degrees
                int dx = px2 - px1;
                int dy = py1 - py2;
                double ratio = dy / Math.sqrt(dx * dx + dy * dy);
                float angle = 0;
                double sin = Math.asin(ratio < 0 ? -1 * ratio : ratio);
                float angleRelIntersection = (float)Math.toDegrees(sin);

                if (dx >= 0 && dy >= 0) {
                    // to the top right
                    angle = 90f - angleRelIntersection;
                } else if (dx >= 0 && dy < 0) {
                    // to the bottom right
                    angle = 90f + angleRelIntersection;
                } else if (dx < 0 && dy < 0) {
                    // to the bottom left
                    angle = 270f - angleRelIntersection;
                } else if (dx < 0 && dy >= 0) {
                    // to the top left
                    angle = 270f + angleRelIntersection;
                }

                // rotate matrix for arrow bitmap
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.setRotate(angle);    // matrix rotation
                // Creates a new rotated, filtered copy on each call; rotations that are not
                // multiples of 90 degrees give a larger bitmap.
                this.rotatedArrow = Bitmap.createBitmap(this.directionArrow, 0, 0, this.directionArrow.getWidth(), this.directionArrow.getHeight(), matrix, true);
            }
        }
    }

    /**
     * calculates the determinant of a quadratic matrix (any size)
     *
     * @param matrix matrix given
     *
     * @return determinant of the given matrix
     */
    private double determinant(final double[][] matrix) {
        // Laplace expansion along the first row, recursing on each minor, so cost grows
        // factorially with size; the matrix must be square.
        double det = 0.0d;

        if(matrix.length == 1) {
            // 1 x 1
            det = matrix[0][0];
        } else if(matrix.length == 2) {
            // 2 x 2
            det = matrix[0][0] * matrix[1][1] - matrix[0][1] * matrix[1][0];
        } else {
            // n x n
            for(int c = 0; c < matrix[0].length; c++) {
                // The minor drops row 0 and column c; the two copies take the columns before and
                // after c from each remaining row.
                double[][] submatrix = new double[matrix.length - 1][matrix[0].length - 1];

                for(int i = 1; i < matrix.length; i++) {
                    // copy values before column
                    System.arraycopy           (matrix[i], 0, submatrix[i-1], 0, c);
                    // copy values after column
                    System.arraycopy   (matrix[i], c + 1, submatrix[i-1], c, matrix[0].length - c - 1);
                }

                // recursive call
                det = det + matrix[0][c] * Math.pow(-1, c) * determinant(submatrix);
            }
        }

        return det;
    }

    /**
     * projects point perpendicularly on straight line
     *
     * @param startpoint straight line startpoint
     * @param endpoint   straight line endpoint
     * @param point      reference point
     * @param epsg       unused
     *
     * @return distance, negative if the intersection point lies outside the line's bounds
     */
    private double projectPoint(final UtmCoordinate startpoint,
                                  final UtmCoordinate endpoint,
                                  final UtmCoordinate point,
                                  final String epsg) {
        // calculate function for given points
        final double x0 = startpoint.getEasting();
        // Builds the line y = m·x + b through the two points and the perpendicular through point
        // with slope -1/m, so the start and end must differ in both easting and northing for both
        // slopes to be finite.
        final double y0 = startpoint.getNorthing();
        final double x1 = endpoint.getEasting();
        final double y1 = endpoint.getNorthing();
        final double m = (y1 - y0) / (x1 - x0);
        final double b = y0 - m * x0;

        // calculate orthogonal function through point
        final double x = point.getEasting();
        final double y = point.getNorthing();
        final double om = -1 * (1 / m);
        final double ob = y - om * x;

        // intersection point
        final double intx = (ob - b) / (m - om);
        final double inty = b + m * intx;

        // Stores the foot of the perpendicular in intersectionPoint as a side effect.
        this.intersectionPoint = new UtmCoordinate(intx, inty, "T", 33);

        // offset vector
        final double dx = x - intx;
        final double dy = y - inty;

        // distance length
        double len = Math.sqrt(dx * dx + dy * dy);

        // check if intersection point is on the line
        if((intx < x0 || intx > x1) && (inty < y0 || inty > y1))
            len *= -1;

        return len;
    }

    @Override
    public boolean setVisible(final boolean visible) {
        // Returns the newly assigned value.
        return this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * A piece of the route that lies on one floor: the floor (null when unknown) and the route
     * points in order.
     */
    static class Subpath {
        /**
         * Compared by reference against the selected floor in drawLayer; null means unknown.
         */
        final Floor floor;
        final List<UtmCoordinate> zones;

        Subpath(Floor floor, List<UtmCoordinate> zones) {
            this.floor = floor;
            this.zones = zones;
        }
    }
}
