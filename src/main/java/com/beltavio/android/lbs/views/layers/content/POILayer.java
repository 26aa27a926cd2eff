/*
 * Keeps track of which points of interest are drawn over the map and supplies their icons to a
 * Renderer. setPOIs stores the caller's lists under poiLock, resets the icon caches and runs
 * updateTask, which sorts the nearby POIs into ancestors of in-range ones (topPois) and ones with
 * no known parent (middlePois), trims both lists and orders them by distance. Icons load off the
 * UI thread: bitmapFor queues a missing icon and returns a placeholder, and loaderThread, woken
 * through its own monitor, fetches the icon and posts a throttled redraw. drawLayer draws through
 * the renderer, then overlays any prepared RenderFrame bitmap.
 */
package com.beltavio.android.lbs.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.CoordinateTransforms;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.DistanceComparator;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class ensures that the currently needed points of interest (POI) will be drawn to the
 * canvas. This canvas will be "pictured" over the map on the screen.
 */
public class POILayer extends View implements Layer
{
	/**
	 * Blur radius of shadowPaint's shadow layer, and the source of iconScale.
	 */
	public static final double SHADOW_SCALE = 0.7;

	public static final double MAX_ZOOM_SCALE = 1.5;

	static final String TAG = POILayer.class.getSimpleName();
	private static final int MAX_ALPHA = 255;
	private static final boolean CACHE_ENABLED = true;
	private final float iconScale = (float) SHADOW_SCALE;
	private final float minScale = 0f;
	private final float dragSlop = 0f;
	private final int minZoom = 0;
	private final float epsilon = 0.005f;
	/**
	 * Icon height in pixels (25 dp); every icon and resource bitmap is loaded at this size.
	 */
	int markerSize;
	private int shadowColor = 0;
	Paint shadowPaint = null;
	Paint strokePaint = null;
	Paint noticeStrokePaint = null;
	Paint blackTextPaint = null;
	Paint grayStrokePaint = null;
	Paint blackAntiAliasTextPaint = null;
	private Paint redFillPaint = null;
	Paint whiteTextPaint = null;
	Paint grayFillPaint = null;
	Paint grayTextPaint = null;
	Paint lightGrayPaint = null;
	Paint darkGrayPaint = null;
	Paint darkGrayTextPaint = null;
	Paint translucentPaint = null;
	ObjectOfInterest currentPoi;
	boolean poiListMode = false;
	Paint transparentPaint = null;
	Bitmap locationPinBitmap = null;
	private Bitmap orangePinBitmap = null;
	Bitmap loadingBitmap = null;
	Bitmap arrowBitmap = null;
	Bitmap favoriteBitmap = null;
	Bitmap myListBitmap = null;
	Bitmap offersBitmap = null;
	/**
	 * Given in dp; initResources converts textSize and smallTextSize to pixels in place.
	 */
	int textSize = 14;
	int smallTextSize = 11;
	/**
	 * Prepared off-screen frame that drawPois overlays; volatile, so a frame published from
	 * another thread is visible to the drawing thread.
	 */
	volatile RenderFrame pendingFrame = null;
	/**
	 * In-range POIs from the last setPOIs call; null until then, and drawLayer draws nothing while
	 * it is null.
	 */
	List<PlacedPoi> pois = null;
	LbsActivity activity = null;
	LbsViewController controller = null;
	private boolean visible = true;
	private Matrix viewMatrix = null;
	Renderer renderer = null;

	// Cache
	private Map<UtmCoordinate, int[]> iconIndexCache = new HashMap<UtmCoordinate, int[]>();
	/**
	 * Bitmaps that finished loading or were carried over by setPOIs but have not been requested
	 * since; all writes happen under the loaderThread monitor.
	 */
	Map<PlacedPoi, Bitmap> pendingBitmaps = new HashMap<PlacedPoi, Bitmap>();
	/**
	 * Bitmaps requested through bitmapFor since the last setPOIs; setPOIs moves them all back to
	 * pendingBitmaps.
	 */
	private Map<PlacedPoi, Bitmap> cachedBitmaps = new HashMap<PlacedPoi, Bitmap>();
	/**
	 * POIs waiting for the loader; as a set, it holds each POI at most once.
	 */
	Set<PlacedPoi> loadQueue = new HashSet<PlacedPoi>();
	/**
	 * POIs whose icon load returned null; bitmapFor does not queue them again until setPOIs clears
	 * this set.
	 */
	Set<PlacedPoi> failedPois = new HashSet<PlacedPoi>();
	/**
	 * Screen positions of the screen-wide POI groups, taken before the in-range POIs are added.
	 */
	private Map<UtmCoordinate, int[]> previousIconIndex = null;
	// List<LoI> array of all available LoI
	List<PlacedPoi> allPois = null;
	/**
	 * Guards the renderer lists between setPOIs and updateTask; reentrant, because setPOIs still
	 * holds it when it calls updateTask.run.
	 */
	final ReentrantLock poiLock = new ReentrantLock();

	// Updates the renderer's ancestor lists from the current visible Lois.
	private Runnable updateTask = new Runnable()
	{
		@Override
		public void run()
		{

			poiLock.lock();
			try
			{
				// Hash set of the in-range POIs, used for fast membership tests below.
				Set<PlacedPoi> selectedPois = new HashSet<PlacedPoi>(pois); // List with all Lois in draw range.
				Set<PlacedPoi> ancestorAlwaysVisiblePois = new HashSet<PlacedPoi>(); // Set for the visible Lois with current parent.
				// Largest ancestor count among the POIs added to topPois.
				int maxLevel = 0;

				for (PlacedPoi poi : allPois)
				{
					// Go through all LoI which are not already in "selectedPois".

					ObjectOfInterest poiS = poi.getInterest();
					if (poiS.isHidden() || poiS.isExcluded() || selectedPois.contains(poi)) continue;

					// See if we are really inside a structure that isn't handled.
					boolean isInsideKnownParent = false;
					for (PlacedPoi p2 : selectedPois)
					{
						ObjectOfInterest poiS2 = p2.getInterest();
						// poi lies below an in-range POI, so that parent already covers it.
						if (poiS.getAncestors().contains(poiS2))
						{
							isInsideKnownParent = true;
							continue;
						}

						// Top.
						if (poiS2.getAncestors().contains(poiS) && ancestorAlwaysVisiblePois.add(poi))
						{
						// poi is an ancestor of an in-range POI; the set makes sure it is added
						// once, even when it is the ancestor of several in-range POIs.
						isInsideKnownParent = renderer.topPois.add(poi);

						maxLevel = Math.max(poiS.getAncestorCount(), maxLevel);
						}

					}
					// If we can't handle a POI in its parent, we still need to show it above all.
					if (!isInsideKnownParent)
					{
						// Neither below nor above any in-range POI, so it stays a candidate to
						// show on its own.
						renderer.middlePois.add(poi);

					}

				}

				if (renderer.topPois.size() > 0)
				{
					ArrayList<PlacedPoi> actuallyUsedAncestors = new ArrayList<PlacedPoi>();
					for (int i = 0; i < renderer.topPois.size(); i++)
					{
						PlacedPoi poi = renderer.topPois.get(i);

						// Keeps only the deepest ancestors: with counts 1 and 2 present, maxLevel
						// is 2 and only the count-2 POIs remain.
						if (poi.getInterest().getAncestorCount() == maxLevel)
						{
							actuallyUsedAncestors.add(poi);
						}

					}
					renderer.topPois = actuallyUsedAncestors;
				}

				//renderer.topPois should be here filtered
				renderer.middlePois.removeAll(renderer.topPois);

				//Filter out unnecessary levels from the outside
				if (renderer.middlePois.size() > 0)
				{

					int localTop = 0;
					int localTopLevel = -1;

					int currentLevel = currentPoi.getAncestorCount();

					// Walks the list in order and stops at the first change to a level above
					// currentLevel, keeping that entry too. Index 0 always counts as a change,
					// since localTopLevel starts at -1. Example: currentLevel 2 with levels
					// 1,1,2,3,3 stops at index 3 and keeps the first four; if no level exceeds
					// currentLevel, every entry stays.
					for (int i = 0; i < renderer.middlePois.size(); i++)
					{
						PlacedPoi poi = renderer.middlePois.get(i);
						int actualPoiLevel = poi.getInterest().getAncestorCount();

						if (actualPoiLevel != localTopLevel)
						{
							// neuer höchstpunkt
							localTopLevel = actualPoiLevel;
							if (actualPoiLevel > currentLevel)
							{
								// achherhier kannst aufhören
								localTop = i;
								break;
							}
						}
						localTop = i;

					}

					// die nächst gröer als currentlevel sind für uns relevant

					// +1, um den letzten mit aufzunehmen
					ArrayList<PlacedPoi> filteredMiddlePois = new ArrayList<PlacedPoi>(renderer.middlePois.subList(0, localTop + 1));

					renderer.middlePois = filteredMiddlePois;
				}

				// sort list by distance
				DistanceComparator poiDistanceComparator = new DistanceComparator();
				Collections.sort(renderer.middlePois, poiDistanceComparator); // sort POIs by distance

				// sort top-pois list with distance
				Collections.sort(renderer.topPois, poiDistanceComparator);
			} finally
			{
				// logState runs after the lock is released, and only in debuggable builds.
				poiLock.unlock();

				// Collect statistic of each POIList as it is in normal debug mode
				if (AppHelper.isDebuggable())
				{
					logState();
				}

			}
		}
	};

	/**
	 * Load POIs asynchronously and do resizing
	 */
	Thread loaderThread = new Thread(new Runnable()
	{
		// Minimum gap between redraws requested by the loader.
		private final int invalidateIntervalMs = 300;
		private long lastInvalidate = 0;

		@Override
		public void run()
		{
			// The loop ends on interruption, either here between items or inside wait below.
			while (!Thread.currentThread().isInterrupted())
			{
				PlacedPoi currentPoi;
				// Get work
				synchronized (loaderThread)
				{
					// Wait for work!
					while (loadQueue.size() == 0)
					{
						try
						{
							loaderThread.wait();
						} catch (InterruptedException e)
						{
							return;
						}
					}
					// Picks an arbitrary queued POI without removing it, so bitmapFor still sees
					// it as loading while the icon is fetched outside the monitor.
					currentPoi = loadQueue.iterator().next();
				}
				// Load image
				Bitmap bitmap = null;
				ObjectOfInterest p = currentPoi.getInterest();

				if (p != null) bitmap = p.getIcon(0, markerSize);

				synchronized (loaderThread)
				{
					if (bitmap == null)
					{
						// A null icon marks the POI as failed, so bitmapFor stops queuing it.
						failedPois.add(currentPoi);
					} else
					{
						pendingBitmaps.put(currentPoi, bitmap);
					}
					loadQueue.remove(currentPoi);
					// Invalidate the view
					long now = System.currentTimeMillis();
					// Throttles redraws: a load at 1000 ms posts one 300 ms later and moves the
					// gate to 1300, so a load at 1200 posts nothing and one at 1301 posts again.
					if (lastInvalidate < now)
					{
						activity.resetOverlays().postInvalidateDelayed(invalidateIntervalMs);
						lastInvalidate = now + invalidateIntervalMs;
					}
				}

			}
		}
	});

	/**
	 * Class constructor
	 */
	public POILayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The context must be an LbsActivity, or this cast throws.
		activity = (LbsActivity) context;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// markerSize, the renderer, the paints and the bitmaps are set only after the
				// database reports startup; if it does not, they keep their defaults.
				if (DatabaseManager.waitForStartup())
				{
					markerSize = AppHelper.dpToPx(25);
					initResources();
				}
			}
		}).start();
		// Initialize background thread
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		// As a daemon, the waiting loader does not keep the process alive.
		loaderThread.setDaemon(true);
		loaderThread.start();

		// The View's own onDraw is skipped; drawing goes through drawLayer, using the caller's
		// canvas.
		setWillNotDraw(true);
    }

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The loader then returns from wait, or leaves its loop after the current item.
		loaderThread.interrupt();
	}


	/**
	 * Init all resources for this layer.
	 */
	final void initResources()
	{
		// The conversion happens in place, so a second call would scale the sizes again.
		textSize = AppHelper.dpToPx(textSize);
		smallTextSize = AppHelper.dpToPx(smallTextSize);
		renderer = new Renderer(this);

		orangePinBitmap = AppHelper.getResourceBitmap(DrawableRes.location_pin_migros_orange, 0, markerSize);
		locationPinBitmap = AppHelper.getResourceBitmap(DrawableRes.location_pin, 0, markerSize);
		loadingBitmap = AppHelper.getResourceBitmap(DrawableRes.loading, 0, markerSize);
		arrowBitmap = AppHelper.getResourceBitmap(DrawableRes.go_down_arrow, 0, markerSize);
		favoriteBitmap = AppHelper.getResourceBitmap(DrawableRes.category_favorite, 0, markerSize);
		myListBitmap = AppHelper.getResourceBitmap(DrawableRes.category_my_list, 0, markerSize);
		offersBitmap = AppHelper.getResourceBitmap(DrawableRes.category_offers, 0, markerSize);
		shadowColor = AppHelper.getColorRes(ColorRes.shadow_color);

		redFillPaint = new Paint();
		redFillPaint.setColor(AppHelper.getColorRes(ColorRes.red));
		redFillPaint.setStyle(Style.FILL);
		redFillPaint.setAntiAlias(false);
		// Alpha 80 out of 255, about 31 % opaque.
		redFillPaint.setAlpha(80);

		whiteTextPaint = new Paint();
		whiteTextPaint.setColor(AppHelper.getColorRes(ColorRes.white));
		whiteTextPaint.setStyle(Style.FILL);
		whiteTextPaint.setAntiAlias(false);
		whiteTextPaint.setTextSize(textSize);

		blackTextPaint = new Paint();
		blackTextPaint.setColor(Color.BLACK);
		blackTextPaint.setStyle(Style.FILL);
		blackTextPaint.setTextSize(textSize);

		grayStrokePaint = new Paint();
		grayStrokePaint.setColor(Color.GRAY);
		grayStrokePaint.setStyle(Style.STROKE);
		grayStrokePaint.setAntiAlias(true);
		grayStrokePaint.setStrokeWidth(0.3f);
		grayStrokePaint.setStrokeMiter(360);

		strokePaint = new Paint();
		strokePaint.setColor(Color.GRAY);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(0.3f);
		strokePaint.setStrokeMiter(360);

		shadowPaint = new Paint();
		shadowPaint.setShadowLayer((float) SHADOW_SCALE, 0f, 0f, shadowColor);

		noticeStrokePaint = new Paint();
		noticeStrokePaint.setStyle(Style.STROKE);
		noticeStrokePaint.setStrokeWidth(0.3f);
		noticeStrokePaint.setAntiAlias(true);
		noticeStrokePaint.setStrokeMiter(360);
		noticeStrokePaint.setColor(AppHelper.getColorRes(ColorRes.notice_color));

		grayFillPaint = new Paint();
		grayFillPaint.setColor(AppHelper.getColorRes(ColorRes.gray));
		grayFillPaint.setStyle(Style.FILL);
		grayFillPaint.setTextSize(textSize);

		grayTextPaint = new Paint();
		grayTextPaint.setColor(grayFillPaint.getColor());
		grayTextPaint.setStyle(Style.STROKE);
		grayTextPaint.setTextSize(textSize);

		blackAntiAliasTextPaint = new Paint();
		blackAntiAliasTextPaint.setColor(Color.BLACK);
		blackAntiAliasTextPaint.setStyle(Style.FILL);
		blackAntiAliasTextPaint.setTextSize(textSize);
		blackAntiAliasTextPaint.setAntiAlias(true);

		lightGrayPaint = new Paint();
		lightGrayPaint.setColor(Color.LTGRAY);
		lightGrayPaint.setStyle(Style.FILL);
		lightGrayPaint.setAntiAlias(false);

		darkGrayPaint = new Paint();
		darkGrayPaint.setColor(Color.DKGRAY);
		darkGrayPaint.setStyle(Style.FILL);
		darkGrayPaint.setAntiAlias(true);

		darkGrayTextPaint = new Paint();
		darkGrayTextPaint.setColor(Color.DKGRAY);
		darkGrayTextPaint.setStyle(Style.FILL);
		darkGrayTextPaint.setAntiAlias(true);

		translucentPaint = new Paint();
		translucentPaint.setColor(Color.WHITE);
		translucentPaint.setStyle(Style.FILL);
		// Alpha 150 out of 255 makes this white about 59 % opaque.
		translucentPaint.setAlpha(150);

		transparentPaint = new Paint();
		transparentPaint.setAlpha(0);
    }

	@Override
	public void drawLayer(Canvas canvas)
	{
		// Fetches the controller from the activity the first time it is needed; draws only when a
		// controller exists, POIs have been set and split layout is off.
		if ((controller != null || (controller = activity.resetOverlays()) != null) && pois != null && !controller.isSplitLayoutActive())
		{
			drawPois(canvas);
		}
	}

	private void drawPois(Canvas canvas)
	{
		viewMatrix = CoordinateTransforms.toAndroidMatrix(controller.getCurrentMatrix());
		// Renders directly unless a frame with no canvas exists that was started from exactly this
		// view matrix; in that case only the frame's bitmap is drawn.
		if (pendingFrame == null || pendingFrame.canvas != null || !viewMatrix.equals(pendingFrame.tile.startMatrix))
		{
			renderer.draw(viewMatrix, canvas);
		}

		if (pendingFrame != null && pendingFrame.bitmap != null)
		{
			Matrix matrix = new Matrix(viewMatrix);
			// After preConcat, points first pass through the inverse tile transform, from bitmap
			// pixels back to map space, and then through the current view, so a frame made earlier
			// lines up with the map.
			matrix.preConcat(pendingFrame.inverseMatrix);
			canvas.drawBitmap(pendingFrame.bitmap, matrix, null);
		}
	}

	/**
	 * Returns a fresh map from each POI's area bounds and location to its screen position,
	 * covering the screen-wide groups and then the in-range POIs.
	 */
	final Map<UtmCoordinate, int[]> collectIconIndices()
	{
		iconIndexCache = new HashMap<UtmCoordinate, int[]>();
		Screen screen = activity.getCurrentScreen();

		indexPois(PlacedPoi.getAlwaysVisible(screen));
		indexPois(PlacedPoi.getStructures(screen));
		indexPois(PlacedPoi.getInfrastructure(screen));

		if (CACHE_ENABLED)
		{
			// Keeps the screen-wide part as the snapshot and continues on a copy, so indexing pois
			// leaves the snapshot unchanged.
			previousIconIndex = iconIndexCache;
			iconIndexCache = new HashMap<UtmCoordinate, int[]>(previousIconIndex);
		}
		indexPois(pois);


		Map<UtmCoordinate, int[]> result = iconIndexCache;
		// Empties the working cache, so the next call recomputes every position.
		iconIndexCache = new HashMap<UtmCoordinate, int[]>();

		return result;
	}

	private void indexPois(Collection<PlacedPoi> list)
	{
		for (PlacedPoi poi : list)
		{
			iconIndexFor(poi.getAreaBounds());
			iconIndexFor(poi.getLocation());
		}
	}

	private int[] iconIndexFor(UtmCoordinate coordinate)
	{
		// Within one pass, a coordinate equal to one already seen reuses its position instead of
		// calling positionToScreen again.
		int[] result = iconIndexCache.get(coordinate);
		if (result == null)
		{
			// Calculate coordinate on screen
			result = controller.positionToScreen(coordinate);
			iconIndexCache.put(coordinate, result);
		}
		return result;
	}

	/**
	 * Get bitmap for current POI
	 * <ul>
	 * <li>If image is already available, return it</li>
	 * <li>If image is currently loading, return default</li>
	 * <li>Otherwise start loading and return default</li>
	 * </ul>
	 */
	Bitmap bitmapFor(PlacedPoi currentPoi)
	{
		Bitmap bitmap = cachedBitmaps.get(currentPoi);
		if (bitmap == null)
		{
			bitmap = pendingBitmaps.get(currentPoi);
			if (bitmap == null)
			{
				synchronized (loaderThread)
				{
					// A failed POI gets the plain location pin only if it belongs to the
					// activity's current POI; otherwise the result is null.
					if (failedPois.contains(currentPoi))
					{
						if (activity.getCurrentPoi().containsPlacedPoi(currentPoi))
						{
							bitmap = locationPinBitmap;
						}
					} else if (!loadQueue.contains(currentPoi))
					{
						// Queues the load and wakes the loader; loadingBitmap shows until a later
						// call finds the result.
						loadQueue.add(currentPoi);
						loaderThread.notifyAll();
						bitmap = loadingBitmap;
					} else
					{
						bitmap = loadingBitmap;
					}
				}
			} else
			{
				synchronized (loaderThread)
				{
					// Promotes the bitmap, so later calls hit the first lookup.
					pendingBitmaps.remove(currentPoi);
					cachedBitmaps.put(currentPoi, bitmap);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Set all current points of interests in range of map view
	 */
	public void setPOIs(List<PlacedPoi> poisInRange, List<PlacedPoi> nearCurrent,
	                    List<PlacedPoi> structures, List<PlacedPoi> allCurrentPois)
	{
		poiLock.lock();
		try
		{
			// The caller's list is stored as is, not copied.
			pois = poisInRange;

			synchronized (loaderThread)
			{
				if (CACHE_ENABLED)
				{
					// Garbage collect resolved and currently unused POIs by overwriting the
					// caches
					this.pendingBitmaps.clear();
					// Every cached bitmap goes back to pending: those requested before the next
					// setPOIs return to the cache through bitmapFor, and the rest are dropped by
					// that next call.
					pendingBitmaps = new HashMap<PlacedPoi, Bitmap>(cachedBitmaps);
					cachedBitmaps.clear();
				}
				// Clear load queue and reset failed POIs
				loadQueue.clear();
				// Queued loads for the old set are dropped and failed POIs may be retried; an icon
				// already being fetched still lands in pendingBitmaps.
				failedPois.clear();
			}
			/*
			 *  Updatet Listen.
			 */

			renderer.bottomPois.clear();
			renderer.labelPois.clear();
			renderer.overlayPois.clear();
			renderer.topPois.clear();
			renderer.middlePois.clear();
			renderer.drawnPois.clear();

			// A sorted copy, so poisInRange keeps its own order.
			renderer.selectedPois = new ArrayList<PlacedPoi>(poisInRange);
			// Stored as is; the next setPOIs empties this same list through bottomPois.clear().
			renderer.bottomPois = allCurrentPois;

			DistanceComparator poiComparator = new DistanceComparator();
			Collections.sort(renderer.selectedPois, poiComparator); // sort POIs by distance

			for (PlacedPoi p : structures)
			{
				// top poi
				if (p.isSubStructure()) renderer.overlayPois.add(p);
					// Bottom pois
				else renderer.labelPois.add(p);
			}

			// List with all "available", near poi's
			allPois = nearCurrent;
			currentPoi = activity.getCurrentPoi();
			poiListMode = !activity.resetOverlays().isMapOnlyMode();

			// Runs synchronously; the reentrant poiLock lets it lock again.
			updateTask.run();
		} finally
		{
			poiLock.unlock();
		}
	}

	/**
	 * Collects the statical information of the shown LOI list and prints it to the logcat.
	 */
	final void logState()
	{

		// Builds one debug message listing the names in each renderer list between BEGIN and END
		// markers.
		StringBuilder sb = new StringBuilder();
		sb.append("### BEGIN Current Lois:\n");
		for (PlacedPoi p : renderer.selectedPois)
		{
			sb.append(p.getName() + ", ");
		}
		sb.append("### END Current Lois\n");
		sb.append("### BEGIN Current Bottom Structure Lois:\n");
		for (PlacedPoi p : renderer.labelPois)
		{
			sb.append(p.getName() + ", ");
		}
		sb.append("### END Current Bottom Structure Lois\n");
		sb.append("### BEGIN Current Top Structure Lois:\n");
		for (PlacedPoi p : renderer.overlayPois)
		{
			sb.append(p.getName() + ", ");
		}
		sb.append("### END Current Top Structure Lois\n");
		sb.append("### BEGIN Current AncestorAlwaysVisible Lois:\n");
		for (PlacedPoi p : renderer.topPois)
		{
			sb.append(p.getName() + ", ");
		}
		sb.append("### END Current AncestorAlwaysVisible Lois\n");
		sb.append("### BEGIN Current OffContextAncestorAlwaysVisible Lois:\n");
		for (PlacedPoi p : renderer.middlePois)
		{
			sb.append(p.getName() + ", ");
		}
		sb.append("### END Current OffContextAncestorAlwaysVisible Lois\n");
		sb.append("### BEGIN Current Background Image Lois:\n");
		for (PlacedPoi p : renderer.bottomPois)
		{
			sb.append(p.getName() + ", ");
		}
		sb.append("### END Current Background Image Lois\n");
		Log.d(TAG, sb.toString());


	}

	/**
	 * Draw a bitmap centered on given position
	 */
	final void drawCentered(int halfWidth, int halfHeight, Bitmap bitmap, Canvas canvas)
	{
		// Skips centres outside the canvas; the edges themselves still count as inside.
		if (halfWidth < 0 || halfWidth > canvas.getWidth() || halfHeight < 0 || halfHeight > canvas.getHeight())
			return;
		int x = 0, y = 0, bitmapHalfHeight = 0;
		if (bitmap != null)
		{
			bitmapHalfHeight = bitmap.getHeight() / 2;
			x = halfWidth - bitmap.getWidth() / 2;
			y = halfHeight - bitmapHalfHeight;
		}
		// Nothing is drawn for a null bitmap or one under 2 px high. Example: a 40x40 bitmap
		// centred at 100,60 is drawn at 80,40.
		if (bitmapHalfHeight > 0)
		{
			canvas.drawBitmap(bitmap, x, y, null);
		}
	}

	@Override
	public boolean setVisible(boolean visible)
	{
		// Returns the value just set, not the previous one.
		this.visible = visible;
		return visible;
	}

	@Override
	public boolean isVisible()
	{
		return visible;
	}
}
