package com.beltavio.android.lbs.views.layers.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.utils.ContentPolygon;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;

class Renderer implements Runnable
{
    final POILayer layer;
    // Args of the last Render request
    private RenderTile lastDrawParams = null;
    // If the render thread should restart the rendering
    // (because the parameters were changed from outside)
    private boolean restartRequested = false;
    // If the render thread is currently drawing
    private boolean drawing = false;
    // The canvas currently drawn on
    private Canvas currentCanvas = null;
    private ObjectOfInterest lastInterest = null;

    // POI lists, filled by the layer
    List<PlacedPoi> selectedPois = new ArrayList<PlacedPoi>();
    List<PlacedPoi> topPois = new ArrayList<PlacedPoi>();
    private List<PlacedPoi> hiddenPois = new ArrayList<PlacedPoi>();
    List<PlacedPoi> middlePois = new ArrayList<PlacedPoi>();
    private List<PlacedPoi> iconPois = new ArrayList<PlacedPoi>();
    List<PlacedPoi> bottomPois = new ArrayList<PlacedPoi>();
    List<PlacedPoi> labelPois = new ArrayList<PlacedPoi>();
    List<PlacedPoi> overlayPois = new ArrayList<PlacedPoi>();

    // POIs whose polygons were drawn in the current pass
    public Set<PlacedPoi> drawnPois = new HashSet<PlacedPoi>();
    // POIs whose interest has additional details;
    // their markers are drawn first in the marker pass
    private List<PlacedPoi> poisWithDetails = new ArrayList<PlacedPoi>();

    // Cached screen positions of UTM points
    private Map<UtmCoordinate, int[]> projectedPixels = new HashMap<UtmCoordinate, int[]>();
    private Map<UtmCoordinate, int[]> pendingProjectedPixels = new HashMap<UtmCoordinate, int[]>();
    // Occupied rectangles on the map canvas,
    // cleared at each new rendering
    private List<Rect> occupiedRects = new ArrayList<Rect>();
    private double mapScale = 0;
    // Size of the allocated offscreen bitmap
    private int bitmapWidth = -1, bitmapHeight = -1;
    private Bitmap offscreenBitmap = null;

    final int frameDelayMs = 70;

    // These constants specify when to render poi's as larger or smaller text labels:
    private final int smallTextThreshold = 180,
            largeTextThreshold = 300;
    private final int minSpacing = 120;
        //text offset of poi labels above the large text threshold
    private final int labelTextSize = 25;
        //text offset of poi labels below the small text threshold
    private final int baseTextOffset = 38;
    private final double labelBgOffset = -13, textOffsetSlope = -13.0 / 120;
        //padding factor around the label text
    private final float labelPadding = 1.2f;
    private final double textSizeRange, textSizeStep;
        //zoom levels between which the dots fade
    private final int fadeStartThreshold = 50, maxDistance = Integer.MAX_VALUE, fadeEndThreshold = 270;
    private final int leftMarkerOffset = 5, markerOffset = 3;

    private final float maxTextSize = 250.0f;
    private final int minTextSize = 1;
    private final boolean usesCache =  true;
    private double lastZoom = -1, currentZoom = -1, scaleFactor = 0;
    private float strokeWidthFactor = 0.5f;

    Renderer(POILayer parentLayer) {
        layer = parentLayer;
        textSizeRange = layer.textSize - layer.smallTextSize;
        textSizeStep = textSizeRange / (largeTextThreshold - smallTextThreshold);
    }

    /**
     * Called by the Android application Main Thread
     */
    public void draw(Matrix transformMatrix, Canvas canvas)
    {
        // Set to false when the tile is larger than the canvas; only then are the render thread
        // and the offscreen bitmap used. A tile that fits is drawn synchronously on the caller's
        // canvas.
        boolean fitsCanvas = true;

        final int canvasWidth = canvas.getWidth();
        final int canvasHeight = canvas.getHeight();
        
        // The last argument depends on whether an offscreen bitmap already exists: 1 if it does, 2
        // if not.
        RenderTile newDrawParams = new RenderTile(canvasWidth, canvasHeight, transformMatrix, canvas.getMatrix(), offscreenBitmap != null ? 1 : 2);

        // check whether the tile fits into the canvas
        if (newDrawParams.height > canvasHeight || newDrawParams.width > canvasWidth)
        {
            fitsCanvas = false;
        }

        if (!fitsCanvas)
        {
            // start the render thread once
            if (!threadStarted)
            {
                // The thread runs layer.renderer, and threadStarted is only set inside run(). A
                // second draw() that comes before run() starts can therefore start another thread.
                Thread renderThread = new Thread(layer.renderer, "Redraw Thread");
                // As a daemon, the thread's endless loop does not keep the process alive.
                renderThread.setDaemon(true);
                renderThread.start();
            }

            // if cached bitmap does not have same dimensions, re-create bitmap
            if (bitmapWidth != newDrawParams.width || bitmapHeight != newDrawParams.height)
            {
                // The old bitmap is released and collected before the new one is allocated, so the
                // two never have to fit in memory at once.
                offscreenBitmap = null;
                Runtime.getRuntime().gc();
                Thread.yield();

                Log.i(POILayer.TAG, "free mem: " + (Runtime.getRuntime().freeMemory() / Math.pow(2, 20)) + "  avail mem " + (Runtime.getRuntime().totalMemory() / Math.pow(2, 20)));
                // The bitmap is rebuilt only when the tile size changes. Later draws reuse it, and
                // run() renders into it.
                offscreenBitmap = Bitmap.createBitmap(newDrawParams.width, newDrawParams.height, RenderTile.TILE_CONFIG);
                Log.i(POILayer.TAG, "free mem: " + (Runtime.getRuntime().freeMemory() / Math.pow(2, 20)) + "  avail mem " + (Runtime.getRuntime().totalMemory() / Math.pow(2, 20)));
                Log.i(POILayer.TAG, "created new Bitmap " + newDrawParams.width + "x" + newDrawParams.height);

                bitmapWidth = newDrawParams.width;
                bitmapHeight = newDrawParams.height;
            }
        }

        // a tile that fits the canvas is drawn directly
        if (fitsCanvas)
        {
            // A direct draw starts from an empty position cache, so no point keeps the screen
            // position of an earlier transform.
            projectedPixels.clear();
            renderAndCache(newDrawParams, canvas);
        }
        else
        {
            // hand the new parameters to the render thread
            layer.poiLock.lock();
            try
            {
                // A request identical to the last one is dropped. No restart is signalled and the
                // queue is not touched.
                if (lastDrawParams != null && lastDrawParams.equals(newDrawParams))
                {
                    return;
                }
                // Stored before the early return below, so run() still picks these parameters up
                // on its next pass, because they differ from the ones it is drawing.
                lastDrawParams = newDrawParams;
                long currentTime = System.currentTimeMillis();
                // While a render is running and the pending frame is older than frameDelayMs (70
                // ms), the running render is not interrupted. For example, a frame created at
                // t=1000 is past the delay from t=1071 on. The new parameters wait until that
                // render ends.
                if (drawing && layer.pendingFrame != null && (layer.pendingFrame.createdAt + frameDelayMs) < currentTime)
                {
                    return;
                }
                // restart rendering on different parameters
                restartRequested = true;
                // The icon position cache is rebuilt only when the current interest changes. run()
                // moves it into projectedPixels when it takes over new parameters.
                ObjectOfInterest thisInterest = layer.activity.getCurrentPoi();
                if (lastInterest == null || !lastInterest.equals(thisInterest))
                {
                    pendingProjectedPixels = layer.collectIconIndices();
                    lastInterest = thisInterest;
                }
            }
            finally
            {
                layer.poiLock.unlock();
            }
            // notify drawing thread
            try{
                // On a SynchronousQueue, put blocks until the render thread calls take, so
                // this call can wait.
                drawQueue.put(true);
            }
            catch(InterruptedException e){e.printStackTrace();}
        }
    }


    private SynchronousQueue<Boolean> drawQueue = new SynchronousQueue<Boolean>();
    private boolean threadStarted = false;

    /**
     * The asynchronous rendering thread method. Responsible for:
     * <ol>
     * <li>Rendering content images onto the offscreen bitmap asynchronously</li>
     * <li>Caching the bitmap to <tt>layer.pendingFrame</tt></li>
     * </ol>
     */
    @Override
    public void run()
    {
        // Set here and not by the starter thread. draw() checks this flag before starting a
        // thread.
        threadStarted = true;
        RenderTile currentDrawParams = null;

        while (true) //keep the thread running in infinite loop
        {
            layer.poiLock.lock();
            try
            {
                // take over new parameters
                if (currentDrawParams != lastDrawParams)
                {
                    // The position cache prepared by draw() becomes the live one for this render.
                    projectedPixels = pendingProjectedPixels;
                    currentDrawParams = lastDrawParams;
                    // Cleared before rendering, so only a request made after this point aborts the
                    // render.
                    restartRequested = false;
                    drawing = true;
                }
            }
            finally
            {
                layer.poiLock.unlock();
            }

            if (drawing)
            {
                Log.d(POILayer.TAG, "asynchronous draw");
                // A null canvas makes drawPois render into the offscreen bitmap.
                renderAndCache(currentDrawParams, null);

                drawing = false;

                // Loops back without blocking, so parameters that arrived during the render are
                // taken over at once.
                continue;
            }

            // When a restart was requested, the loop goes straight back to take over the new
            // parameters and does not wait on the queue.
            if (!restartRequested)
            {
                try{
                    if (drawQueue.peek() == null)
                    {
                        drawing = false;
                    }

                    // block until the next request arrives
                    drawQueue.take();
                }
                catch(InterruptedException e){/* interrupted, loop again */}
            }
        }
    }

    /**
     * Invoked from draw(Matrix, Canvas) and from async rendering thread
     */
    private void renderAndCache(RenderTile drawParams, Canvas canvas)
    {
        try
        {
            // Returns true only for a complete render into the offscreen bitmap. An aborted render
            // or a direct canvas draw returns false, and no bitmap frame is cached.
            if (drawPois(drawParams.transform, drawParams.inverseTransform, offscreenBitmap, canvas))
            {
                // cache a copy of the drawn bitmap in pendingFrame and notify the activity
                Runtime.getRuntime().gc();
                Thread.yield();
                Log.i(POILayer.TAG, "before copy free mem: " + (Runtime.getRuntime().freeMemory() / Math.pow(2, 20)) + "  avail mem " + (Runtime.getRuntime().totalMemory() / Math.pow(2, 20)));
                // A copy is cached so the render thread can clear and redraw offscreenBitmap while
                // the activity shows this frame.
                layer.pendingFrame = new RenderFrame(offscreenBitmap.copy(RenderTile.TILE_CONFIG, false), canvas, drawParams);
                Log.i(POILayer.TAG, "after copy free mem: " + (Runtime.getRuntime().freeMemory() / Math.pow(2, 20)) + "  avail mem " + (Runtime.getRuntime().totalMemory() / Math.pow(2, 20)));
                // Called only after pendingFrame is set, so the redraw finds the new frame.
                layer.activity.resetOverlays().postInvalidate();
            }
            else if (canvas != null)
            {
                // drawn directly onto the given canvas or interrupted
                layer.pendingFrame = new RenderFrame(canvas);
            }
        }
        catch (Exception e) {
            // Any failure during rendering is only printed. The thread keeps running, and no new
            // frame is published.
            e.printStackTrace();
        }
    }

    /**
     * Render map's pois onto the given canvas or, if none is given,
     * onto the offscreen bitmap
     *
     * @return true if the offscreen bitmap was drawn completely,
     *         false if drawing went to the given canvas or was interrupted
     */
    private boolean drawPois(Matrix drawTransform,
            Matrix screenTransform, Bitmap offscreenBitmap, Canvas canvas)
    {
        layer.poiLock.lock();
        try
        {
            // Both targets null means nothing can be drawn. It counts as not completed.
            if (offscreenBitmap == null && canvas == null)
            {
                return false;
            }
            // Either the caller's canvas or a fresh canvas over the offscreen bitmap. Later
            // helpers draw through currentCanvas.
            currentCanvas = canvas == null ? new Canvas(offscreenBitmap) : canvas;
            currentCanvas.setMatrix(screenTransform);

            // poisWithDetails and occupiedRects are rebuilt on every pass. drawPoi refills
            // poisWithDetails before the marker pass reads it.
            poisWithDetails.clear();
            hiddenPois.clear();

            occupiedRects.clear();
            double thisZoom = layer.controller.getScale();
            // Zoom-dependent values are recomputed only when the zoom changes. For example, a
            // scale of 200 gives a stroke width of 0.005 × 200 = 1.0.
            if (lastZoom != thisZoom)
            {
                currentZoom = layer.controller.getScale();

                lastZoom = thisZoom;
                // Map units per screen pixel, used to turn polygon sizes into pixels.
                scaleFactor = layer.controller.pixelsToContent(1);
                strokeWidthFactor = 0.005f * (float) currentZoom;

                // stroke width follows the zoom
                layer.noticeStrokePaint.setStrokeWidth(strokeWidthFactor);
                layer.grayStrokePaint.setStrokeWidth(strokeWidthFactor);
                layer.strokePaint.setStrokeWidth(strokeWidthFactor);
                layer.grayTextPaint.setStrokeWidth(strokeWidthFactor);
            }

            if (canvas == null)
                currentCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //to wipe out old drawings

            // Each restartRequested check ends the render early with false, so an outdated frame
            // is never cached.
            if (restartRequested) {
                return false;
            }
            ObjectOfInterest interest = layer.activity.getCurrentPoi();

            for (PlacedPoi p : bottomPois) //floors first
                {
                    ContentPolygon bounds = p.getPolygon();
                    // The polygon size in pixels. For example, 40 units at 0.5 units per pixel is
                    // 80 px.
                    int polyWidth = (int) (bounds.getWidth() / (float) scaleFactor);
                    int polyHeight = (int) (bounds.getHeight() / (float) scaleFactor);
                    int[] coords = getScreenPosition(p.getLocation());
                    int x = coords[0];
                    int y = coords[1];

                    // Floor symbols are still drawn with the screen matrix, before it is switched.
                    layer.drawCentered(x, y, p.getLargeSymbol(polyWidth, polyHeight), currentCanvas);
                    if (restartRequested) {
                        return false;
                    }
                }

            // polygons are drawn in map coordinates
            currentCanvas.setMatrix(drawTransform);

            for (PlacedPoi p : middlePois) {
                // POIs of the current interest are skipped here and drawn later on top by the
                // interest passes.
                boolean highlighted = interest.containsPlacedPoi(p);
                if (!highlighted)
                {
                    Paint paint = p.isGray() ? layer.grayTextPaint : layer.blackTextPaint;
                    drawPoi(p, currentCanvas, highlighted, false, false, paint, true);
                }
                if (restartRequested) {
                    return false;
                }
            }

            for (PlacedPoi p : topPois) {
                boolean selected = interest.containsPlacedPoi(p);
                if (!selected) {
                    drawPoi(p, currentCanvas, selected, false, false, true);
                }
                if (restartRequested) {
                    return false;
                }
            }

            if (restartRequested)
                return false;

            for (PlacedPoi p : labelPois) {
                // A POI color of -1 selects the light gray paint. Otherwise the POI's own color is
                // applied in drawPoi.
                drawPoi(p, currentCanvas, false, false, false, p.getZOrder() == -1 ? layer.lightGrayPaint : null, true);

                if (restartRequested) {
                    return false;
                }
            }

            // draw the pois of the parent interest
            ObjectOfInterest thisInterest = interest.getParent();
            if (thisInterest != null) {
                // The parent interest is drawn before the selected POIs and the current interest,
                // so those end up on top of it.
                drawInterestPois(thisInterest, currentCanvas, false, false, false, false);
            }

            if (restartRequested)
                return false;

            if (restartRequested)
                return false;

            for (PlacedPoi p : selectedPois)
            {
                boolean selected = interest.containsPlacedPoi(p);
                if (!selected)
                {
                    drawPoi(p, currentCanvas, selected, false, true, true);
                }
                if (restartRequested) {
                    return false;
                }
            }

            if (restartRequested)
                return false;
            // draw interest shadows, then the selected interest
            drawInterestPois(interest, currentCanvas, false, true, false, true);
            drawInterestPois(interest, currentCanvas, true, false, false, true);

            // Drawn only when active. The same list is also used later for the marker pass.
            List<PlacedPoi> allFloorPlans = layer.activity.getVisibleLois();
            for (PlacedPoi p : allFloorPlans) {
                if (layer.activity.isPoiActive(p))
                    drawPoi(p, currentCanvas, false, false, true, true);
                if (restartRequested) {
                    return false;
                }
            }

            if (restartRequested) {
                return false;
            }

            for (PlacedPoi p : overlayPois) {
                drawPoi(p, currentCanvas, false, false, false, p.getZOrder() == -1 ? layer.lightGrayPaint : null, true);

                if (restartRequested) {
                    return false;
                }
            }

            // markers and labels are drawn in screen coordinates
            currentCanvas.setMatrix(screenTransform);

            if (restartRequested) {
                return false;
            }

            // The order decides who gets label space: occupiedRects is first-come, so POIs with
            // details claim space before floor plans, selected POIs and middle POIs. A POI in
            // several lists is handled each time it appears.
            List<List<PlacedPoi>> markerLists = new ArrayList<List<PlacedPoi>>();
            markerLists.add(poisWithDetails);
            markerLists.add(allFloorPlans);
            markerLists.add(selectedPois);
            markerLists.add(middlePois);
            for (List<PlacedPoi> markerList : markerLists)
            {
                for (int i = 0; i < markerList.size(); i++)
                {
                    PlacedPoi p = markerList.get(i);
                    // POIs of the current interest get no marker here. The pin pass below draws
                    // them.
                    if (!interest.containsPlacedPoi(p))
                    {
                        drawPoiMarker(currentCanvas, p);
                    }

                    if (restartRequested) {
                        return false;
                    }
                }

                if (restartRequested) {
                    return false;
                }
            }

            if (restartRequested) {
                return false;
            }

            // location pins and the interest label
            boolean lastPoiWasBuilding = false;
            boolean pinDrawn = false;
            UtmCoordinate lastPoiPos = null;
            // The interest label is anchored at the active pinned POI with the smallest northing
            // seen so far. Inactive or unpinned POIs keep the previous anchor.
            for (PlacedPoi poi : interest.getPlacedPois())
            {
                UtmCoordinate poiPos;
                if (!layer.activity.isPoiActive(poi))
                {
                    poiPos = lastPoiPos;
                }
                else
                {
                    boolean locationBlinkPoi = poi.isLocation();
                    Bitmap locationBlink;
                    if (!locationBlinkPoi)
                    {
                        // A non-location POI shows the interest icon at twice the marker size, or
                        // the pin when it has no icon of its own (as bitmapFor does). A location
                        // POI shows the pin unless its interest is hidden.
                        locationBlink = interest.getIcon(0, layer.markerSize * 2);
                        if (locationBlink == null)
                        {
                            locationBlink = layer.locationPinBitmap;
                        }
                    }
                    else if (!interest.isHidden())
                    {
                        locationBlink = layer.locationPinBitmap;
                    }
                    else
                    {
                        locationBlink = null;
                    }

                    lastPoiWasBuilding |= poi.isStructure();

                    // A bitmap that is still loading is treated like having no bitmap, and the
                    // previous anchor is kept.
                    if (locationBlink != null && locationBlink != layer.loadingBitmap)
                    {
                        poiPos = poi.getLocation();
                        int[] wmPosition = getScreenPosition(poiPos);
                        // When the previous anchor's northing is not greater than this one, the
                        // previous anchor is kept, so the label stays with the southernmost pin.
                        if (lastPoiPos != null && !(lastPoiPos.getNorthing() > poiPos.getNorthing())) {
                            poiPos = lastPoiPos;
                        }

                        // draw marker attachments as indicators of additional details
                        drawPoiAttachments(poi, locationBlink, true, wmPosition[0], wmPosition[1]);

                        // The pin is lifted by half its height, so its lower edge sits on the
                        // position.
                        drawBitmapAndText(wmPosition[0], wmPosition[1], locationBlink, null, layer.blackAntiAliasTextPaint, 0, -locationBlink.getHeight() / 2, locationBlinkPoi ? null : layer.whiteTextPaint, currentCanvas);

                        // floor-change tags get the arrow on top
                        if (interest.isFloorChange()) {
                            // The arrow offset combines half the arrow height and half the pin
                            // height, which places the arrow relative to the pin.
                            drawBitmapAndText(wmPosition[0], wmPosition[1], layer.arrowBitmap, null, null, 0, -layer.arrowBitmap.getHeight() / 2 + locationBlink.getHeight() / 2, null, currentCanvas);
                        }
                        pinDrawn = true;
                    }
                    else
                    {
                        poiPos = lastPoiPos;
                    }

                    if (restartRequested)
                        return false;
                }

                if (restartRequested)
                    return false;

                // No label once any active POI of the interest was a building, and none before the
                // first pin is drawn.
                if (!lastPoiWasBuilding && pinDrawn && poiPos != null)
                {
                    int[] wmPosition = getScreenPosition(poiPos);
                    drawBitmapAndText(wmPosition[0], wmPosition[1], null, interest.getLabel(), layer.blackAntiAliasTextPaint, 0, -layer.locationPinBitmap.getHeight() / 2, layer.whiteTextPaint, currentCanvas);
                }
                lastPoiPos = poiPos;
            }

            // Receives the set of POIs whose polygons were drawn, which the marker and label
            // passes also check.
            layer.activity.setTouchableLois(drawnPois);

            // only drawing onto the offscreen bitmap produces a frame to cache
            return canvas == null;
        }
        finally
        {
            layer.poiLock.unlock();
        }
    }

    /**
     * Draws the left marker, favorite and offers indicators around the
     * marker of the given POI.
     *
     * @param poi
     *            POI being drawn on canvas
     * @param marker
     *            Icon of given POI
     */
    private void drawPoiAttachments(PlacedPoi poi, Bitmap marker, boolean selected, int x, int y)
    {
        // no indicators in flat mode
        if (!layer.poiListMode)
        {
            // Indicators are laid out around the marker: the left marker on its left edge, the
            // favorite on its right edge, offers above it. For a selected POI the side indicators
            // are raised by half the marker height.
            ObjectOfInterest interest = poi.getInterest();
            if (interest != null)
            {
                if (layer.activity.isInMyList(interest))
                {
                    drawBitmapAndText(x, y, layer.myListBitmap, null, layer.blackAntiAliasTextPaint, -marker.getWidth() / 2 - (layer.myListBitmap.getWidth() / 2), selected ? -marker.getHeight() / 2 : 0, selected ? layer.whiteTextPaint : layer.translucentPaint, currentCanvas);
                }

                if (layer.activity.isFavorite(interest))
                {
                    drawBitmapAndText(x, y, layer.favoriteBitmap, null, layer.blackAntiAliasTextPaint, marker.getWidth() / 2 + (layer.favoriteBitmap.getWidth() / 2), selected ? -marker.getHeight() / 2 : 0, selected ? layer.whiteTextPaint : layer.translucentPaint, currentCanvas);
                }

                if (interest.hasOfferLabel())
                {
                    drawBitmapAndText(x, y, layer.offersBitmap, null, layer.blackAntiAliasTextPaint, 0, -marker.getHeight() - (layer.offersBitmap.getWidth() / 2), selected ? layer.whiteTextPaint : layer.translucentPaint, currentCanvas);
                }
            }
        }
    }

    /**
     * Returns or computes current screen position of given point
     *
     * @param loc
     *            a UTM point
     * @return index 0, 1 has the screen coordinate
     */
    private int[] getScreenPosition(UtmCoordinate loc)
    {
        // calculate and cache current screen position if needed
        int[] wmPosition = projectedPixels.get(loc);
        // Positions are projected once per cache lifetime. The cache is replaced when an interest
        // changes or when a direct draw clears it.
        if (wmPosition == null)
        {
            wmPosition = layer.controller.positionToScreen(loc);
            projectedPixels.put(loc, wmPosition);
        }

        return wmPosition;
    }

    /**
     * Draws all active POIs of the given interest
     */
    private void drawInterestPois(ObjectOfInterest interest, Canvas canvas, boolean selected, boolean shadowOnly, boolean outlined, boolean applyPaint)
    {
        drawInterestPois(interest, canvas, selected, shadowOnly, outlined, null, applyPaint);
    }

    private void drawInterestPois(ObjectOfInterest interest, Canvas canvas, boolean selected, boolean shadowOnly, boolean outlined, Paint defaultPaint, boolean applyPaint)
    {
        for (PlacedPoi poi : interest.getPlacedPois())
        {
            if (layer.activity.isPoiActive(poi))
            {
                // Always passes a null paint, so every POI is filled in its own color.
                drawPoi(poi, currentCanvas, selected, shadowOnly, outlined, null, applyPaint);
            }
        }
    }

    private void drawPoi(PlacedPoi poi, Canvas canvas, boolean selected, boolean shadowOnly, boolean outlined, boolean applyPaint)
    {
        drawPoi(poi, canvas, selected, shadowOnly, outlined, null, applyPaint);
    }

    private void drawPoi(PlacedPoi poi, Canvas canvas, boolean selected, boolean shadowOnly, boolean outlined, Paint defaultPaint, boolean applyPaint)
    {
        Paint backgroundPaint;
        Boolean gray = poi.isGray();
        // A POI with gray unset counts as not gray here.
        if (gray != null && gray)
        {
            backgroundPaint = layer.grayStrokePaint;
        }
        else
        {
            backgroundPaint = layer.grayFillPaint;
        }

        if (defaultPaint == null)
        {
            // Writes the POI color into a paint shared by the whole layer. Each call sets it again
            // before use.
            backgroundPaint.setColor(poi.getZOrder());
            defaultPaint = backgroundPaint;
        }

        ContentPolygon polygon = poi.getPolygon();
        // POIs outside the visible area are neither drawn nor added to drawnPois, so they later
        // get no marker or label.
        if (polygon != null && layer.controller.overlapsView(polygon.getMinX(), polygon.getMaxX(), polygon.getMinY(), polygon.getMaxY()))
        {
            boolean flatMode1 = layer.poiListMode && gray;

            if (shadowOnly)
            {
                if (!gray)
                {
                    canvas.drawPath(polygon, layer.shadowPaint);
                }
            }
            else
            {
                if (selected)
                {
                    // A selected gray POI gets no outline; its stroke paint takes the notice color
                    // instead.
                    if (defaultPaint.equals(layer.grayStrokePaint))
                    {
                        defaultPaint.setColor(layer.noticeStrokePaint.getColor());
                    }
                    else
                    {
                        canvas.drawPath(polygon, flatMode1 ? layer.transparentPaint : layer.noticeStrokePaint);
                    }
                }
                else if (outlined && !gray)
                {
                    canvas.drawPath(polygon, layer.strokePaint);
                }
                // In flat mode a gray polygon is drawn with the transparent paint.
                canvas.drawPath(polygon, flatMode1 ? layer.transparentPaint : defaultPaint);
            }

            ObjectOfInterest interest = poi.getInterest();
            if (interest != null && interest.hasDetails())
            {
                // markers of these pois are drawn first in the marker pass
                poisWithDetails.add(poi);
            }
            // Service-area and hidden POIs are drawn but never get a marker or label.
            if (!poi.isAnyStructure() && !poi.isHidden())
            {
                drawnPois.add(poi);
            }
        }
    }

    /**
     * Draws the marker bitmap of a drawn POI, or a dot if its space is
     * already occupied; POIs without a bitmap get a text label.
     */
    private void drawPoiMarker(Canvas canvas, PlacedPoi poi)
    {
        // Only POIs whose polygons were drawn in this pass get a marker.
        if (drawnPois.contains(poi))
        {
            boolean selected = layer.activity.getCurrentPoi().containsPlacedPoi(poi);
            Bitmap poiBitmap = null;
            if (!poi.isLocation())
            {
                poiBitmap = layer.bitmapFor(poi);
            }
            else if (selected)
            {
                poiBitmap = layer.locationPinBitmap;
            }

            if (poiBitmap != null)
            {
                if (poi.getPolygon() == null)
                {
                    return;
                }

                // size in UTM units
                double size = poi.getPolygon().getMaxX() - poi.getPolygon().getMinX();
                UtmCoordinate loc = poi.getLocation();
                int[] wmPosition = getScreenPosition(loc);
                int x = wmPosition[0];
                int y = wmPosition[1];
                // A position off screen clears loc, so nothing is drawn.
                if (!layer.controller.isInsideBounds(x, x, y, y))
                {
                    x = y = 0;
                    loc = null;
                }

                if (loc != null)
                {
                    int width = poiBitmap.getWidth();
                    int height = poiBitmap.getHeight();
                    ObjectOfInterest n = poi.getInterest();

                    int drawableWidthLeft = layer.activity.isInMyList(n) ? layer.myListBitmap.getWidth() : 0;
                    int drawableWidthRight = layer.activity.isFavorite(n) ? layer.favoriteBitmap.getWidth() : 0;

                    // The box grows by the left-marker and favorite widths, so the attachments
                    // also reserve space.
                    Rect boundingBox = new Rect(x - width / 2 - drawableWidthLeft, y - height / 2, x + width / 2 + drawableWidthRight, y + height / 2);

                    int occupiedCount = occupiedRects.size();
                    Rect r;
                    boolean occupied = false;
                    boolean otherThanFocused = !selected;
                    if (otherThanFocused) {
                        // check bounding box intersection iff poi is not focused
                        for (int i = 0; i < occupiedCount; i++)
                        {
                            r = occupiedRects.get(i);
                            if (Rect.intersects(r, boundingBox) || r.contains(boundingBox) || boundingBox.contains(r))
                            {
                                occupied = true;
                                break;
                            }
                        }
                    }

                    // A selected POI takes this branch too. drawPoiDot draws nothing for it, but
                    // the POI is still recorded in hiddenPois.
                    if (occupied || !otherThanFocused) {
                        // show the position by only a dot
                        drawPoiDot(x, y, selected);
                        hiddenPois.add(poi);
                    }
                    else
                    {
                        // The box is reserved before drawing, so later POIs in this pass that
                        // overlap it become dots.
                        occupiedRects.add(boundingBox);
                        drawPoiAttachments(poi, poiBitmap, selected, x, y);
                        drawBitmapAndText(x, y, poiBitmap, null, layer.blackAntiAliasTextPaint, 0, 0, selected ? layer.whiteTextPaint : layer.translucentPaint, canvas);

                        if (n.isFloorChange())
                        {
                            drawBitmapAndText(x, y, layer.arrowBitmap, null, null, 0, -layer.arrowBitmap.getHeight() / 3 + poiBitmap.getHeight(), null, canvas);
                        }
                    }
                }
            }
            else
            {
                // if no bitmap found, use text paint for
                // label rendering
                drawPoiText(canvas, poi);
            }
        }
    }

    /**
     * Draws the text label of a drawn POI if its space is free.
     */
    private void drawPoiText(Canvas canvas, PlacedPoi poi)
    {
        if (poi.isStructure())
        {
            return;
        }
        String txt = poi.getName();
        // A POI without a label text gets no dot and no label.
        if (txt == null)
        {
            return;
        }
        ObjectOfInterest interest = layer.activity.getCurrentPoi();
        boolean selected = poi.getInterest().equals(interest);

        if (drawnPois.contains(poi))
        {
            UtmCoordinate loc = poi.getLocation();
            int[] wmPosition = getScreenPosition(loc);

            int x = wmPosition[0];
            int y = wmPosition[1];

            if (!layer.controller.isInsideBounds(x, x, y, y))
            {
                x = y = 0;
                loc = null;
            }

            if (loc != null)
            {
                ObjectOfInterest is = poi.getInterest();
                if (!is.hasDetails())
                {
                    drawPoiDot(x, y, selected);
                }

                float len = layer.darkGrayPaint.measureText(txt);
                float width = layer.darkGrayPaint.measureText(txt) * labelPadding;
                // Uses the textOffset left by the last drawPoiDot call, not one computed for this
                // POI.
                float height = textOffset * labelPadding;
                int drawableWidthLeft = layer.activity.isInMyList(is) ? layer.myListBitmap.getWidth() : 0;
                int drawableWidthRight = layer.activity.isFavorite(is) ? layer.favoriteBitmap.getWidth() : 0;
                int drawableHeight = is.hasOfferLabel() ? layer.offersBitmap.getHeight() : 0;

                Rect boundingBox = new Rect(x - (int) width / 2 - drawableWidthLeft, y - (int) layer.darkGrayPaint.getTextSize() + textOffset - drawableHeight, x + (int) width / 2 + drawableWidthRight, y + (int) height);

                int size = occupiedRects.size();
                Rect r;
                boolean occupied = false;
                for (int i = 0; i < size; i++)
                {
                    r = occupiedRects.get(i);
                    if (Rect.intersects(r, boundingBox) || r.contains(boundingBox) || boundingBox.contains(r))
                    {
                        occupied = true;
                        break;
                    }
                }

                // check if can draw
                if (!occupied && !selected && currentZoom <= Integer.MAX_VALUE)
                {
                    occupiedRects.add(boundingBox);
                    drawPoiAttachments(poi, layer.locationPinBitmap, selected, x, y);
                    canvas.drawRect(boundingBox, selected ? layer.whiteTextPaint : layer.translucentPaint);
                    // text
                    canvas.drawText(txt, x - len / 2, y + textOffset, layer.darkGrayPaint);
                }
            }
        }
    }

    /**
     * Both fields are set by drawPoiDot and keep their last values between calls.
     */
    private int textOffset;
    private int markerRadius;

    /**
     * Draws a small filled circle at the given position and updates the
     * label text size and offset for the current zoom.
     */
    private void drawPoiDot(int x, int y, boolean selected)
    {
        // Text size, offset and radius change only for unselected dots.
        if (!selected) // never overdraw the selected ones
        {
            if (currentZoom < smallTextThreshold)
            {
                // large text below the first threshold
                layer.darkGrayPaint.setTextSize(layer.textSize);
                textOffset = baseTextOffset;
                markerRadius = 5;
            }
            else if (currentZoom < largeTextThreshold)
            {
                // interpolate text size and offset between the thresholds
                textOffset = (int) (baseTextOffset + textOffsetSlope * (currentZoom - smallTextThreshold));
                // At zoom 180 this gives textSize, at 300 smallTextSize. Between the two,
                // markerRadius keeps its previous value.
                layer.darkGrayPaint.setTextSize((int) (layer.smallTextSize + textSizeStep * (largeTextThreshold - currentZoom)));
            }
            else
            {
                // small text above the second threshold
                layer.darkGrayPaint.setTextSize(layer.smallTextSize);
                textOffset = labelTextSize;
                markerRadius = 3;
            }

            // Alpha falls one step per zoom unit between 50 and 270. For example, zoom 100 gives
            // 170.
            if (currentZoom < fadeStartThreshold)
            {
                layer.darkGrayTextPaint.setAlpha(250);
            }
            else if (currentZoom < fadeEndThreshold)
            {
                // fade the dot with the zoom
                layer.darkGrayTextPaint.setAlpha((int) ((fadeEndThreshold - currentZoom) * 1.0));
            }
            else
            {
                layer.darkGrayTextPaint.setAlpha(20);
            }

            currentCanvas.drawCircle(x, y, markerRadius, layer.darkGrayTextPaint);
        }
    }

    private void updateOccupiedRects()
    {
        // start with icons for current location and interest
        ObjectOfInterest interest = layer.activity.getCurrentPoi();
        List<PlacedPoi> pois = interest.getPlacedPois();

        boolean existingLocation = false;
        UtmCoordinate lastPoiPos = interest.getCenterPoint();
        for (PlacedPoi poi : pois)
        {
            UtmCoordinate poiPos;
            if (!layer.activity.isPoiActive(poi))
            {
                poiPos = lastPoiPos;
            }
            else
            {
                existingLocation = true;
                poiPos = poi.getLocation();
                // The anchor moves only to an active POI whose northing is strictly lower. If the
                // interest has no position, the anchor stays null.
                if (lastPoiPos == null || poiPos == null || !(poiPos.getNorthing() < lastPoiPos.getNorthing()))
                {
                    poiPos = lastPoiPos;
                }
            }
            lastPoiPos = poiPos;
        }

        boolean iconHidden = interest.hidesIcon();
        boolean labelHidden = interest.hidesText();
        // With both hidden, no space is reserved.
        if (iconHidden && labelHidden)
        {
            // nothing to do if neither icon nor label is shown
            return;
        }
        if (existingLocation && lastPoiPos != null)
        {
            float width = layer.blackAntiAliasTextPaint.measureText(interest.getLabel()) * labelPadding;
            float height = layer.textSize * labelPadding;
            Bitmap iconBitmap = interest.getIcon(0, layer.markerSize);
            if (iconBitmap == null)
            {
                iconBitmap = layer.locationPinBitmap;
            }

            int[] wmPosition = getScreenPosition(lastPoiPos);
            Rect r;
            if (!iconHidden)
            {
                // icon boxes are occupied
                r = new Rect(wmPosition[0] - iconBitmap.getWidth() / 2, wmPosition[1] - iconBitmap.getHeight(), wmPosition[0] + iconBitmap.getWidth() / 2, wmPosition[1]);
                occupiedRects.add(r);
            }

            if (!labelHidden)
            {
                // label boxes are occupied
                r = new Rect(wmPosition[0] - (int) width / 2, wmPosition[1] - (int) height / 2, wmPosition[0] + (int) width / 2, wmPosition[1] + (int) height / 2);
                occupiedRects.add(r);
            }
        }
    }

    private void addBitmapRects()
    {
        // icon boxes of local pois with details are occupied
        if (currentZoom > Integer.MAX_VALUE)
        {
            return;
        }

        for (PlacedPoi poi : poisWithDetails)
        {
            if (poi.isLocation())
            {
                Bitmap poiBitmap = layer.bitmapFor(poi);
                if (poiBitmap == null)
                {
                    // no icon at all
                    continue;
                }
                int[] wmPosition = getScreenPosition(poi.getLocation());
                float width = poiBitmap.getWidth();
                float height = poiBitmap.getHeight();
                Rect r = new Rect(wmPosition[0] - (int) width / 2, wmPosition[1] - (int) height, wmPosition[0] + (int) width / 2, wmPosition[1]);
                occupiedRects.add(r);
            }
        }
    }

    // helper functions for bitmap (and string) drawing
    private void drawBitmapAt(int x, int y, Bitmap drawable, Canvas canvas)
    {
        if (drawable == null || canvas == null)
        {
            return;
        }
        if (x < 0 || x > canvas.getWidth() || y < 0 || y > canvas.getHeight())
        {
            return;
        }
        // The bitmap is anchored at its bottom center. Points outside the canvas bounds are
        // skipped.
        canvas.drawBitmap(drawable, x - drawable.getWidth() / 2, y - drawable.getHeight(), null);
    }

    /**
     * Draw a bitmap centered on the given point plus offset and a text label
     * below the point, each with an optional background.
     *
     * @param middlePoint
     *            The x coordinate of the point
     * @param topPoint
     *            The y coordinate of the point
     */
    private void drawBitmapAndText(int middlePoint, int topPoint, Bitmap drawable, String text, Paint textPaint, int xOffset, int yOffset, Paint backgroundPaint, Canvas canvas)
    {
        // Nothing is drawn when the anchor lies outside the canvas. The edges themselves count as
        // inside.
        if (middlePoint < 0 || middlePoint > canvas.getWidth())
        {
            return;
        }
        else if (topPoint < 0 || topPoint > canvas.getHeight())
        {
            return;
        }

        float labelHeight = 0;
        float textLeft = 0;
        float textTop = 0;

        // draw background if requested
        boolean drawBackground = backgroundPaint != null;
        int rectHMargin = 5, rectVMargin = 5;

        // bitmap position
        int halfW = 0;
        int halfH = 0;
        int dx = 0;
        int dy = 0;
        if (drawable != null)
        {
            halfW = drawable.getWidth() / 2;
            halfH = drawable.getHeight() / 2;
            // The bitmap is centered on the point and then shifted by the offsets.
            dx = middlePoint - halfW + xOffset;
            dy = topPoint - halfH + yOffset;

            if (drawBackground)
            {
                canvas.drawRect(dx - rectHMargin, dy - rectVMargin, dx + halfW * 2 + rectHMargin, dy + halfH * 2 + rectVMargin, backgroundPaint);
            }
        }

        // text label position
        if (text != null && text != "")
        {
            float len = textPaint.measureText(text);
            labelHeight = textPaint.getTextSize();
            textLeft = middlePoint - len / 2;
            // The text baseline is one text height below the point, so the label hangs under it.
            textTop = topPoint + labelHeight;

            if (drawBackground)
            {
                canvas.drawRect(textLeft - rectHMargin, textTop - labelHeight, textLeft + len + rectHMargin, textTop + rectVMargin, backgroundPaint);
            }
        }

        // draw drawable onto canvas
        if (halfH > 0)
        {
            canvas.drawBitmap(drawable, dx, dy, null);
        }

        // draw text on top
        if (labelHeight > 0)
        {
            canvas.drawText(text, textLeft, textTop, textPaint);
        }
    }

}
