package com.beltavio.android.backend.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.GestureListener;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;
import com.beltavio.android.resources.DrawableResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Map layer that draws the sensor position with a filled circle and marker, and optionally the
 * recent position trail with floor switch markers. It listens for gestures so a double tap near
 * the position can be reported to the host activity.
 */
public class PositionLayer extends View implements GestureListener, Layer {

    /**
     * use floor independent style
     */
    private static boolean floorIndependentStyle = true;

    /**
     * for debugging/logging purposes
     */
    private static final String TAG = PositionLayer.class.getSimpleName();

    /**
     * navigation activity instance
     */
    private NavigationActivity navigationHost = null;

    /**
     * layer visibility flag
     */
    private boolean visible = true;

    /**
     * layer canvas
     */
    private Canvas canvas = null;

    /**
     * canvas dimensions
     */
    private int canvasWidth = 0, canvasHeight = 0;

    /**
     * user marker icon
     */
    private Bitmap myPositionIcon = null;

    /**
     * other floor marker icon
     */
    private Bitmap otherFloorIcon = null;

    /**
     * floor switch marker icons
     */
    private Bitmap floorUpIcon = null;
    private Bitmap floorDownIcon = null;

    /**
     * start marker icon
     */
    private Bitmap startIcon = null;

    /**
     * paint for the circle around the position
     */
    private Paint accuracyPaint = null;

    /**
     * paint for dashed lines
     */
    private Paint dashedPaint = null;

    /**
     * alternative paint object used to dim the original paint
     */
    private Paint dimPaint = null;

    /**
     * text paint object
     */
    private Paint textPaint = null;

    /**
     * icon size in pixels
     */
    private int iconSize;

    /**
     * Icon size in dp; loadResources converts it to pixels for the current screen density.
     */
    private final int baseIconSize = 30;

    /**
     * constructor
     *
     * @param context host activity context
     * @param attrs   attributes
     */
    public PositionLayer(final Context context,
                         final AttributeSet attrs) {
        // The context must be a NavigationActivity, or the cast below throws ClassCastException.
        super(context, attrs);

        // remember parent for later use
        this.navigationHost = (NavigationActivity)context;

        // load icons and settings
        this.loadResources();

        // create paint objects
        // -- accuracy
        this.accuracyPaint = new Paint();
        this.accuracyPaint.setColor(AppHelper.getColorRes(ColorResources.app_color_transparent_primary));
        this.accuracyPaint.setStyle(Paint.Style.FILL);
        // Setting alpha after the color replaces whatever alpha the color resource carried, so the
        // circle is always drawn at 100 of 255.
        this.accuracyPaint.setAlpha(100);
        // -- text
        this.textPaint = new Paint();
        this.textPaint.setStrokeWidth(5);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.MAGENTA);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextSize(30);

        this.dashedPaint = new Paint();
        // Dash pattern of 4 px on and 2 px off, starting 1 px into the pattern. It is used for
        // trail segments on floors other than the current one.
        this.dashedPaint.setPathEffect(new DashPathEffect(new float[] { 4, 2 }, 1));
        this.dashedPaint.setStrokeWidth(5);
        this.dashedPaint.setAntiAlias(true);
        this.dashedPaint.setColor(Color.GRAY);
        this.dashedPaint.setStyle(Paint.Style.FILL);
        this.dashedPaint.setTextSize(30);

        this.dimPaint = new Paint();
        // The dim paint copies only color and text size, so it draws labels and fallback circles
        // without antialiasing or a dash effect.
        this.dimPaint.setColor(dashedPaint.getColor());
        this.dimPaint.setTextSize(dashedPaint.getTextSize());

        // set will not draw flag
        this.setWillNotDraw(true);
    }

    private void loadResources() {
        // Every marker bitmap is scaled to the same square size, so drawMarker offsets work out
        // the same for all icons.
        iconSize = AppHelper.dpToPx(baseIconSize);
        // -- markers
        myPositionIcon = AppHelper.getResourceBitmap(DrawableResources.main_menu_my_position, iconSize, iconSize);
        otherFloorIcon = AppHelper.getResourceBitmap(DrawableResources.my_position_on_other_floor, iconSize, iconSize);
        startIcon = AppHelper.getResourceBitmap(DrawableResources.circle22redstart, iconSize, iconSize);
        floorUpIcon = AppHelper.getResourceBitmap(DrawableResources.switched_floors_up, iconSize, iconSize);
        floorDownIcon = AppHelper.getResourceBitmap(DrawableResources.switched_floors_down, iconSize, iconSize);
        // -- settings
        floorIndependentStyle = ConfigRegistry.getConfig("General").getBoolean("use_floor_independent_track_style", false);
    }

    @Override
    public void drawLayer(final Canvas canvas) {
        // remember layer canvas
        this.canvas = canvas;

        // initial set up?
        if(this.canvasHeight == 0 || this.canvasWidth == 0) {
            // remember canvas dimensions
            this.canvasHeight = this.canvas.getHeight();
            // A zero width or height marks the first call. The layer registers as a gesture
            // listener only then, so it is not added again on every frame.
            this.canvasWidth = this.canvas.getWidth();
            // add as gesture listener
            this.navigationHost.getNavigationView().addGestureListener(this);
        }

        // show trail?
        if(this.navigationHost.isSensorTrackVisible()) {
            // draw my position trail
            this.drawTrail(this.navigationHost.getPositionHistory());
        }

        // get available sensor position
        final UtmCoordinate sensorPos = this.navigationHost.getLatestPosition();

        if(sensorPos != null) {
            final int[] pxPoint = this.navigationHost.getNavigationView().positionToScreen(sensorPos);
            // Radius equals the larger icon dimension, for example a 90 px icon gives a circle 90
            // px in radius, twice the icon's half size.
            canvas.drawCircle(pxPoint[0], pxPoint[1], 2 * Math.max(this.myPositionIcon.getWidth() / 2, this.myPositionIcon.getHeight() / 2), this.accuracyPaint);

            // draw sensor position marker
            if(floorIndependentStyle || this.navigationHost.isCurrentPoint(sensorPos)) {
                // A marker on the current floor, or in floor independent style, gets no label. An
                // empty string skips the drawText call.
                drawMarker(sensorPos, myPositionIcon, "", this.textPaint, 0, 0);
            } else {
                // A position on another floor is shown with the other floor icon, labelled with
                // its floor and drawn with the dimmed paint.
                drawMarker(sensorPos, otherFloorIcon, this.navigationHost.getPointLabel(sensorPos), this.dimPaint, 0, 0);
            }
        }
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
        // can we draw?
        BELTAVIONavigationViewController navigationView = this.navigationHost.getNavigationView();
        // Nothing is drawn before the view has a transform matrix or before drawLayer has stored a
        // canvas.
        if(navigationView.getCurrentMatrix() != null &&
           this.canvas != null &&
           point != null) {
            // transform position
            int[] pxPoint = navigationView.positionToScreen(point);
            // Only the anchor point is checked against the canvas bounds, so an icon whose anchor
            // is just inside the edge can still extend past it.
            int x = pxPoint[0], y = pxPoint[1];

            // draw marker (if inside canvas bounds)
            if(x >= 0 && x <= this.canvasWidth && y >= 0 && y <= this.canvasHeight) {
                // When icon is null a circle is drawn, but the label branch below still reads
                // icon.getWidth(), so a null icon must come with null or empty text.
                if(icon != null) {
                    // icon is shifted left by three quarters of its width
                    this.canvas.drawBitmap(icon, x - icon.getWidth() * 3 / 4 + xOffset, y - icon.getHeight() / 2 + yOffset, null);
                } else {
                    // draw small circle instead
                    this.canvas.drawCircle(x, y, 10.0f, paint);
                }
                // The != test compares references, so only the literal "" is caught. An empty
                // string built at run time still reaches drawText and draws nothing visible.
                if(text != null && text != "") {
                    // The label starts at the icon's left edge, 31 px above the anchor point.
                    this.canvas.drawText(text, x - icon.getWidth() * 3 / 4 + xOffset, y - 31, paint);
                }
            }
        }
    }

    /**
     * draws points separated by a line
     *
     * @param points points
     */
    private void drawTrail(final List<UtmCoordinate> points) {
        // can we draw?
        if(points.size() > 1) {
            // copy points
            List<UtmCoordinate> ptsToDraw = new ArrayList<>(points);

            // Number of most recent trail points to show. Negative means all of them, and values
            // above the list size are clamped. For example, with 10 points and a setting of 25,
            // all 10 are used.
            int maxPoints = ConfigRegistry.getConfig("General").getInt("positions_shown_per_local_device", 1);
            int lastIndex = ptsToDraw.size() - 1;
            if (maxPoints < 0) {
                maxPoints = lastIndex + 1;
            } else if (maxPoints > lastIndex + 1) {
                maxPoints = lastIndex + 1;
            }

            // draw lines between existing points
            UtmCoordinate point = null, lastPoint = null;
            String pointLabel = "", lastPointLabel = "";
            double altitude = 0d, lastAltitude = 0d;
            boolean isCurrentPoint = false;
            int x = 0, y = 0, lastX = 0, lastY = 0;
            int counter = 0;
            // Walks from the newest point back to the oldest shown one, so the marker placed after
            // the loop ends up on the oldest point drawn.
            for(int i = lastIndex; i > lastIndex - maxPoints; i--) {
                point = ptsToDraw.get(i);

                isCurrentPoint = this.navigationHost.isCurrentPoint(point);
                pointLabel = this.navigationHost.getPointLabel(point);

                altitude = point.getAltitude();

                // transform position
                final int[] pxPoint = this.navigationHost.getNavigationView().positionToScreen(point);
                x = pxPoint[0]; y = pxPoint[1];

                // The first point only seeds the previous-point state. Lines start from the second
                // point, which also keeps the loop from comparing labels against the empty initial
                // label.
                if(counter > 0) {
                    // A segment is drawn solid when its newer endpoint is on the current floor,
                    // and dashed otherwise.
                    canvas.drawLine(lastX, lastY, x, y, isCurrentPoint || floorIndependentStyle ? textPaint : dashedPaint);
                } else {
                    lastPointLabel = pointLabel;
                    lastPoint = point;
                }

                // if floor switch, draw marker at the previous point
                if (!floorIndependentStyle && ! pointLabel.equals(lastPointLabel)) {
                    drawMarker(lastPoint, lastAltitude < altitude ? floorDownIcon : floorUpIcon, lastPointLabel, this.navigationHost.isCurrentPoint(lastPoint) ? textPaint : this.dimPaint, 0, 0);
                }

                counter++;
                lastX = x;
                lastY = y;
                lastPoint = point;
                lastAltitude = altitude;
                lastPointLabel = pointLabel;
            }

            // draw start marker icon
            drawMarker(lastPoint, startIcon, lastPointLabel, isCurrentPoint || floorIndependentStyle ? textPaint : dimPaint, 0, 0);
        }
    }

    /**
     * Layer visibility is only stored here; this class never reads it when drawing.
     */
    @Override
    public boolean setVisible(final boolean visible) {
        this.visible = visible;

        return this.visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void onSingleTapDown(final Vector2D touchPoint) {
    }

    @Override
    public void onSingleTapUp(final Vector2D touchPoint) {
    }

    /**
     * A double tap counts as hitting the position when it lands within max(35 px, icon width) of
     * it, converted to map distance. Nothing happens while interaction is locked or before a
     * position is known.
     */
    @Override
    public void onDoubleTap(final Vector2D touchPoint) {
        // get UTM point from touched pixel coordinates
        UtmCoordinate utmPoint = this.navigationHost.getNavigationView().screenToPosition((int) touchPoint.x, (int) touchPoint.y);

        // get sensor pos (my position)
        UtmCoordinate sensorPos = this.navigationHost.getLatestPosition();

        // valid
        if(this.navigationHost.getNavigationView().isTouchable() && sensorPos != null) {
            // calc utm distance
            double utmDistance = utmPoint.distanceTo(sensorPos);

            // check if user tapped near his sensor position, use 35 pixels as base
            if(utmDistance < this.navigationHost.getNavigationView().pixelsToContent(Math.max(35, this.myPositionIcon.getWidth()))) {
                this.navigationHost.showPositioningOptions();
            }
        }
    }

    @Override
    public void onLongTap(final Vector2D touchPoint) {
    }

    @Override
    public void onTouchBegin(final Vector2D touchPoint) {
    }

    @Override
    public void onTouchEnd(final Vector2D touchPoint) {
    }
}
