package com.beltavio.android.backend.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureInfo;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.backendAccess.DatabaseAccess;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ContentPolygon;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.backend.views.layers.content.MapImageLayer;
import com.beltavio.android.backend.views.layers.content.PlanLayer;
import com.beltavio.android.backend.views.layers.content.PositionLayer;
import com.beltavio.android.backend.views.layers.content.RoutingLayer;
import com.beltavio.android.backend.views.layers.interaction.ManageDataContextButtonLayer;
import com.beltavio.android.backend.views.layers.interaction.ManageDataContextLayer;
import com.beltavio.android.backend.views.layers.interaction.MapButtonsLayer;
import com.beltavio.android.backend.views.layers.interaction.MapRotationLayer;
import com.beltavio.android.backend.views.layers.interaction.MapTouchFeedback;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.backend.views.layers.interaction.QuitAppButtonLayer;
import com.beltavio.android.backend.views.layers.interaction.SensorConditionSelectionLayer;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.backend.views.layers.interaction.StatusBarLayer;

import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Controller that contains all layers of the BELTAVIO map e.g. map image, plan,
 * touch feedback, routing layer, position layer, ...
 */
@SuppressWarnings("deprecation")
public class BELTAVIONavigationViewController extends ViewTransformationController {
    /**
     * Tag used for all log output of this controller.
     */
    static final String logTag = BELTAVIONavigationViewController.class.getSimpleName();
    private static final boolean debug = false;

    /////////////////////////////////
    // Layer variables (instance specific)
    /////////////////////////////////
    protected final LayerOrderComparator layerOrder = new LayerOrderComparator();
    // reference to the hosting activity
    private NavigationActivity host2 = null;
    // All known layers
    protected List<Layer> layers = new ArrayList<Layer>();

    private boolean needsRedraw = false; // property for repainting the image
    private Stack<com.beltavio.android.backend.views.Animatable> layerStack = new Stack<com.beltavio.android.backend.views.Animatable>();

    private final Map<Long, Layer> layersById = new HashMap<Long, Layer>();
    private final Map<Layer, Long> idsByLayer = new HashMap<Layer, Long>();
    private final Map<Layer, Animatable> groupsByLayer = new HashMap<Layer, Animatable>();

    private Bitmap buffer = null; // Bitmap for overall image
    private Canvas bufferCanvas = null; // drawing canvas on the bitmap

    /////////////////////////////////
    // Layers
    /////////////////////////////////
    // Map image layer
    private MapImageLayer mapImageLayer;
    // Plan layer
    private PlanLayer planLayer;
    // Layer responsible for capturing touch events
    private MapTouchFeedback touchFeedbackLayer;
    // Layer responsible for drawing or route
    private RoutingLayer routingLayer;
    // position layer
    private PositionLayer positionLayer;
    // layer for quit app button
    private QuitAppButtonLayer quitAppButtonLayer;
    private ManageDataContextButtonLayer manageDataContextButtonLayer;
    private ManageDataContextLayer manageDataContextLayer;
    // layer for additional map buttons
    MapButtonsLayer mapButtonsLayer;
    // layer for rotation buttons
    private MapRotationLayer mapRotationLayer;
    SensorConditionSelectionLayer sensorConditionLayer;
    StatusBarLayer statusBarLayer;
    // splash screen layout
    public SplashScreenLayout splashScreenLayout;
	private PopupView popupView;

    protected boolean buttonsVisible = true;

    private Paint backgroundPaint;

    protected boolean boundsFitted;

    /**
     * The context must be a NavigationActivity, because it is cast to one and used as the host for
     * follow-mode and position queries.
     */
    public BELTAVIONavigationViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // get parent activity as reference
        this.host2 = (NavigationActivity) context;
        this.backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        // setup layer pair for drawing background image and detecting touch
        setupLayers(false, context, attrs);
        // attach the layers to this view
        attachLayers(false);
        // show the splash screen
        this.updateContentBounds();
    }

    /**
     * Creates or tears down the layers, then makes exactly the returned groups active. With skip
     * set the list is empty, so no group is reordered or deactivated.
     */
    protected void setupLayers(boolean skip, Context context, AttributeSet attrs) {
        Animatable[] animatingGroups = createLayers(skip, context, attrs);
        setActiveGroups(animatingGroups);
    }

    /**
     * Detaches every child view. When skip is false, it adds each layer back in the current order
     * of the layers list, so later children draw on top.
     */
    protected void attachLayers(boolean skip) {
        this.removeAllViews();
        if (!skip) {
            for (Layer layer : layers) {
                View v = (View) layer;
                addView(v);
            }
        }
    }

    /**
     * Creates the layers and adds them to the layer system, or removes them
     * from it if skip is true.
     */
    protected Animatable[] createLayers(boolean skip, Context context, AttributeSet attrs) {
        // Each layer gets the next z index as it is added, so the order of the addLayer calls
        // below is the stacking order until setActiveGroups reorders by the returned array.
        Animatable[] animatingGroups;
        RelativeLayout.LayoutParams fillParentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        if (skip) {
            animatingGroups = new Animatable[0];
            removeLayer(mapImageLayer);
            mapImageLayer = null;
            removeLayer(planLayer);
            planLayer = null;
            removeLayer(touchFeedbackLayer);
            touchFeedbackLayer = null;
            removeLayer(routingLayer);
            routingLayer = null;
            removeLayer(positionLayer);
            positionLayer = null;
            removeLayer(quitAppButtonLayer);
            quitAppButtonLayer = null;
            removeLayer(manageDataContextButtonLayer);
            manageDataContextButtonLayer = null;
            removeLayer(manageDataContextLayer);
            manageDataContextLayer = null;
            removeLayer(mapButtonsLayer);
            mapButtonsLayer = null;
            removeLayer(mapRotationLayer);
            mapRotationLayer = null;
            removeLayer(sensorConditionLayer);
            sensorConditionLayer = null;
            removeLayer(statusBarLayer);
            statusBarLayer = null;
            removeLayer(splashScreenLayout);
            splashScreenLayout = null;
        } else {
            // The groups' flags are static: a view built earlier in the app (e.g. the map screen)
            // leaves its own groups off, so a new view starts with its groups on (but those below).
            for (BaseLayer group : BaseLayer.values()) {
                group.setAnimating(group != BaseLayer.ROTATION_LAYER && group != BaseLayer.SENSOR_CONDITION_SELECTION_LAYER);
            }
            mapImageLayer = new MapImageLayer(context, attrs);
            mapImageLayer.setLayoutParams(fillParentLayoutParams);
            addLayer(mapImageLayer, BaseLayer.IMAGE_LAYER);

            planLayer = new PlanLayer(context, attrs);
            planLayer.setLayoutParams(fillParentLayoutParams);
            addLayer(planLayer, BaseLayer.PLAN_LAYER);

            touchFeedbackLayer = new MapTouchFeedback(context, attrs);
            touchFeedbackLayer.setLayoutParams(fillParentLayoutParams);
            addLayer(touchFeedbackLayer, BaseLayer.TOUCH_FEEDBACK_LAYER);

            routingLayer = new RoutingLayer(context, attrs);
            routingLayer.setLayoutParams(fillParentLayoutParams);
            addLayer(routingLayer, BaseLayer.ROUTING_LAYER);

            positionLayer = new PositionLayer(context, attrs);
            positionLayer.setLayoutParams(fillParentLayoutParams);
            addLayer(positionLayer, BaseLayer.POSITION_LAYER);

            quitAppButtonLayer = new QuitAppButtonLayer(context, attrs);
            quitAppButtonLayer.setLayoutParams(linearParams);
            addLayer(quitAppButtonLayer, BaseLayer.QUIT_APP_BUTTON_LAYER);

            manageDataContextButtonLayer = new ManageDataContextButtonLayer(context, attrs);
            manageDataContextButtonLayer.setLayoutParams(linearParams);
            addLayer(manageDataContextButtonLayer, BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER);

            manageDataContextLayer = new ManageDataContextLayer(context, attrs);
            manageDataContextLayer.setLayoutParams(linearParams);
            addLayer(manageDataContextLayer, BaseLayer.MANAGE_DATA_CONTEXT_LAYER);

            mapButtonsLayer = new MapButtonsLayer(context, attrs);
            mapButtonsLayer.setLayoutParams(linearParams);
            addLayer(mapButtonsLayer, BaseLayer.MAP_BUTTONS_LAYER);

            mapRotationLayer = new MapRotationLayer(context, attrs, BaseLayer.ROTATION_LAYER);
            mapRotationLayer.setLayoutParams(linearParams);
            addLayer(mapRotationLayer, BaseLayer.ROTATION_LAYER);
            // The rotation and sensor condition groups start inactive. They are turned on later by
            // showRotationLayer, distanceBetween or showSensorConditionSuggestion.
            BaseLayer.ROTATION_LAYER.setAnimating(false);

            sensorConditionLayer = new SensorConditionSelectionLayer(context, attrs, BaseLayer.SENSOR_CONDITION_SELECTION_LAYER);
            sensorConditionLayer.setLayoutParams(linearParams);
            addLayer(sensorConditionLayer, BaseLayer.SENSOR_CONDITION_SELECTION_LAYER);
            BaseLayer.SENSOR_CONDITION_SELECTION_LAYER.setAnimating(false);

            statusBarLayer = new StatusBarLayer(context, attrs);
            statusBarLayer.setLayoutParams(fillParentLayoutParams);
            addLayer(statusBarLayer, BaseLayer.STATUS_BAR_LAYER);

            splashScreenLayout = new SplashScreenLayout(context, attrs, Layout.splash_screen_layout);
            splashScreenLayout.setLayoutParams(linearParams);
            addLayer(splashScreenLayout, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER);

            // The order of this array is the final draw order: setActiveGroups renumbers layers in
            // this sequence, and any group left out is switched off.
            animatingGroups = new Animatable[] { BaseLayer.IMAGE_LAYER, BaseLayer.PLAN_LAYER, BaseLayer.ROUTING_LAYER, BaseLayer.POSITION_LAYER,
                    BaseLayer.TOUCH_FEEDBACK_LAYER, BaseLayer.MAP_BUTTONS_LAYER, BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER,
                    BaseLayer.MANAGE_DATA_CONTEXT_LAYER, BaseLayer.QUIT_APP_BUTTON_LAYER, BaseLayer.ROTATION_LAYER, BaseLayer.STATUS_BAR_LAYER,
                    BaseLayer.SENSOR_CONDITION_SELECTION_LAYER, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER };
        }
        // A redraw is only requested when layers exist. After teardown, onDraw paints nothing.
        needsRedraw = skip ? false : true;
        return animatingGroups;
    }

    /**
     * Appends the layer above every layer currently registered.
     */
    protected void addLayer(Layer layer, Animatable group) {
        addLayerWithZIndex(layer, group, layerOrder.getMaxOrder() + 1);
    }

    /**
     * A group holds at most one layer. Any layer whose id shares a bit with the group's id is
     * removed first, so registering a group again replaces its previous layer.
     */
    protected void addLayerWithZIndex(Layer layer, Animatable group, int zIndex) {
        List<Layer> layersOfGroup = getLayersOfGroup(group);
        if (layersOfGroup.size() > 0) {
            for (Layer otherLayer : layersOfGroup) {
                removeLayer(otherLayer);
            }
        }
        // The group's timestamp acts as the layer id and as a bit mask. A combination group can
        // therefore match several single groups in getLayersOfGroup.
        long id = group.getTimestamp();
        boolean isActive = group.isAnimating();
        layersById.put(id, layer);
        idsByLayer.put(layer, id);
        groupsByLayer.put(layer, group);
        layerOrder.setOrder(layer, zIndex);
        if (layer instanceof View) {
            View v = (View) layer;
            // A new layer starts visible only if its group is currently animating; otherwise it is
            // INVISIBLE and still takes up layout space.
            v.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        }
        layer.setVisible(isActive);
        layers.add(layer);
        Collections.sort(layers, layerOrder);
    }

    /**
     * Rebuilds the z order from scratch: layers of the given groups are numbered in array order,
     * and every registered layer not named is deactivated through its group. A null or empty array
     * resets the order but changes neither the activity nor the sorting.
     */
    protected void setActiveGroups(Animatable[] animatingGroups) {
        layerOrder.reset();
        List<Layer> deactivatedLayers = new ArrayList<Layer>(layers);
        if (animatingGroups != null && animatingGroups.length > 0) {
            for (Animatable g : animatingGroups) {
                List<Layer> layersOfGroup = getLayersOfGroup(g);
                for (Layer layer : layersOfGroup) {
                    if (!layers.contains(layer)) {
                        // Every group listed must already have a layer in the layers list.
                        throw new RuntimeException("Layer " + g.toString() + " was not initialized with " + getClass().getSimpleName()
                                + ".addToLayerSystem()");
                    }
                    layerOrder.setOrder(layer, layerOrder.getMaxOrder() + 1);
                    deactivatedLayers.remove(layer);
                }
            }
            for (Layer deactivated : deactivatedLayers) {
                Animatable g = groupsByLayer.get(deactivated);
                g.setAnimating(false);
            }
            Collections.sort(layers, layerOrder);
        }
    }

    /**
     * Unregisters the layer from the id maps and the draw list. Null is ignored. The layer's entry
     * in groupsByLayer is kept.
     */
    protected void removeLayer(Layer layer) {
        if (layer != null && layers != null) {
            if (idsByLayer != null) {
                long id = idsByLayer.get(layer);
                if (id >= 0) {
                    layersById.remove(id);
                    idsByLayer.remove(layer);
                }
            }
            layers.remove(layer);
        }
    }

    /**
     * Returns the first layer matching the group's bits. It throws if none was registered, so
     * callers can rely on a non-null result.
     */
    public Layer getLayerOfGroup(Animatable group) {
        List<Layer> layersOfGroup = getLayersOfGroup(group);
        if (layersOfGroup != null && layersOfGroup.size() > 0) {
            return layersOfGroup.get(0);
        } else {
            throw new RuntimeException("Layer " + group.toString() + " was not initialized with " + getClass().getSimpleName()
                    + ".addToLayerSystem()");
        }
    }

    /**
     * Matching is by bitwise AND of the group's timestamp with each stored id, not by equality.
     * For example, a group with bits 0b0110 matches layers registered under 0b0010 and 0b0100. An
     * id of zero never matches.
     */
    private List<Layer> getLayersOfGroup(Animatable group) {
        List<Layer> layersOfGroup = new ArrayList<Layer>();
        for (long id : idsByLayer.values()) {
            if ((group.getTimestamp() & id) != 0) {
                layersOfGroup.add(layersById.get(id));
            }
        }
        return layersOfGroup;
    }

    /**
     * Hides every layer, records the group on layerStack, then shows only the layers matching that
     * group. Layers whose own group is not animating stay hidden even if they match.
     */
    public void pushLayerGroup(Animatable group) {
        setLayersVisible(layers, false);
        layerStack.push(group);
        setLayersVisible(getLayersOfGroup(group), true);
    }

    private void setLayersVisible(List<Layer> layersVisible, boolean visible) {
        for (Layer layer : layersVisible) {
            setLayerVisible(layer, visible);
        }
    }

    /**
     * A layer is shown only when it is asked to be visible and its group is animating. Otherwise
     * it is set to GONE, so it also takes no layout space. Layers that are not Views are left
     * untouched.
     */
    private void setLayerVisible(Layer layer, boolean visible) {
        if (layer instanceof View) {
            Animatable g = groupsByLayer.get(layer);
            if (g.isAnimating() && visible) {
                ((View) layer).setVisibility(View.VISIBLE);
                layer.setVisible(true);
            } else {
                ((View) layer).setVisibility(View.GONE);
                layer.setVisible(false);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The offscreen buffer always matches the current view size and is replaced on every size
        // change. The buffer uses 4444 colour to halve the memory of a full ARGB_8888 bitmap.
        buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        bufferCanvas = new Canvas(buffer);
    }

    /**
     * Update the matrix on all layers containing plan information.
     * @param matrix the matrix to be set.
     */
    public void setMatrixLocalToGlobalTranslationPlan(Matrix3x3 matrix) {
        // The controller's own transformation is set first, and then the same matrix is handed to
        // the map image layer.
        setMatrixLocalToGlobalTranslation(matrix);
        // set the matrix to the MapImageLayer
        this.mapImageLayer.setMatrixLocalToGlobalTranslation(matrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers are composed into the cleared transparent buffer in list order. Only layers that
        // are visible and whose group is animating are drawn.
        if (needsRedraw) {
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (Layer layer : layers) {
                Animatable g = groupsByLayer.get(layer);
                if (g.isAnimating() && layer.isVisible()) {
                    // Each layer draws while holding this controller's monitor, and save/restore
                    // keeps one layer's canvas transforms from leaking into the next.
                    synchronized (this) {
                        bufferCanvas.save();
                        layer.drawLayer(bufferCanvas);
                        bufferCanvas.restore();
                	}
                }
            }
            // The background colour fills the view first, so transparent parts of the buffer show
            // it.
            canvas.drawRect(0, 0, getWidth(), getHeight(), this.backgroundPaint);
            canvas.drawBitmap(buffer, 0, 0, null);
            // Wakes any thread waiting on this controller's monitor once a composed frame has been
            // drawn.
            synchronized(this) {
            	this.notifyAll();
            }
        }
    }

    /*************************************************************
     ****************** External API for the controller **********
     *************************************************************/

    /**
     * Switches to the minimal navigation UI layers and resets the visible
     * content height ratio.
     */
    public void backupMatrices() {
        // The group is pushed onto layerStack, so popLayerGroup can later return past it.
        pushLayerGroup(BaseLayer.MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION);
        setVisibleContentHeightToDisplayHeightRatio(defaultHeightRatio);
        postInvalidate();
    }

    /**
     * Shows the route description for the given route overlay.
     * 
     * @param routeOverlay
     *            List of Nodes which correspond to the <b>routeOverlayPoints</b>
     * @param routeOverlayPoints
     *            List of UTM points, where the route overlay should start and
     *            end
     * @param routeName
     *            route name to be displayed
     * @param screen
     *            screen of the overlay
     */
    public void setRouteOverlay(final List<PathPoint> routeOverlay, final List<UtmCoordinate> routeOverlayPoints, final String routeName,
            final Screen screen) {
        mapButtonsLayer.showRouteDescription(routeOverlay, routeOverlayPoints, routeName, screen);
    }

    /**
     * Hides the route description of the map buttons layer.
     */
    public void restoreMatrices() {
        mapButtonsLayer.hideRouteDescription();
    }

    /**
     * Sets the button layer to invisible/visible.
     * 
     * @param isVisible
     *            true if visible
     */
    public void setButtonsVisible(final boolean isVisible) {
    	// invoke this on the UI Thread
        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// The surface is flagged ready exactly when the buttons are hidden. Both changes
            	// run on the UI thread because they touch view visibility.
            	buttonsVisible = isVisible;
                setLayerVisible(mapButtonsLayer, isVisible);
                setSurfaceReady(!isVisible);
            }
        });
    }

    /**
     * Shows the splash screen layer group and orders a repaint of the screen.
     */
    public void updateContentBounds() {
        // Each call pushes the splash group onto layerStack again.
        this.pushLayerGroup(BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER);
        postInvalidate();
    }

    /**
     * Set the map to be shown in the current container.
     * 
     * @param map
     *            the map to be shown.
     */
    public void setMap(Picture map) {
        this.mapImageLayer.setMap(map);
        postInvalidate();
    }

    public void setPlan(Floor plan) {
        this.planLayer.setPlan(plan);
    }

    /**
     * Shows the picture saved under the given name (e.g. a Google or OSM map picture) as map
     * image; it is looked up among the pictures of the locations of the current screen, then among
     * all pictures. An unknown name changes nothing.
     */
    public void loadOverlay(String pictureName) {
        DatabaseAccess db = BackgroundService.getBackendConnection();
        Screen screen = host2.getCurrentScreen();
        if (pictureName == null || db == null || screen == null) {
            return;
        }
        for (Location location : db.getLocationsInScreen(screen.getProperties())) {
            for (PictureInfo info : db.getPictures(location.getId().intValue())) {
                if (pictureName.equals(info.getLabel())) {
                    setMap(db.getPicture(info.getPicturesId()));
                    return;
                }
            }
        }
        // a saved map picture need not be linked to a location: then all pictures are searched
        try {
            for (PictureInfo info : ApplicationState.getDatabase().searchPictureInfos(null)) {
                if (pictureName.equals(info.getLabel())) {
                    setMap(db.getPicture(info.getPicturesId()));
                    return;
                }
            }
        } catch (SQLException e) {
            Log.e(logTag, "Could not search the picture " + pictureName, e);
        }
    }

    /**
     * Release any resources related to the images on the given map
     */
    public void release() {
        // The buffer is recycled and then all layers are torn down. After this, onDraw paints
        // nothing until the layers are set up again.
        this.mapImageLayer.clearMapImage();
        if (buffer != null) {
            buffer.recycle();
        }
        setupLayers(true, null, null);
    }

    /**
     * Get the background color of the content frame.
     * 
     * @return the background color.
     */
    public int getBackgroundColor() {
        return this.backgroundPaint.getColor();
    }

    /**
     * Set the background color of the content frame.
     * 
     * @param color
     *            the color to be set.
     */
    public void setViewBackgroundColor(int color) {
        this.backgroundPaint.setColor(color);
    }

    /**
     * Sets, whether a geo-imaged should be displayed as a background.
     * 
     * @param isGeoImageUsed
     *            if true, a geo-image is displayed.
     */
    public void setBoundsFitted(boolean boundsFitted) {
        this.boundsFitted = boundsFitted;
    }

    public void setGeoImageUsed(boolean isGeoImageUsed) {
        BaseLayer.IMAGE_LAYER.setAnimating(isGeoImageUsed);
        postInvalidate();
    }

    public boolean isGeoImageUsed() {
        return BaseLayer.IMAGE_LAYER.isAnimating();
    }
    
    /**
     * Zooms the map to the bounds of the actual image with animation support
     * 
     * @param isAnimated
     *            animationSupport
     */
    public void zoomToMap(boolean isAnimated) {
        this.fitMapBounds(isAnimated, null);
    }

    public double getImageScale() {
        // The value returned is the map image layer's width.
        return mapImageLayer.getMapWidth();
    }

    /**
     * Zooms so the projected map image bounds fill the view width, keeping the whole image
     * visible. The lock, if given, is handed on so the waiter in setCenterOfContent is released
     * when the zoom is done.
     */
    public void fitMapBounds(boolean isAnimated, Object viewInitLock) {
        postInvalidate();
        this.boundsFitted = true;
        double viewRatio = getViewWidthPx() / (double) getDefaultHeightPx();
        double contentWidth, contentHeight;
        List<Vector2D> corners = mapImageLayer.getContentBounds().getVertices();
    	int maxX, maxY, minX, minY;
        // The screen bounding box of the image corners starts inverted, so the first corner sets
        // all four limits.
        maxX = maxY = -Integer.MAX_VALUE;
        minX = minY = Integer.MAX_VALUE;
        for (Vector2D corner : corners) {
        	int[] screenCoord = this.pointToScreen(corner);
        	maxX = maxX < screenCoord[0] ? screenCoord[0] : maxX;
        	minX = minX > screenCoord[0] ? screenCoord[0] : minX;
        	maxY = maxY < screenCoord[1] ? screenCoord[1] : maxY;
        	minY = minY > screenCoord[1] ? screenCoord[1] : minY;
        }
        contentWidth = pixelsToContent(maxX - minX);
        contentHeight = pixelsToContent(maxY - minY);

        // Negative extents are clamped to zero before the ratio is taken.
        double scrollToX = 0.000 > contentWidth ? 0.000 : contentWidth;
        double scrollToY = 0.000 > contentHeight ? 0.000 : contentHeight;
        // the ratio is taken before the width is widened by the margin
        double contentRatio = scrollToX / scrollToY;
        // Leaves a 2 percent margin around the content.
        scrollToX /= 0.980;

        // Content that is taller than the view relative to its width is widened to the view's
        // ratio, so height becomes the limiting side.
        if (contentRatio < viewRatio) {
            scrollToX /= contentRatio / viewRatio;
        }
        final UtmCoordinate currentPoint = host2.getCurrentPoint();
        if (isAnimated) {
            animateToScaleIfValid(scrollToX, currentPoint, currentScreen, viewInitLock);
        } else {
            zoomToScale(scrollToX, currentPoint);
            postInvalidate();
            final Object lock = viewInitLock;
            // Without animation, the lock is released 300 ms later, giving the posted redraw time
            // to happen before waiters continue.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseLock(lock);
                }
            }, 300);
        }
    }

    /**
     * Returns the map-space corners of a screen-space box of the given pixel size, centred on the
     * screen projection of point, in the order (+,+), (+,-), (-,-), (-,+).
     */
    private List<Vector2D> computeCorners(Vector2D point, double width, double height) {
        final List<Vector2D> c = new ArrayList<Vector2D>();
        double w2 = width / 2;
        double h2 = height / 2;
        final int[] screenPoint = BELTAVIONavigationViewController.this.pointToScreen(point);
        final Vector2D reference = new Vector2D(screenPoint[0], screenPoint[1]);
        Vector2D cp = reference.plus(new Vector2D(w2, h2));
        c.add(screenToPoint((float) cp.x, (float) cp.y));
        cp = reference.plus(new Vector2D(w2, -h2));
        c.add(screenToPoint((float) cp.x, (float) cp.y));
        cp = reference.plus(new Vector2D(-w2, -h2));
        c.add(screenToPoint((float) cp.x, (float) cp.y));
        cp = reference.plus(new Vector2D(-w2, h2));
        c.add(screenToPoint((float) cp.x, (float) cp.y));
        return c;
    }

    /**
     * Uses a non-short-circuit AND, so containsPoint is evaluated for every corner even after one
     * falls outside.
     */
    private boolean allInside(Polygon2D polygon, List<Vector2D> c) {
        boolean inside = true;
        for (Vector2D ci : c) {
            inside = polygon.containsPoint(ci) & inside;
        }
        return inside;
    }

    /**
     * First fits the whole map, then grows a view-shaped box around the location by 1 percent per
     * step, starting from a height of 0.1, until a corner leaves the image bounds. The zoom is
     * then set from that box. A location outside the bounds keeps the fitted overview. In every
     * case the lock is released at the end.
     */
    public void centerOn(final UtmCoordinate location, Object viewInitLock) {
        this.zoomToMap(false);
        double viewWidth = getViewWidthPx();
        double ratio = viewWidth / getDefaultHeightPx();
        Polygon2D polygon = new Polygon2D(mapImageLayer.getContentBounds().getVertices());
        final Vector2D point = positionToPoint(location);

        if (polygon.containsPoint(point.x, point.y)) {
            double w, h, d = 0.1;
            List<Vector2D> c;
            do {
                d *= 1.01;
                w = ratio * d;
                h = d;
                c = computeCorners(point, w, h);
            } while (allInside(polygon, c));
            highlightPolygon = new ContentPolygon(c, 1.00);
            // After the loop, w is the first width that left the bounds. Dividing by 1.01 returns
            // to the previous step's width, and the zoom factor is the view width over that width.
            final double scaleFactor = w / 1.01 / viewWidth;
            zoomAtCenter(1 / scaleFactor);
            scrollToPosition(location);
        }
        releaseLock(viewInitLock);
    }

    public void recenter() {
        final UtmCoordinate visibleCenterPosition = getCenterOfContent();
        if (visibleCenterPosition != null) {
            centerOnPosition(visibleCenterPosition);
        }
    }

    public void zoomToScale(double newScale, UtmCoordinate visibleCenterPosition) {
        double currentScale = getScale();
        // The zoom factor is the absolute ratio of the current right bound in content units to the
        // requested scale. The scroll happens before the zoom, so zooming is done around the new
        // centre.
        double abs = Math.abs(getRightBoundInContent() / newScale);
        scrollToPosition(visibleCenterPosition);
        zoomAtCenter(abs);
    }

    /**
     * Sets the view bounds according to the passed coordinate. If the
     * coordinate is null, the map will be fitted, so the user gets a full
     * overview of the map.
     * 
     * @param position
     *            the position to be centered.
     */
    public void setCenterOfContent(UtmCoordinate position) {
    	// Any lock from an earlier call is dropped, so that call's waiter wakes to find its lock
    	// missing and does not mark the view initialized.
    	this.pendingLocks.clear();
    	this.setViewInitialized(false);
    	final Object lock = new Object();
    	this.pendingLocks.add(lock);
    	// The waiter blocks until its lock is released, then marks the view initialized only if
    	// this call is still the latest. It is a daemon thread, so it never keeps the process
    	// alive.
    	Thread viewInitializedThread = new Thread(new Runnable() {
			@Override
			public void run() {
    			synchronized(lock){
    				try {
						// the zoom may already have released the lock before this thread got here
						while (!releasedLocks.contains(lock)) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						Log.e(logTag, "Error waiting for initialization finished.", e);
					}
    			}
    			if(BELTAVIONavigationViewController.this.pendingLocks.contains(lock)){
    				Log.d(logTag, "Zoom/Scroll-animation finished.");
    				BELTAVIONavigationViewController.this.pendingLocks.clear();
    				BELTAVIONavigationViewController.this.setViewInitialized(true);
    			} else {
    				Log.d(logTag, "Zoom/Scroll-animation not valid anymore.");
    			}
			}
    	});
    	viewInitializedThread.setDaemon(true);
    	viewInitializedThread.start();
    	boolean isFullOverviewNeeded = position != null ? false : true;
    	if(isFullOverviewNeeded){
        	this.fitMapBounds(false, lock);
    	} else {
        	this.centerOn(position, lock);
    	}
    }

    public void setCenterOfContentAnimated(final double scale, final UtmCoordinate point) {
        this.animateToScaleIfValid(scale, point, currentScreen, null);
    }

    public void animateToScaleIfValid(final double scale, final UtmCoordinate point, final Screen screen, final Object viewInitLock) {
        // Animation is posted only for a non-null point on the current screen, and only while the
        // lock, if any, is still pending. In every other case the lock is released at once, so a
        // waiter is not left blocked.
        if (point != null && screen != null && screen.equals(currentScreen) && (viewInitLock == null || pendingLocks.contains(viewInitLock))) {
            Handler handler = AppHelper.getUiHandler();
            if (handler != null) {
                // The animation runs on the UI handler after 5 ms. If there is no handler, nothing
                // happens and the lock is not released here.
                handler.postDelayed(new ZoomAnimationStep(this, viewInitLock, scale, point, screen), 5);
            }
        } else {
            releaseLock(viewInitLock);
        }
    }

    /**
     * Shows a popup view on the UI thread.
     * 
     * @param content
     *            the view to be shown in the context of a popup
     */
    public void showPopup(final PopupView content) {
        AppHelper.runOnUiThread(new ShowPopupTask(this, content));
    }

    /**
     * Posts an update of the controller's layers to the UI thread.
     */
    public void postLayerUpdate() {
        AppHelper.runOnUiThread(new HidePopupTask(this));
    }

    /**
     * Getting the status bar visibility state.
     * 
     * @return the visibility state.
     */
    /**
     * @return true if a route is shown
     */
    public boolean hasActiveRoute() {
        return routingLayer.isPathOn();
    }

    /**
     * Hides the route description if it is shown (without animation).
     *
     * @return true if it was shown
     */
    public boolean hideDirectionList(boolean animate) {
        boolean shown = mapButtonsLayer.isRouteDescriptionShown();
        mapButtonsLayer.hideRouteDescription();
        return shown;
    }

    /**
     * Hides the status bar layer.
     */
    public void hideStatusBar() {
        statusBarLayer.setVisible(false);
    }

    /**
     * Redraws the view for a newly selected floor, whose plan the floor change has already set
     * (the plan is not dropped here: its background build would read it cleared).
     */
    public void resetFloorView() {
        postInvalidate();
    }

    public boolean isStatusBarVisible() {
        return statusBarLayer.isPopupShown();
    }

    public PopupView getPopup() {
		return this.popupView;
	}

	public void setPopup(PopupView popupView) {
		this.popupView = popupView;
		postInvalidate();
	}

	public void clearPopup() {
		this.setPopup(null);
		postInvalidate();
	}

    public void distanceBetween(UtmCoordinate point1, UtmCoordinate point2) {
        host2.setFollowPosition(false);
        // The sensor condition group is activated before the positions are set, so its layer is
        // drawn on the next redraw. Following the live position is turned off so the map stays
        // put.
        groupsByLayer.get(sensorConditionLayer).setAnimating(true);
        sensorConditionLayer.setStartAndHeading(point1, point2);
        postInvalidate();
    }

    public void showRotationLayer(){
        // Activates the rotation group, which starts inactive.
        groupsByLayer.get(mapRotationLayer).setAnimating(true);
		mapRotationLayer.redrawRotation();
		postInvalidate();
	}

    /**
     * Shows a layer to help user to calibrate her position by showing a
     * suggested location and demanding a correct location from the user
     */
    public void showSensorConditionSuggestion() {
        host2.setFollowPosition(false);
        groupsByLayer.get(sensorConditionLayer).setAnimating(true);
        // The suggestion starts at the centre of the current view.
        sensorConditionLayer.setPendingPosition(getVisibleCenterPosition());
        postInvalidate();
    }

    /**
     * Shows the sensor condition layer in order to let the user be able to give
     * position suggestions.
     */
    public void showSensorConditionSelection() {
        AppHelper.runOnUiThread(new UpdateHeadingGuiTask(this));
    }

    /**
     * Hides the sensor condition selection layer.
     */
    public void hideSensorConditionSelection() {
        sensorConditionLayer.resetState();
    }

    /**
     * Checks, whether the sensor condition selection layer is active.
     * 
     * @return true, if the sensor condition selection layer is active and
     *         false, if it's not.
     */
    public boolean isSensorConditionSelectionActive() {
        return sensorConditionLayer.isVisible();
    }

    /**
     * Centers the navigation view on the suggested point.
     * 
     * @param coordinate
     *            Coordinate of the suggested point
     */
    public void setSensorConditionPointSuggestion(UtmCoordinate coordinate) {
        host2.getNavigationView().centerOnPosition(coordinate);
    }

    /**
     * Sets the route to be shown in the view.
     * 
     * @param route
     *            the route to be shown.
     */
    public void setRoute(String routeName, List<UtmCoordinate> routePoints, Path route) {
        routingLayer.setPath(routePoints, route);
        List<PathPoint> routePathPoints = route.getPoints();
        // A route description needs at least two points; otherwise any shown description is
        // hidden.
        if (routePathPoints != null && routePathPoints.size() > 1) {
            // The route's own label is used when no name is given.
            this.setRouteOverlay(routePathPoints, routePoints, (routeName == null ? route.getLabel() : routeName),
                    Screen.forProperties(ScreenProperties.findByLocation(route.getLocation())));
        } else {
            restoreMatrices();
        }
        postInvalidate();
    }

    /**
     * Shows a position directly on the map if possible. The position is not
     * inserted directly.
     * 
     * @param coordinate
     *            the position to be shown.
     */
    public void showPosition(UtmCoordinate coordinate) {
        Vector2D point = positionToPoint(coordinate);
        this.showPositionAt(point);
    }

    /**
     * Shows a position on the map; with a heading point (e.g. from a scanned direction) the start
     * and heading are also handed to the sensor condition layer.
     */
    public void setPosition(UtmCoordinate position, UtmCoordinate headingPoint) {
        showPosition(position);
        if (headingPoint != null) {
            sensorConditionLayer.setStartAndHeading(position, headingPoint);
        }
    }

    /**
     * Shows a position at a given point on the map.
     * 
     * @param point
     *            the point to be marked
     */
    public void showPositionAt(Vector2D point) {
        // Marks the point by replaying a tap sequence of down, double tap and up on the touch
        // feedback layer.
        touchFeedbackLayer.onSingleTapDown(point);
        touchFeedbackLayer.onDoubleTap(point);
        touchFeedbackLayer.onSingleTapUp(point);
        postInvalidate();
    }

    /**
     * Clears the active route displayed in the current route surface.
     */
    public void clearRoute() {
        // Setting an empty route with no points hides the route description, because the route has
        // fewer than two points.
        host2.getNavigationView().setRoute("", new ArrayList<UtmCoordinate>(), new Path());
        AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.route_cleared));
    }

    /**
     * Method to set the visibility of the manage data screen
     * 
     * @param visible
     *            whether to mark the screen to be visible
     */
    public void setManageDataContextScreenVisibility(boolean visible) {
        // Opening pushes the manage data group; closing pops back to the group that was active
        // before it.
        if (visible) {
            pushLayerGroup(BaseLayer.MANAGE_DATA_CONTEXT_LAYER);
        } else {
            popLayerGroup(); // pop MANAGE_DATA_CONTEXT_LAYER from layerStack
        }
        manageDataContextLayer.setVisible(visible);
        postInvalidate();
    }

    /**
     * Requires at least two entries on layerStack, otherwise pop throws. The previous group is
     * popped and then pushed again by pushLayerGroup, so it stays on the stack as the current
     * group.
     */
    private void popLayerGroup() {
        layerStack.pop(); // pop MANAGE_DATA_CONTEXT_LAYER from layerStack
        Animatable lastActiveGroup = layerStack.pop(); // get the previously active group
        pushLayerGroup(lastActiveGroup);
        postInvalidate();
    }

    /**
     * Method to set the text in the text bar
     * 
     * @param content
     *            the String to set in the text bar
     */
    public void setManageDataContextText(String content) {
        manageDataContextLayer.search(content);
    }

    /**
     * getTimestamp returns the bit mask and isAnimating and setAnimating hold the shouldBeUsed flag;
     * the Animatable method names do not describe these values.
     */
    public enum BaseLayer implements Animatable {
       IMAGE_LAYER,
       PLAN_LAYER,
       ROUTING_LAYER,
       POSITION_LAYER,
       QUIT_APP_BUTTON_LAYER,
       MAP_BUTTONS_LAYER,
       SENSOR_CONDITION_SELECTION_LAYER,
       STATUS_BAR_LAYER,
       SPLASH_SCREEN_UI_LAYOUT_LAYER,
       MANAGE_DATA_CONTEXT_BUTTON_LAYER,
       MANAGE_DATA_CONTEXT_LAYER,
       ROTATION_LAYER,
       TOUCH_FEEDBACK_LAYER,
       /**
        * Combinations must come after every layer they name, because enum constants are built in order
        * and a later one would not exist yet.
        */
       ALL_CONTENT_BASE_LAYERS_COMBINATION(IMAGE_LAYER, PLAN_LAYER, TOUCH_FEEDBACK_LAYER, ROUTING_LAYER, POSITION_LAYER, SENSOR_CONDITION_SELECTION_LAYER, STATUS_BAR_LAYER),
       MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION(ALL_CONTENT_BASE_LAYERS_COMBINATION, MAP_BUTTONS_LAYER, QUIT_APP_BUTTON_LAYER);

       private boolean shouldBeUsed = true;
       private final long mask;

       // Single layers get their own bit by ordinal; combinations OR the masks of their parts.
       private BaseLayer(Animatable... layers) {
          if(layers != null && layers.length != 0) {
             this.mask = combineMasks(layers);
          } else {
             // Ordinal 3 gives mask 8; a long holds bits for ordinals up to 62 only.
             this.mask = (long)Math.pow(2.0D, ordinal());
          }
       }

       /**
        * Returns the largest single bit found in any mask, e.g. masks 5 and 8 give 8; an empty array
        * gives 0.
        */
       public static long maxHighestBit(Animatable[] layers) {
          long highest = 0L;
          int count = layers.length;

          for(int i = 0; i < count; ++i) {
             long layerMask = layers[i].getTimestamp();
             highest = Math.max(highest, Long.highestOneBit(layerMask));
          }

          return highest;
       }

       /**
        * Duplicate or overlapping layers are harmless because OR sets each bit once.
        */
       public static long combineMasks(Animatable... layers) {
          int count = layers.length;
          long combined = 0L;

          for(int i = 0; i < count; ++i) {
             combined |= layers[i].getTimestamp();
          }

          return combined;
       }

       @Override
       public long getTimestamp() {
          return this.mask;
       }

       @Override
       public boolean isAnimating() {
          return this.shouldBeUsed;
       }

       @Override
       public void setAnimating(boolean shouldBeUsed) {
          this.shouldBeUsed = shouldBeUsed;
       }
    }
}
