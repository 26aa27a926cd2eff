/*
 * Ties the LBS map view to the BIM building model and the POI database. It tracks the current poi,
 * the floor it is shown on and the list it belongs to, and keeps the map layers, touch picking and
 * history in step with that selection. Loading a screen runs through setCurrentScreen, loadScreen
 * and updateScreenView, which rebuild the floor-to-category maps and choose a start poi. After
 * that, most user actions (taps, the back key, list menus, element actions, floor changes) end in
 * setCurrentPoi, which updates the history stack, the poi/floor maps and the placement sets handed
 * to the view. The user lists, favourites and tours are mirrored as poi trees through paired maps
 * and are saved to the database whenever they change.
 */
package com.beltavio.android.lbs.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.control.BimControlListener;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PoiResult;
import at.ixdavan.bauinf.db.QueryFilter;
import at.ixdavan.bauinf.db.UserList;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.app.AppBinaryFunction;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.PlacementPathPointRelation;
import at.ixdavan.bauinf.db.poi.PoiAdditionalInfo;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.CallTelNumberAction;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.GoToPathAction;
import at.ixdavan.bauinf.db.screen.MailToAction;
import at.ixdavan.bauinf.db.screen.OpenHttpUrlAction;
import at.ixdavan.bauinf.db.screen.PerformExtendedSearchAction;
import at.ixdavan.bauinf.db.screen.PerformSearchAction;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenChangeAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.PolygonIntersection;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Rectangle;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.util.QrCodeParser;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.IdGenerator;
import com.beltavio.android.backend.utils.ContentPolygon;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;
import com.beltavio.android.lbs.views.LbsViewController;
import com.beltavio.android.lbs.views.layers.interaction.InfoScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.MediaGalleryOverlay;
import com.facebook.SessionDefaultAudience;
import com.google.android.maps.GeoPoint;
import com.google.zxing.client.android.CaptureActivity;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.entities.Privacy;
import com.sromku.simple.fb.entities.aa;
import com.sromku.simple.fb.entities.aq;
import com.sromku.simple.fb.entities.ar;
import com.sromku.simple.fb.entities.u;
import com.sromku.simple.fb.o;
import com.sromku.simple.fb.q;

import java.io.File;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * Base activity that connects the LBS views with the BIM control and the POI database.
 */
public abstract class LbsActivity extends NavigationActivity implements BimControlListener {
	public static final boolean ENABLED = true;
	public static final boolean DISABLED = false;
	private static final double MIN_OVERLAP_RATIO = 0.3;
	private static final double MIN_POI_ZOOM_LEVEL = 70.0;
	private static final int SYMBOL_SIZE = 100;
	private static final String PUBLISH_ACTIONS = "publish_actions";
	static final String TAG = LbsActivity.class.getSimpleName();
	/**
	 * The request codes are drawn from IdGenerator.nextId() once, when the class is initialised,
	 * in declaration order. onActivityResult and onRequestPermissionsResult compare incoming codes
	 * against them, and they stay fixed for the life of the process.
	 */
	public static final int CAMERA_PERMISSION_REQUEST = IdGenerator.nextId();
	public static final int BARCODE_SCAN_REQUEST = IdGenerator.nextId();
	public static final int SITE_SCAN_REQUEST = IdGenerator.nextId();
	public static final int POI_DETAILS_REQUEST = IdGenerator.nextId();
	public static final int FIRST_GENERATED_ID = IdGenerator.nextId();
	public static final int SECOND_GENERATED_ID = IdGenerator.nextId();
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(new String[] {"publish_actions"});

	/**
	 * Taken from o.b(this) in onCreate and again on every onResume. The login, logout and status
	 * methods check it for null, while onActivityResult hands every result to it before its own
	 * handling.
	 */
	private o facebook;

	/** name of my own list */
	private String myListName;

	/** name of the favorites list */
	private String favoritesListName;

	/**
	 * onResume calls notifyAll on this monitor, which wakes each thread blocked in lock.wait()
	 * once the activity is running again.
	 */
	Object lock = new Object();

	/*** CADMS SPECIFIC ***/
	private Map<ObjectOfInterest, Floor> poiToFloorMap = null;

	/**
	 * Reverse of poiToFloorMap: it holds the poi last shown on each floor. onFloorChanged reads it
	 * to restore that poi when the user returns to a floor. Both maps are created or cleared by
	 * resetFloorMaps on the first screen load.
	 */
	private Map<Floor, ObjectOfInterest> floorToPoiMap = null;

	/**
	 * Caches the floor placeholder built by getNoPoisOnFloor, one per screen. Because the same
	 * instance is returned each time, equality tests against getFloorPoi() in setCurrentPoi and
	 * isNoPoisPlaceholder keep working.
	 */
	private Map<Screen, ObjectOfInterest> screenToPoiMap = null;

	/**
	 * Caches the list placeholder built by getNoPoisInList, one per parent poi. A null parent is a
	 * valid key, which HashMap allows.
	 */
	private Map<ObjectOfInterest, ObjectOfInterest> inListPoiMap = null;

	/**
	 * Set only when the first screen is loaded, from the uuid of the current database.
	 */
	private String splashScreenPath = null;

	/**
	 * Set once, by updateScreenView on the first screen that has a primary category. It is also
	 * the first history entry, and onBackPressed pushes it again whenever the history runs empty.
	 */
	private ObjectOfInterest startPoi = null;

	/**
	 * Cleared by setCurrentScreen on every screen switch and rebuilt by updateScreenView.
	 * getNoPoisOnFloor reads its icon, so it must be set before a screen's floor placeholder is
	 * first created.
	 */
	private ObjectOfInterest screenRootPoi = null;

	private PoiCategory screenCategory = null;

	/**
	 * The start poi chosen for the most recently loaded screen. Unlike startPoi, it is replaced on
	 * every screen load, and showInitialPoi returns to it.
	 */
	private ObjectOfInterest initialPoi = null;

	/**
	 * Written when a screen is left (the mode active at that moment) and by SCREEN_CHANGE actions
	 * that name a target mode. A null value is stored when none of the known layout flags holds.
	 */
	Map<Screen, ScreenProperties.ViewMode> viewModeByScreen = new HashMap<Screen, ScreenProperties.ViewMode>();

	/**
	 * Maps each floor to its topology category and is rebuilt by mapFloorsToCategories. It stays
	 * null until the first screen with a map mode is loaded, and setCurrentPoi checks for that
	 * before doing any floor work.
	 */
	private Map<Floor, PoiCategory> floorCategoryMap = null;

	/**
	 * Holds the infrastructure placements of a floor. Because mapHighestLois clears the whole map
	 * before adding, it keeps the entry of the floor mapped last only; updateTouchableLois
	 * recomputes a missing floor on demand.
	 */
	private Map<Floor, Set<PlacedPoi>> floorHighestLoiMap = null;

	/**
	 * Holds the always-visible placements of a floor, with the same single-entry behaviour as
	 * floorHighestLoiMap because mapPermanentlyVisibleLois clears it first.
	 */
	private Map<Floor, Set<PlacedPoi>> floorVisiblePoiMap = null;

	/**
	 * Holds, per floor, the placements collected for the current context by updateTouchableLois,
	 * before the permanently visible ones are added. onFloorChanged reads it to choose a poi for
	 * the new floor.
	 */
	private Map<Floor, Set<PlacedPoi>> floorLoiMap = null;

	/**
	 * Holds the structure placements of a floor, cleared and refilled like the other per-floor
	 * caches by mapCategoryLois.
	 */
	private Map<Floor, Set<PlacedPoi>> floorCategoryLoiMap = null;

	/**
	 * When non-null, a list poi (user list, tour, offers or search result) is shown in place of
	 * the current poi's parent. getCurrentList, getContextPath and setCurrentPoi all prefer it
	 * over the parent.
	 */
	ObjectOfInterest selectedParentPoi = null;

	private boolean overlayActive = false;

	/**
	 * Built once, on first use, from the offer labels of the screen current at that moment, and
	 * kept across screen changes.
	 */
	private ObjectOfInterest offersPoi = null;

	/**
	 * Built once, on first use, with one child poi per tour. pathToPoi and poiToPath are filled in
	 * the same pass.
	 */
	private ObjectOfInterest myToursPoi = null;

	/** placeholder poi shown while the database is loading */
	private ObjectOfInterest loadingPoi = new ObjectOfInterest(AppHelper
			.getStringRes(ResourceIds.loading_database), "", null);

	/** the currently selected poi */
	ObjectOfInterest currentPoi = loadingPoi;

	/** poi selection history */
	Stack<ObjectOfInterest> poiHistory = new Stack<ObjectOfInterest>();

	/** current POIs that are shown on the map */
	private List<PlacedPoi> visibleLois = new ArrayList<PlacedPoi>();

	/** current POIs that can be touched */
	private Set<PlacedPoi> touchableLois = new HashSet<PlacedPoi>();

	/** all POIs of current floor */
	Set<PlacedPoi> floorLois = new HashSet<PlacedPoi>();

	/** all POIs query extensions in the app */
	private List<ObjectOfInterest> extendedSearchPois = null;

	/*** end cadms specific ***/

	/*** user data management ***/

	/** maps pois to their path */
	private Map<ObjectOfInterest, Path> poiToPath = new HashMap<ObjectOfInterest, Path>();

	/** maps paths to pois */
	private Map<Path, ObjectOfInterest> pathToPoi = new HashMap<Path, ObjectOfInterest>();

	/** maps list pois to their UserLists */
	private Map<ObjectOfInterest, UserList> poiToList = new HashMap<ObjectOfInterest, UserList>();

	/** maps UserLists to pois that represent their contents */
	private Map<UserList, ObjectOfInterest> listToPoi = new HashMap<UserList, ObjectOfInterest>();

	/** maps names to user lists */
	private Map<String, UserList> nameToList = new HashMap<String, UserList>();

	/** maps user lists to names */
	private Map<UserList, String> listToName = new HashMap<UserList, String>();

	/**
	 * The user list whose label is myListName. It is looked up again each time initDefaultLists
	 * runs.
	 */
	private UserList myList = null;

	/*** end user data management ***/

	/** currently shown context menu */
	AlertDialog menuDialog = null;

	/**
	 * One shared runnable, started on a background thread at the end of each updateTouchableLois
	 * call for a floor that has a category.
	 */
	private Runnable floorRefreshTask = new FloorPolygonLoader(this);

	/**
	 * These package-level static bridges let other classes in this package that hold an activity
	 * reach the private findTouchedPoi, showPlacedPoi and showMessage methods.
	 */
	static PlacedPoi findTouchedPoi(LbsActivity activity, Vector2D touchVector) {
		return activity.findTouchedPoi(touchVector);
	}

	static void showPlacedPoi(LbsActivity activity, PlacedPoi newLoi, boolean keepZoom) {
		activity.showPlacedPoi(newLoi, keepZoom);
	}

	static void showMessage(LbsActivity activity, String title, String message) {
		activity.showMessage(title, message);
	}

	/*** main view (contains map, compass, info views) ***/

	@Override
	public BELTAVIONavigationViewController getNavigationView() {
		// resetOverlays only returns navigationView cast to LbsViewController and changes no
		// state, so the base view is returned here with the narrower type.
		return resetOverlays();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is hidden right after super.onCreate, so the layout is shown without a
		// title bar.
		getActionBar().hide();

		Permission[] permissions = new Permission[] {
				Permission.PUBLISH_ACTION
		};

		// The builder chain receives the app id string resource, the one PUBLISH_ACTION
		// permission, a friends audience and a false flag. Its result is passed to o.a before
		// facebook is fetched with o.b(this), so the configuration is in place before the first
		// fetch.
		o.a(new q()
				.a(AppHelper.getStringRes(ResourceIds.fb_app_id))
				.a(permissions)
				.a(SessionDefaultAudience.FRIENDS)
				.a(false)
				.a());
		facebook = o.b(this);
	}

	@Override
	protected void onStart() {
		// The gesture listener is added before super.onStart and removed in onStop, so
		// onSingleTapUp, onDoubleTap and onLongTap reach this activity only while it is started.
		navigationView.addGestureListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		navigationView.removeGestureListener(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		((LbsViewController) navigationView).onStopHook();
		// The view's stop hook runs before super.onPause, and it is paired with onStartHook in
		// onResume.
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		((LbsViewController) navigationView).destroyAd();
		// destroyAd is called on the view before super.onDestroy tears the activity down.
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// facebook is fetched again on each resume, so the field refers to the object bound to the
		// resumed activity.
		facebook = o.b(this);
		((LbsViewController) navigationView).onStartHook();
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public void setupContentView() {
		// The layout must contain an LbsViewController with id contentView. The cast fails at once
		// otherwise, and every later resetOverlays call depends on it.
		setContentView(Layouts.main_lbs);
		navigationView = (LbsViewController) findViewById(ViewIds.contentView);
	}

	public LbsViewController resetOverlays() {
		return (LbsViewController) navigationView;
	}

	/*** end main view ***/

	/*** cadms database ***/

	@Override
	public boolean setCurrentScreen(Screen screen) {
		// With no previous screen, this is the first load: the floor and placeholder caches are
		// reset and the splash content is set up. On later switches, only the view mode of the
		// screen being left is recorded.
		Screen oldScreen = getCurrentScreen();
		if (oldScreen == null) {
			resetFloorMaps();

			splashScreenPath = DatabaseManager.getCurrentDbUuid((File) null);
			String appName = AppHelper.getCachedAppName(AppHelper.getDbFileName());
			List<AppBinary> splashImages = AppBinary.findAllByType(AppBinaryFunction.TYPE.SPLASH_SCREEN_IMAGE);
			// The splash images are reversed before they go to the view, so the view gets them in
			// the order opposite to findAllByType.
			Collections.reverse(splashImages);
			resetOverlays().setSplashScreenContent(appName, splashImages);
		} else {
			// remember the view mode of the old screen for later restore
			ScreenProperties.ViewMode mode;
			// The layout flags are tested in a fixed order, and the first one that holds decides
			// the mode: full image gives FULL_IMAGE, split layout gives LIST and map-only gives
			// SPLIT. When none holds, null is stored.
			if (resetOverlays().isFullImageShown()) {
				mode = ScreenProperties.ViewMode.FULL_IMAGE;
			} else if (resetOverlays().isSplitLayoutActive()) {
				mode = ScreenProperties.ViewMode.LIST;
			} else if (resetOverlays().isMapOnlyMode()) {
				mode = ScreenProperties.ViewMode.SPLIT;
			} else {
				mode = null;
			}
			viewModeByScreen.put(oldScreen, mode);
		}

		// Clearing the root poi and category forces updateScreenView to rebuild them for the new
		// screen. Until it does, getRootPoi returns null and getRootPoiNames returns an empty
		// array.
		screenRootPoi = null;
		screenCategory = null;
		return super.setCurrentScreen(screen);
	}

	@Override
	public boolean loadScreen(Screen newScreen) {
		// The view is updated, and ApplyScreenViewMode is posted to the UI thread, only when the
		// base class reports that the screen really changed. forceGc runs in either case.
		boolean screenHasChanged = super.loadScreen(newScreen);
		if (screenHasChanged) {
			updateScreenView(newScreen);
			runOnUiThread(new ApplyScreenViewMode(this, newScreen));
		}
		AppHelper.forceGc();
		return screenHasChanged;
	}

	protected void updateScreenView(Screen newScreen) {
		Log.i(TAG, "Loading new screen " + newScreen.getProperties().getName());
		// Without an active BIM control nothing is built, so screenRootPoi and startPoi stay null
		// for this screen.
		if (getActiveControl() != null) {
			screenCategory = BackgroundService.getBackendConnection().getPrimaryCategory(newScreen);
			if (screenCategory != null) {
				// The primary category of the screen becomes the root poi, and its children are
				// loaded so that getFirstChild and the children loop below can see them.
				screenRootPoi = ObjectOfInterest.forCategory(screenCategory);
				screenRootPoi.loadChildren();
				// This local shadows the startPoi field. It is the default start poi, the first
				// child of the root, and is null when the root has no children.
				ObjectOfInterest startPoi = screenRootPoi.getFirstChild();
				// start from custom category, if defined
				ObjectOfInterest customStartCategory = ObjectOfInterest.forCategory(
						newScreen.getProperties().getDefaultSelectedOoiCategory());
				// A configured default category wins over the first child, unless it is the root
				// itself.
				if (customStartCategory != null && !customStartCategory.equals(screenRootPoi)) {
					Log.i(TAG, "Using custom start poi " + customStartCategory.getLabel());
					startPoi = customStartCategory;
				}

				EnumSet<ScreenProperties.ViewMode> screenModes = newScreen.getProperties().getAllowedViewModes();
				// This is false only when LIST is the sole allowed mode. For example, {LIST} gives
				// false, {LIST, SPLIT} gives true, and an empty set gives true because its size is
				// not 1.
				boolean containsGeoMode = screenModes.size() != 1
						|| (screenModes.size() == 1 && !screenModes.contains(ScreenProperties.ViewMode.LIST));
				if (containsGeoMode) {
					BimControl control = getActiveControl();
					// The floor maps must exist before the start poi is matched to a floor,
					// because floorCategoryMap and poiToFloorMap are read right below.
					mapFloorsToCategories(control);
					mapFloorsToPois(control);
					Floor floor = control.getSelectedFloor();
					// try using poi from category that is fixed to current floor
					if (customStartCategory == null) {
						List<ObjectOfInterest> startAreasOfScreen = screenRootPoi.getChildren();
						PoiCategory startCategory = floorCategoryMap.get(floor);
						for (ObjectOfInterest category : startAreasOfScreen) {
							if (category.isInCategory(startCategory)) {
								startPoi = category;
								break;
							}
						}
					}
					// With no child at all, the start falls back to the screen's floor placeholder
					// on the selected floor.
					if (startPoi == null) {
						startPoi = getFloorPoi();
						floor = control.getSelectedFloor();
					}
					// If the start poi is not on the chosen floor, its remembered floor is used.
					// Failing that, the first floor whose category contains it is taken; HashMap
					// order makes this choice arbitrary when several floors match.
					if (!startPoi.isInCategory(floorCategoryMap.get(floor))) {
						floor = poiToFloorMap.get(startPoi);
						if (floor == null) {
							for (Map.Entry<Floor, PoiCategory> floorWithCategory : floorCategoryMap.entrySet()) {
								if (startPoi.isInCategory(floorWithCategory.getValue())) {
									floor = floorWithCategory.getKey();
									break;
								}
							}
						}
					}
					// Recording the floor lets setCurrentPoi and onFloorChanged find where the
					// start poi belongs. The floor may be null when no floor category contains it.
					poiToFloorMap.put(startPoi, floor);
				}
				// A screen without any start poi opens on the list placeholder of its root.
				initialPoi = (startPoi == null ? getNoPoisInList(screenRootPoi) : startPoi);
				// Only the very first screen sets the start poi, seeds the history with it and
				// builds the user lists, the offers list, the tour list and the extended-search
				// cache. Later screens reuse all of these.
				if (this.startPoi == null) {
					this.startPoi = initialPoi;
					poiHistory.push(this.startPoi);
					initDefaultLists();
					loadFlyerListPoi(newScreen);
					loadMyToursPoi();
					loadExtendedSearchPois();
				}
			}
		}
	}

	public String getSplashScreenPath() {
		return splashScreenPath;
	}

	public void showStartPoi() {
		showPoi(startPoi);
	}

	public void showInitialPoi() {
		showPoi(initialPoi);
	}

	/**
	 * Returns to the given poi as if freshly opened: the history is cut back to its bottom entry,
	 * normally the start poi.
	 */
	public void showPoi(ObjectOfInterest newPoi) {
		UtmCoordinate noPosition = null;
		while (poiHistory.size() > 1) {
			poiHistory.pop();
		}
		LbsViewController mapControl = resetOverlays();
		UtmCoordinate currentPos;
		// Only in list or split mode is the map focused on the poi's centre. The focus is set only
		// on geo screens and only when the poi has a centre; otherwise it is set to null.
		if (mapControl.isListModeActive(true) || mapControl.isSplitModeActive(true)) {
			currentPos = newPoi.getCenterPoint();
			mapControl.setFocusPosition(isGeoScreen() && currentPos != null ? currentPos : noPosition);
		} else {
			currentPos = null;
		}
		// changeMap is false, so setCurrentPoi does not zoom. The centring is done here from the
		// position taken above instead.
		setCurrentPoi(newPoi, true, false);
		if (currentPos != null) {
			mapControl.setCenterOfContent(currentPos);
		}
		mapControl.resetViewState();
		// For a poi that is the only leaf child of its list, the info screen opens straight away,
		// so the user does not see a one-entry list.
		if (shouldShowInfoDirectly(newPoi)) {
			// also show info screen if poi directly below has no more subpois
			mapControl.setInfoScreenVisibility(true);
		}
	}

	public boolean shouldShowInfoDirectly(ObjectOfInterest poi) {
		// The result is true only when all of these hold: the poi has a non-group parent, it is
		// not that parent's list placeholder, it is the parent's sole child, it has no children,
		// it has some info, and the view is in neither list nor split mode.
		ObjectOfInterest parent = poi != null ? poi.getParent() : null;
		if (parent != null && !getNoPoisInList(parent).equals(poi)
				&& !parent.isGroup()
				&& parent.getChildren().size() == 1
				&& poi.getChildren().size() == 0) {
			LbsViewController mapControl = resetOverlays();
			boolean centerAtCurrentPos = mapControl.isListModeActive(false) || mapControl.isSplitModeActive(false);
			if (!centerAtCurrentPos && poi.hasAnyInfo()) {
				return true;
			}
		}
		return false;
	}

	private void resetFloorMaps() {
		// The poi caches of ObjectOfInterest are cleared first, so the maps below never keep pois
		// of an older database.
		ObjectOfInterest.clearAll();
		if (poiToFloorMap == null) {
			poiToFloorMap = new HashMap<>();
		} else {
			poiToFloorMap.clear();
		}
		if (floorToPoiMap == null) {
			floorToPoiMap = new HashMap<>();
		} else {
			floorToPoiMap.clear();
		}
		if (floorLoiMap == null) {
			floorLoiMap = new HashMap<>();
		} else {
			floorLoiMap.clear();
		}
		if (screenToPoiMap == null) {
			screenToPoiMap = new HashMap<>();
		} else {
			screenToPoiMap.clear();
		}
		if (inListPoiMap == null) {
			inListPoiMap = new HashMap<>();
		} else {
			inListPoiMap.clear();
		}
		// The reset is done under the activity's lock because loadExtendedSearchPois and
		// getExtendedSearchPois test and fill this field under the same lock. A null value makes
		// the next getExtendedSearchPois call reload it.
		synchronized (this) {
			extendedSearchPois = null;
		}
	}

	/**
	 * Picks the placement the finger most likely meant. A direct hit must be both closer to its
	 * centroid and smaller in area than any earlier direct hit. Placements that only touch the
	 * octagonal finger area count as near hits, ranked by centroid distance. The result is null
	 * when the current poi changes during the search.
	 */
	private PlacedPoi findTouchedPoi(Vector2D touchVector) {
		PlacedPoi touchedLoi = null;
		Set<PlacedPoi> touchable;
		ObjectOfInterest newPoi;
		// touchableLois is read once into a local, so a concurrent setTouchableLois cannot swap
		// the set being searched.
		if (getActiveControl() != null && (touchable = touchableLois) != null) {
			PlacedPoi closestLoiAroundTouchArea = null;
			float closestAreaSoFar = Float.MAX_VALUE;
			double closestDistanceSoFar = Double.MAX_VALUE;
			double closestDistanceAroundTouchSoFar = Double.MAX_VALUE;
			double lastDistanceAroundTouch = 0.0;
			Polygon2D touchArea = buildTouchArea(touchVector);
			Rectangle touchRect = touchArea.getBounds();
			// Invalidating first clears any popup still drawn from an earlier tap.
			navigationView.postInvalidate(); // immediately remove old popups
			@SuppressWarnings("unchecked")
			Set<PlacedPoi>[] loiSets;
			// Both sets are captured under the lock. visibleLois is copied because setCurrentPoi
			// clears and refills it while holding the same lock.
			synchronized (this) {
				newPoi = currentPoi;
				loiSets = new Set[] {new HashSet<>(visibleLois), touchable};
			}
			for (Set<PlacedPoi> loiSet : loiSets) {
				for (PlacedPoi currentLoi : loiSet) {
					// If another thread selected a different poi during the scan, the result would
					// refer to stale data, so the search gives up.
					if (newPoi != currentPoi) {
						return null;
					}
					ContentPolygon polygon = currentLoi.getPolygon();
					if (polygon == null) {
						continue;
					}
					// only take into account locations inside the screen
					if (!navigationView.overlapsView(polygon.getMinX(), polygon.getMaxX(), polygon.getMinY(),
							polygon.getMaxY())) {
						Log.d(TAG, "Not testing outside screen loi: " + currentLoi.getName());
						continue;
					}
					Log.d(TAG, "Testing if visible loi was touched: " + currentLoi.getName());
					// A cheap test of the bounding box drops placements whose box does not meet
					// the finger area before the exact polygon tests run.
					if (!touchRect.intersects(polygon.getBounds())) {
						Log.d(TAG, "Finger not intersecting loi: " + currentLoi.getName());
						continue;
					}
					if (polygon.contains(touchVector.x, touchVector.y)) {
						ObjectOfInterest category = currentLoi.getInterest();
						// A placement whose category contains the current poi, but which is not
						// one of the current poi's own placements, is ignored. Such a placement
						// only encloses what is already shown.
						if (!newPoi.containsPlacedPoi(currentLoi) && newPoi.isInCategory(category.getCategory())) {
							continue;
						}
						// test if poi is smallest touched poi
						float currentArea = polygon.getArea();
						double distance = currentLoi.getCentroid().distanceTo(touchVector);
						// Both tests must pass. For example, after a hit at distance 5 with area
						// 100, a hit at distance 3 with area 200 is rejected because it is larger,
						// and a hit at distance 4 with area 50 replaces it.
						if (distance < closestDistanceSoFar && currentArea < closestAreaSoFar) {
							Log.d(TAG, "new smallest touched Loi " + currentLoi.getName() + " with distance "
									+ distance);
							closestDistanceSoFar = distance;
							closestAreaSoFar = currentArea;
							touchedLoi = currentLoi;
						}
					} else {
						Log.d(TAG, "Testing for near loi " + currentLoi.getName());
						// test if the polygon around the touch vector hits the loi
						if ((polygon.getVertices().size() == 1 && touchArea.containsPoint(currentLoi.getCentroid()))
								|| PolygonIntersection.intersects(touchArea, new Polygon2D(polygon.getVertices()))) {
							Log.d(TAG, "Finger intersecting near loi " + currentLoi.getName());
							ObjectOfInterest category = currentLoi.getInterest();
							double distance;
							// Skipped placements of the same kind as above do not compete. They
							// only carry over the last near distance, which is used for logging.
							if (!newPoi.containsPlacedPoi(currentLoi) && newPoi.isInCategory(category.getCategory())) {
								distance = lastDistanceAroundTouch;
							} else {
								distance = currentLoi.getCentroid().distanceTo(touchVector);
								if (distance < closestDistanceAroundTouchSoFar) {
									Log.d(TAG, "new probable Loi around touched area "
											+ currentLoi.getName() + " with distance " + distance);
									closestDistanceAroundTouchSoFar = distance;
									lastDistanceAroundTouch = distance;
									closestLoiAroundTouchArea = currentLoi;
									// A new closest near hit is stored and the rest of the loop
									// body is skipped.
									continue;
								}
							}
							Log.d(TAG, "no probable Loi around touched area "
									+ currentLoi.getName() + " distance=" + distance
									+ " closestDistanceSoFar=" + closestDistanceAroundTouchSoFar);
							lastDistanceAroundTouch = distance;
						}
					}
				}
			}
			// A near hit replaces a direct hit only when it is closer than the direct hit and also
			// closer than the width of the finger area. For example, with a direct hit at 12 and a
			// near hit at 4, the near hit wins if the octagon is 20 wide but not if it is 3 wide.
			if (closestLoiAroundTouchArea != null) {
				if (touchedLoi == null) {
					Log.d(TAG, "No direct hit: Take probable smallest Loi around touched area "
							+ closestLoiAroundTouchArea.getName());
					touchedLoi = closestLoiAroundTouchArea;
				} else if (closestDistanceAroundTouchSoFar < closestDistanceSoFar
						&& closestDistanceAroundTouchSoFar < touchArea.getBounds().width) {
					Log.d(TAG, "Probable smallest Loi around touched area " + closestLoiAroundTouchArea.getName()
							+ " is more likely than touched poi " + touchedLoi.getName());
					touchedLoi = closestLoiAroundTouchArea;
				}
			}
		} else {
			newPoi = null;
		}
		// The test is repeated after the loops, because the current poi may have changed after the
		// last loop step.
		if (newPoi != currentPoi) {
			touchedLoi = null;
		}
		return touchedLoi;
	}

	private Polygon2D buildTouchArea(Vector2D touch) {
		List<Vector2D> touchPoints = new ArrayList<>();
		// The radius is half of 35 dp, converted to content units. For example, if 35 dp maps to
		// 20 content units, then r is 10: the diagonal corners lie at (±10, ±10) and the axis
		// points at 15 from the touch.
		double touchRadius = navigationView.pixelsToContent(AppHelper.dpToPx(35)) / 2.0;
		// build octagon around touch vector
		Vector2D corner;
		corner = new Vector2D(touch.x - touchRadius, touch.y - touchRadius);
		touchPoints.add(corner);
		corner = new Vector2D(touch.x - 1.5 * touchRadius, touch.y);
		touchPoints.add(corner);
		corner = new Vector2D(touch.x - touchRadius, touch.y + touchRadius);
		touchPoints.add(corner);
		corner = new Vector2D(touch.x, touch.y + 1.5 * touchRadius);
		touchPoints.add(corner);
		corner = new Vector2D(touch.x + touchRadius, touch.y + touchRadius);
		touchPoints.add(corner);
		corner = new Vector2D(touch.x + 1.5 * touchRadius, touch.y);
		touchPoints.add(corner);
		corner = new Vector2D(touch.x + touchRadius, touch.y - touchRadius);
		touchPoints.add(corner);
		corner = new Vector2D(touch.x, touch.y - touchRadius * 1.5);
		touchPoints.add(corner);
		return new Polygon2D(touchPoints);
	}

	/**
	 * Every floor of every building in the model is searched for its topology category, below the
	 * secondary category of the current screen. Floors without a match are left out of
	 * floorCategoryMap, so they have no cached placements.
	 */
	private synchronized void mapFloorsToCategories(BimControl control) {
		Log.i(TAG, "Creating new floor to topology mapping");
		if (floorCategoryMap == null) {
			floorCategoryMap = new HashMap<>();
		} else {
			floorCategoryMap.clear();
		}
		for (Building building : control.getModel().getChildren()) {
			for (Floor floor : building.getChildren()) {
				PoiCategory floorCategory = findFloorCategory(getCurrentScreen().getSecondaryCategory(), floor);
				if (floorCategory != null) {
					// The category id is also stored on the floor object itself, so the model can
					// refer back to the mapped category.
					floor.setMappedCategoryId(floorCategory.getId());
					floorCategoryMap.put(floor, floorCategory);
					mapHighestLois(floor, floorCategory);
					mapPermanentlyVisibleLois(floor, floorCategory);
					mapCategoryLois(floor, floorCategory);
				}
			}
		}
		// The display is refreshed once, after all floors are mapped.
		refreshDisplay();
	}

	/**
	 * updateTouchableLois is run for every floor in turn. Because each call replaces floorLois,
	 * the set left afterwards belongs to the last floor visited.
	 */
	private synchronized void mapFloorsToPois(BimControl control) {
		Log.i(TAG, "Creating new floor to poi mapping");
		for (Building building : control.getModel().getChildren()) {
			for (Floor floor : building.getChildren()) {
				updateTouchableLois(floor);
			}
		}
	}

	private PoiCategory findFloorCategory(PoiCategory category, Floor floor) {
		// The search is depth-first, in pre-order: the category itself, then each child tested
		// directly before that child's subtree is searched. The first match is returned, and null
		// when the subtree holds none.
		PoiCategory floorCategory = null;
		if (isFloorCategory(category, floor)) {
			floorCategory = category;
		}
		if (floorCategory == null) {
			for (PoiCategory subTree : category.getChildren()) {
				if (isFloorCategory(subTree, floor)) {
					floorCategory = subTree;
					break;
				} else {
					floorCategory = findFloorCategory(subTree, floor);
					if (floorCategory != null) {
						break;
					}
				}
			}
		}
		return floorCategory;
	}

	private boolean isFloorCategory(PoiCategory category, Floor floor) {
		// The topology category of a floor holds the floor's node id (e.g. "0.1.2") as its
		// description. An empty geo reference never matches. The reference must name a
		// floor-level node and equal the floor's node id.
		String geoRef = category.getDescription();
		return geoRef != null && geoRef.length() > 0
				&& NodeId.matchesLevel(geoRef, IPSNodeType.FLOOR)
				&& new NodeId(geoRef).equals(floor.getNodeId());
	}

	public boolean isOnCurrentFloor(PlacedPoi currentLoi) {
		BimControl control = getActiveControl();
		// A missing BIM control means no floor is selected, so nothing counts as being on it.
		return control != null && isOnFloor(currentLoi, control.getSelectedFloor());
	}

	private boolean isOnFloor(PlacedPoi currentLoi, Floor floor) {
		// Membership is decided by the category mapped to the floor. A floor without a mapped
		// category passes null to hasCategory.
		return currentLoi.hasCategory(floorCategoryMap.get(floor));
	}

	private void initDefaultLists() {
		myListName = AppHelper.getStringRes(ResourceIds.default_list_name);
		favoritesListName = AppHelper.getStringRes(ResourceIds.favorite_list_name);
		// remove old cache
		poiToList.clear();
		listToPoi.clear();
		listToName.clear();
		nameToList.clear();
		ensureUserList(myListName, AppHelper.getStringRes(ResourceIds.default_list_description),
				AppHelper.getResourceBitmap(DrawableRes.category_my_list, 100, 100));
		ensureUserList(favoritesListName, AppHelper.getStringRes(ResourceIds.favorite_list_description),
				AppHelper.getResourceBitmap(DrawableRes.category_favorite, 100, 100));
		// myList is looked up by name after both lists exist. If several lists share the label,
		// the one mapped last wins.
		myList = nameToList.get(myListName);
	}

	public ObjectOfInterest getNoPoisInList(ObjectOfInterest parent) {
		Screen currentScreen = getCurrentScreen();
		// Placeholders are cached per parent, so repeat calls return the same instance and equals
		// checks against it stay stable.
		ObjectOfInterest noPois = inListPoiMap.get(parent);
		if (noPois == null) {
			// The placeholder's parent is the given poi, or the root of the current screen's
			// primary category when the given poi is null. The cache key stays null in that case.
			noPois = new ObjectOfInterest(AppHelper.getStringRes(ResourceIds.no_pois),
					AppHelper.getStringRes(ResourceIds.in_list),
					parent != null ? parent : ObjectOfInterest.forCategory(currentScreen.getPrimaryCategory()),
					currentScreen);
			inListPoiMap.put(parent, noPois);
		}
		return noPois;
	}

	private ObjectOfInterest getFloorPoi() {
		return getNoPoisOnFloor(getCurrentScreen());
	}

	/**
	 * Returns a NO_POIS_ON_FLOOR ObjectOfInterest, which may be used when no other pois are to be shown on a floor.
	 * @param screen current screen
	 * @return NO_POIS_ON_FLOOR ObjectOfInterest
	 */
	ObjectOfInterest getNoPoisOnFloor(Screen screen) {
		// Created once per screen. It needs screenRootPoi, whose icon it copies, so it must not be
		// called for the first time before updateScreenView has set the root.
		ObjectOfInterest noPois = screenToPoiMap.get(screen);
		if (noPois == null) {
			noPois = new ObjectOfInterest(AppHelper.getStringRes(ResourceIds.no_pois),
					AppHelper.getStringRes(ResourceIds.on_floor), ObjectOfInterest.forCategory(screen.getPrimaryCategory()),
					screen);
			noPois.setBitmap(screenRootPoi.getIcon());
			screenToPoiMap.put(screen, noPois);
		}
		return noPois;
	}

	/**
	 * Creates the user list if necessary and adds its data to the mapping variables.
	 * @param name name of the user list to create
	 * @param description the displayed description of the new list
	 * @param bitmap the icon of the list poi
	 */
	private void ensureUserList(String name, String description, Bitmap bitmap) {
		List<UserList> userLists = UserList.loadByLabel(name);
		// When no list has this label, a new one is saved and committed. A save failure is only
		// printed, and the unsaved list is still added to the caches below.
		if (userLists.size() == 0) {
			UserList newList = new UserList(name, description);
			try {
				newList.save();
				CadmsDB.getInstance().commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			userLists.add(newList);
			Log.i(TAG, "Created new UserList " + name);
		}
		for (UserList userList : userLists) {
			List<ScreenElement> userListScreenElements = userList.getElements();
			Set<PoiCategory> userListPoiCategories = new HashSet<PoiCategory>();
			for (ScreenElement screenElement : userListScreenElements) {
				userListPoiCategories.add(screenElement.getCategory());
			}
			// The list poi gets one child per distinct category of the list's elements. The
			// HashSet removes duplicates, and the children are sorted alphabetically.
			ObjectOfInterest topNode = new ObjectOfInterest(userList.getLabel(), userList.getDescription(), null,
					ObjectOfInterest.forCategories(new ArrayList<>(userListPoiCategories)),
					false, ObjectOfInterest.Sorting.ALPHABETICALLY, getCurrentScreen());
			topNode.setBitmap(bitmap);
			poiToList.put(topNode, userList);
			listToPoi.put(userList, topNode);
			listToName.put(userList, userList.getLabel());
			// If several stored lists share a label, nameToList keeps the one mapped last.
			nameToList.put(userList.getLabel(), userList);
		}
	}

	/**
	 * Retrieves extended search POIs from app database and stores them in cache variable.
	 */
	private void loadExtendedSearchPois() {
		synchronized (this) {
			// The work runs only while the cache is null. When the General config disables tag
			// usage, the cache stays an empty, non-null list, so it is not scanned again until
			// resetFloorMaps clears it.
			if (extendedSearchPois == null) {
				extendedSearchPois = new ArrayList<>();
				if (ConfigRegistry.getConfig("General").getBoolean("allow_poi_tags_usage", true)) {
					List<Screen> allScreens = Screen.getAll();
					for (Screen screen : allScreens) {
						List<ElementAction> actions = ElementAction.getByScreen(screen.getProperties());
						for (ElementAction action : actions) {
							if (action instanceof PerformExtendedSearchAction) {
								// Every element carrying an extended-search action yields one poi:
								// the category of the element's poi that matches the root category
								// of the element's own screen.
								List<ScreenElement> screenElements = ScreenElement.findByActions(action, action, false);
								for (ScreenElement screenElement : screenElements) {
									ScreenProperties currentScreenProperties = screenElement.getScreenProperties();
									PoiCategory matchingCategory = screenElement.getPoi()
											.findMatchingCategory(currentScreenProperties.getOoiRootCategory());
									ObjectOfInterest extendedSearchPoi = ObjectOfInterest.forCategory(matchingCategory);
									Log.i(TAG, "Found EXTENDED_SEARCH_POI in app: " + extendedSearchPoi.toString());
									extendedSearchPois.add(extendedSearchPoi);
								}
							}
						}
					}
				}
			}
		}
	}

	private void loadMyToursPoi() {
		if (myToursPoi == null) {
			// Each tour becomes a poi whose children are the pois it passes, bound to the screen
			// found by the tour's location. Every tour poi shares the same icon bitmap.
			List<Path> tours = new ArrayList<Path>(getTours());
			Bitmap myToursBitmap = AppHelper.getResourceBitmap(DrawableRes.main_menu_my_tours, 200, 200);
			for (Path currentTour : tours) {
				List<ObjectOfInterest> currentTourPois = getTourPois(currentTour);
				Screen screen = Screen.forProperties(ScreenProperties.findByLocation(currentTour.getLocation()));
				ObjectOfInterest tourPoi = new ObjectOfInterest(getTourName(currentTour), getTourSubtitle(currentTour),
						null, currentTourPois, false, ObjectOfInterest.Sorting.NONE, screen);
				tourPoi.setBitmap(myToursBitmap);
				pathToPoi.put(currentTour, tourPoi);
				poiToPath.put(tourPoi, currentTour);
			}
			List<ObjectOfInterest> allTours = new ArrayList<ObjectOfInterest>();
			// The order of pathToPoi values is unspecified, so the parent list sorts its children
			// alphabetically.
			allTours.addAll(pathToPoi.values());
			myToursPoi = new ObjectOfInterest(AppHelper.getStringRes(ResourceIds.main_menu_my_tours),
					AppHelper.getStringRes(ResourceIds.available_tours), null, allTours, true,
					ObjectOfInterest.Sorting.ALPHABETICALLY, getCurrentScreen());
		}
	}

	private List<ObjectOfInterest> getTourPois(Path currentTour) {
		List<ObjectOfInterest> currentTourPois = new ArrayList<ObjectOfInterest>();
		// A poi met again on a later path point is skipped, so each poi appears once, in the order
		// it is first reached. The contains check makes this quadratic in the number of path
		// points.
		for (PlacementPathPointRelation currentTourPoi : PlacementPathPointRelation.findByPath(currentTour)) {
			ObjectOfInterest interest = ObjectOfInterest.forCategory(
					currentTourPoi.getPlacement().getScreenElement().getCategory());
			if (!currentTourPois.contains(interest)) {
				currentTourPois.add(interest);
			}
		}
		return currentTourPois;
	}

	public ObjectOfInterest getMyToursPoi() {
		// The tours list is built on first request when updateScreenView has not built it yet.
		if (myToursPoi == null) {
			loadMyToursPoi();
		}
		return myToursPoi;
	}

	private void loadFlyerListPoi(Screen screen) {
		// Built once. A later call with another screen returns the list built from the first
		// screen's offer labels.
		if (offersPoi == null) {
			List<PlacedPoi> flyerPois = PlacedPoi.getOfferLabels(screen);
			List<ObjectOfInterest> currentFlyerPois = new ArrayList<>();
			for (PlacedPoi flyerPoi : flyerPois) {
				ObjectOfInterest interest = flyerPoi.getInterest();
				if (!currentFlyerPois.contains(interest)) {
					currentFlyerPois.add(interest);
				}
			}
			offersPoi = new ObjectOfInterest(AppHelper.getStringRes(ResourceIds.flyer_list_name_ezm),
					AppHelper.getStringRes(ResourceIds.flyer_list_description_ezm),
					null, currentFlyerPois, false, ObjectOfInterest.Sorting.ALPHABETICALLY, getCurrentScreen());
			offersPoi.setBitmap(AppHelper.getResourceBitmap(DrawableRes.category_offers, 100, 100));
		}
	}

	public synchronized void setCurrentPoi(ObjectOfInterest newPoi, boolean keepZoom) {
		// The two-argument form always allows the map to move and zoom, and it takes the activity
		// lock before delegating.
		setCurrentPoi(newPoi, keepZoom, true);
	}

	/**
	 * Changes the GUI and map of this application to the given POI, if necessary.
	 *
	 * @param newPoi the POI to show
	 * @param keepZoom also updates the view if the given poi is already the current poi
	 * @param changeMap specifies whether the map may be moved and zoomed to the new poi
	 */
	public void setCurrentPoi(ObjectOfInterest newPoi, boolean keepZoom, boolean changeMap) {
		// The whole update runs under the activity lock, so touch picking, getVisibleLois and
		// updateTouchableLois see a consistent current poi. The nested synchronized blocks below
		// re-enter the same lock.
		synchronized (this) {
			Log.d(TAG, TAG + " newPoi: " + newPoi + " - currentPoi: " + currentPoi);
			// only execute if a poi and parent was given and (poi is not current poi or the current poi should be updated)
			if (newPoi != null && newPoi.getParent() != null
					&& (currentPoi == null || !newPoi.equals(currentPoi) || keepZoom)) {
				// A poi on another screen is handed to ScreenTransitionTask, which switches screens
				// asynchronously. None of the map updates below run in that case.
				if (!newPoi.getScreen().equals(getCurrentScreen())) {
					new ScreenTransitionTask(this, newPoi).execute("");
				} else {
					// The placement sets are reloaded when a refresh is forced, or when the new
					// poi has a different parent than the current one.
					boolean reloadLois = keepZoom || !newPoi.getParent().equals(currentPoi.getParent());
					if (hasSelectedParent()) {
						// Opening a child of the current poi inside the selected list makes the
						// current poi the new selected list. Since the view stays within the same
						// list, no reload is needed.
						if (isInSelectedSubtree(currentPoi) && currentPoi.getChildren().contains(newPoi)) {
							selectedParentPoi = currentPoi;
							reloadLois = false;
						} else {
							// Otherwise the selected list moves to an ancestor whose children
							// contain the new poi. The loop does not break, so the last match in
							// getAncestors order wins.
							for (ObjectOfInterest interestToBecomeSelected : selectedParentPoi.getAncestors()) {
								if (interestToBecomeSelected.getChildren().contains(newPoi)) {
									selectedParentPoi = interestToBecomeSelected;
								}
							}
						}
					}
					// update poi history before new pois are loaded
					ObjectOfInterest prevPoi = poiHistory.size() > 0 ? poiHistory.peek() : null;
					// The outgoing poi is pushed only if it is a real poi: not a placeholder, not
					// the loading poi, and not already on top of the history.
					if (!isCurrentPoiPlaceholder() && !currentPoi.equals(loadingPoi)
							&& !currentPoi.equals(prevPoi)) {
						poiHistory.push(currentPoi);
					}
					// The floor the outgoing poi was shown on, falling back to the selected floor
					// when none is recorded.
					Floor prevFloor = poiToFloorMap.get(currentPoi);
					if (prevFloor == null) {
						prevFloor = getActiveControl().getSelectedFloor();
					}
					LbsViewController mapControl = resetOverlays();
					ObjectOfInterest currentList = getCurrentList();
					if (currentList != null) {
						ElementAction prevAction = currentList.getShortClickAction();
						// A list filled by a search is emptied when the user leaves it for a poi
						// outside its results.
						if (reloadLois && prevAction != null
								&& prevAction.getType() == ElementAction.Type.PERFORM_SEARCH
								&& !currentList.getChildren().contains(newPoi)) {
							// clear search results if not in default categories
							currentList.setChildren(new ArrayList<ObjectOfInterest>(), false, ObjectOfInterest.Sorting.NONE);
						}
					}

					// Entering a list filled by a search refreshes the view's filters, so the new
					// results are applied.
					ElementAction poiAction = newPoi.getParent().getShortClickAction();
					if (reloadLois && poiAction != null
							&& poiAction.getType() == ElementAction.Type.PERFORM_SEARCH) {
						mapControl.refreshFilters();
					}
					currentPoi = newPoi;
					boolean onPlaceholder = isCurrentPoiPlaceholder();
					// Selecting a poi outside the shown list drops the list selection, which calls
					// back into setCurrentPoi through setSelectedParent.
					if (!onPlaceholder && hasSelectedParent() && !getCurrentLoiList().contains(currentPoi)) {
						clearSelectedParent();
					}
					// Floors and placement sets are updated only in split or list mode, and only
					// after the floor map exists. In other modes, only the layer update and
					// refresh at the end run.
					boolean centerAtCurrentPos = mapControl.isSplitModeActive(true) || mapControl.isListModeActive(true);
					if (centerAtCurrentPos && floorCategoryMap != null) {
						BimControl control = getActiveControl();
						Floor newFloor;
						// When the new poi is not on the previous floor, the floor comes from its
						// remembered floor, then from the first floor whose category contains it.
						// When neither exists, the selected floor is used and prevFloor is set to
						// match, so no floor switch follows.
						if (!currentPoi.isInCategory(floorCategoryMap.get(prevFloor))) {
							newFloor = poiToFloorMap.get(currentPoi);
							if (newFloor == null) {
								for (Map.Entry<Floor, PoiCategory> floorWithCategory : floorCategoryMap.entrySet()) {
									if (currentPoi.isInCategory(floorWithCategory.getValue())) {
										newFloor = floorWithCategory.getKey();
										break;
									}
								}
								if (newFloor == null) {
									newFloor = control.getSelectedFloor();
									prevFloor = newFloor;
								}
							}
						} else {
							// A poi that is on the previous floor keeps the selected floor if it
							// is on that one too, and the previous floor otherwise.
							if (currentPoi.isInCategory(floorCategoryMap.get(control.getSelectedFloor()))) {
								newFloor = control.getSelectedFloor();
							} else {
								newFloor = prevFloor;
							}
						}
						// Placeholders are kept out of the poi/floor maps and are never made
						// visible.
						if (!onPlaceholder) {
							poiToFloorMap.put(currentPoi, newFloor);
							floorToPoiMap.put(newFloor, currentPoi);
							// When the floor really changes and is not yet selected, it is
							// selected, and the placement sets must be rebuilt for it.
							if (!prevFloor.equals(newFloor) && !newFloor.equals(control.getSelectedFloor())) {
								selectPoint(newFloor);
								reloadLois = true;
							}
							currentPoi.setVisible(true);
						}
						// compute new pois, labels and category overlays
						visibleLois.clear();
						// visibleLois was just cleared, so this call rebuilds it from the new
						// poi's children on the selected floor.
						getVisibleLois();
						if (reloadLois) {
							synchronized (this) {
								// floorLois is set to null before updateTouchableLois recreates it
								// for the new floor, all within the lock.
								floorLois = null;
								updateTouchableLois(newFloor);
							}
							Set<PlacedPoi> vLois = new HashSet<>();
							// The infrastructure placements of the new floor are shown as a
							// separate layer. They are copied, so the cached set is never handed
							// out.
							Set<PlacedPoi> loisOfOtherFloor = floorHighestLoiMap.get(newFloor);
							if (loisOfOtherFloor != null) {
								vLois.addAll(loisOfOtherFloor);
							}
							// Placements of non-persistent pois along the context path are
							// removed, so the parents of the current poi do not cover its
							// children.
							for (ObjectOfInterest context : getContextPath()) {
								if (!context.isPersistent()) {
									List<PlacedPoi> lois = context.getPlacedPois();
									floorLois.removeAll(lois);
								}
							}
							// A floor placeholder is replaced by the poi of some placement on the
							// floor, whenever there is one. HashSet order decides which. The
							// recursive call does the layer update itself, hence the early return.
							if (currentPoi.equals(getFloorPoi()) && floorLois.size() > 0) {
								Log.i(TAG, "Overriding NO_POI with real floor poi");
								setCurrentPoi(floorLois.iterator().next().getInterest(), keepZoom);
								return;
							}
							// The touchable set is emptied here; it is refilled through
							// setTouchableLois.
							touchableLois.clear();
							Set<PlacedPoi> categories = floorCategoryLoiMap.get(newFloor);
							if (categories == null) {
								categories = new HashSet<>();
							} else {
								categories = new HashSet<>(categories);
							}
							// The view receives copies of the floor placements, of the
							// infrastructure set and of the structure placements, together with
							// the screen's icon-fill setting.
							mapControl.setPOIs(new ArrayList<>(floorLois),
									new ArrayList<>(vLois), new ArrayList<>(categories),
									PlacedPoi.getIconFillsArea(getCurrentScreen()));
						}
						// may zoom to current POI
						if (changeMap && !onPlaceholder) {
							if (currentPoi.hasPlacedIcon() && !mapControl.isZoomLocked()) {
								// getZoomLevels yields two levels for the poi's bounds. The map is
								// centred on the poi only when the current zoom lies outside them.
								int[] zoomLevels = resetOverlays().getZoomLevels(currentPoi.getBounds());
								if (!mapControl.isZoomWithin(zoomLevels[0], zoomLevels[0], zoomLevels[1], zoomLevels[1])) {
									centerOnPoi(currentPoi, false);
								}
							}
							UtmCoordinate latestPos = currentPoi.getCenterPoint();
							if (latestPos != null && currentPoi.hasPlacedIcon()) {
								mapControl.setCenterOfContent(latestPos);
							}
						}
					}
					// The layer update, refresh and view-state reset run for every same-screen
					// selection, including those made outside split and list mode.
					mapControl.postLayerUpdate();
					refreshDisplay();
					resetOverlays().resetViewState();
				}
			}
		}
	}

	public void setTouchableLois(Set<PlacedPoi> touchableLois) {
		// The set is copied, so later changes to the caller's set do not change what
		// findTouchedPoi searches.
		this.touchableLois = new HashSet<>(touchableLois);
	}

	/**
	 * Returns all POIs for the current poi that are visible on the map.
	 *
	 * If the POI list was not yet extracted, this is done automatically.
	 *
	 * @return all visible POIs of current POI category
	 */
	public List<PlacedPoi> getVisibleLois() {
		// The list is rebuilt only while it is empty. Callers that need a fresh list must clear it
		// first, as setCurrentPoi does. A poi whose children have nothing on the current floor is
		// therefore rescanned on every call.
		if (visibleLois.size() == 0) {
			for (ObjectOfInterest category : currentPoi.getChildren()) {
				for (PlacedPoi currentLoi : category.getPlacedPois()) {
					if (isOnCurrentFloor(currentLoi)) {
						// Each add takes the activity lock, because findTouchedPoi copies this
						// list under the same lock.
						synchronized (this) {
							visibleLois.add(currentLoi);
						}
					}
				}
			}
		}
		return visibleLois;
	}

	/**
	 * Computes all POIs of the given floor that should be touchable by the user, using cached results.
	 *
	 * @param floor the floor to compute the POIs for
	 */
	private synchronized void updateTouchableLois(Floor floor) {
		PoiCategory category = floorCategoryMap.get(floor);
		ObjectOfInterest pointOfInterest = getCurrentPoi();
		// A fresh set replaces floorLois on each call, so a caller that keeps the old reference
		// keeps the old contents.
		floorLois = new HashSet<>();
		if (category != null) {
			Set<PlacedPoi> localLois = new HashSet<>();
			// When the current poi is not on this floor, the placements that lead to the floor are
			// taken instead. From the first linked category, the walk climbs while the parent is
			// still in the floor category. The siblings of that top poi that belong to the floor
			// then contribute their placements.
			if (pointOfInterest != null && !pointOfInterest.isInCategory(category)) {
				// extract all lois that would lead to this floor
				List<PoiCategory> bridgeCategories = PoiCategory.findLinkedOoiCategories(category);
				ObjectOfInterest currentContext = null;
				if (bridgeCategories.size() > 0) {
					// find top parent that refers to the same floor category
					for (currentContext = ObjectOfInterest.forCategory(bridgeCategories.get(0));
							currentContext.getParent() != null && currentContext.getParent().isInCategory(category);
							currentContext = currentContext.getParent()) {
					}
				}
				if (currentContext != null) {
					for (ObjectOfInterest currentSiblingContext : currentContext.getSiblings()) {
						if (currentSiblingContext.isInCategory(category)) {
							localLois.addAll(currentSiblingContext.getPlacedPois());
						}
					}
				}
			}
			// When the current poi is on this floor, the floor's placements are gathered from the
			// entries of the current list, each expanded down to its first placed level.
			if (pointOfInterest != null && pointOfInterest.isInCategory(category)) {
				Log.d(TAG, "Current poi on floor -> extract highest level lois");
				for (ObjectOfInterest contextPoi : getCurrentLoiList()) {
					if (contextPoi != null) {
						collectLoisOfCategory(localLois, category, contextPoi);
					}
				}
			} else {
				Log.d(TAG, "Current poi NOT on floor -> ignore highest level lois extraction");
			}
			// This snapshot excludes the permanently visible placements. onFloorChanged reads it
			// to see whether the current context has anything on the floor.
			floorLoiMap.put(floor, new HashSet<>(localLois));
			// add permanently visible lois
			Set<PlacedPoi> permanentlyVisible = floorVisiblePoiMap.get(floor);
			// The per-floor caches keep one floor at a time, so the permanently visible set is
			// recomputed when this floor's entry is missing.
			if (permanentlyVisible == null) {
				mapPermanentlyVisibleLois(floor, category);
				permanentlyVisible = floorVisiblePoiMap.get(floor);
			}
			localLois.addAll(permanentlyVisible);
			if (floor.equals(floor)) {
				floorLois.addAll(localLois);
			}
			// The infrastructure and structure sets are recomputed on demand for the same reason.
			if (floorHighestLoiMap.get(floor) == null) {
				mapHighestLois(floor, category);
			}
			if (floorCategoryLoiMap.get(floor) == null) {
				mapCategoryLois(floor, category);
			}
			AppHelper.runBackgroundTask(floorRefreshTask);
		}
	}

	/**
	 * Collects LOIs of the given category that can be reached from the given poi.
	 * @param loisWithCategory category LOIs
	 * @param category category
	 * @param poiToCheck poi to test and expand if necessary
	 */
	private void collectLoisOfCategory(Set<PlacedPoi> loisWithCategory, PoiCategory category,
			ObjectOfInterest poiToCheck) {
		boolean expand = true;
		// A poi that is placed, has an icon and has placements on the category contributes them
		// and is not expanded. Any other poi is searched through its children, depth-first.
		if (poiToCheck != null && poiToCheck.getPlacedPois().size() != 0
				&& poiToCheck.hasPlacedIcon()) {
			List<PlacedPoi> lois = poiToCheck.getPlacedPoisOf(category);
			if (lois.size() > 0) {
				expand = false;
				loisWithCategory.addAll(lois);
			}
		}
		if (expand) {
			for (ObjectOfInterest currentSubContext : poiToCheck.getChildren()) {
				collectLoisOfCategory(loisWithCategory, category, currentSubContext);
			}
		}
	}

	/**
	 * Shows the upper levels of the current context in a list.
	 */
	public void showParentLevels() {
		List<ObjectOfInterest> pois = new ArrayList<>(getContextPath());
		// With a single entry there is no upper level to offer, so no dialog opens. The first
		// entry of the path is dropped before listing.
		if (pois.size() > 1) {
			pois.remove(0);
			showPoiListDialog(ResourceIds.go_up_to, pois);
		}
	}

	/**
	 * Lists the siblings of the current poi.
	 */
	public void showSiblings() {
		// The siblings are copied into a new list before being handed to the dialog.
		showPoiListDialog(ResourceIds.scroll_to, new ArrayList<>(currentPoi.getSiblings()));
	}

	/**
	 * Shows all given pois in a list.
	 *
	 * @param title ResourceId of title to show on top of list
	 * @param pois pois to show in list, possibly empty
	 */
	private void showPoiListDialog(int title, List<ObjectOfInterest> pois) {
		int poiCount = pois.size();
		if (poiCount > 0) {
			Map<String, Bitmap> poiToIconMap = new HashMap<>();
			Map<String, Integer> iconTintMap = new HashMap<>();
			String[] names = new String[poiCount];
			for (int i = 0; i < poiCount; i++) {
				ObjectOfInterest poi = pois.get(i);
				if (poi != null) {
					String name = poi.getLabel();
					names[i] = name;
					poiToIconMap.put(name, poi.getIcon());
					// Labels are the keys of the icon and tint maps, so pois with equal labels
					// share the entry of the last one. The tint is -1 for pois with an icon, and
					// the poi colour otherwise.
					iconTintMap.put(name, (poi.getIcon() != null ? -1 : poi.getColor()));
				}
			}
			// The dialog is built on the UI thread, so this method may be called from a background
			// thread.
			runOnUiThread(new ShowPoiListDialog(this, names, poiToIconMap, iconTintMap, title, pois));
		}
	}

	/**
	 * Computes the category lois of the given floor.
	 * @param floor the floor
	 * @param category the category mapped to the floor
	 */
	private void mapCategoryLois(Floor floor, PoiCategory category) {
		// The map is cleared before this floor's entry is added, so it keeps only the floor mapped
		// last.
		if (floorCategoryLoiMap == null) {
			floorCategoryLoiMap = new HashMap<>();
		} else {
			floorCategoryLoiMap.clear();
		}
		Set<PlacedPoi> floorLois = new HashSet<>();
		// The structures of the category's own screen are filtered down to those carrying this
		// floor's category.
		List<PlacedPoi> placements = PlacedPoi.getStructures(Screen.forProperties(category.getScreenProperties()));
		for (PlacedPoi currentPlacement : placements) {
			if (currentPlacement.hasCategory(category)) {
				floorLois.add(currentPlacement);
			}
		}
		floorCategoryLoiMap.put(floor, floorLois);
	}

	private void mapPermanentlyVisibleLois(Floor floor, PoiCategory category) {
		if (floorVisiblePoiMap == null) {
			floorVisiblePoiMap = new HashMap<>();
		} else {
			floorVisiblePoiMap.clear();
		}
		Set<PlacedPoi> floorLois = new HashSet<>();
		// Same pattern as mapCategoryLois, with the always-visible placements of the category's
		// screen.
		List<PlacedPoi> placements = PlacedPoi.getAlwaysVisible(Screen.forProperties(category.getScreenProperties()));
		for (PlacedPoi currentPlacement : placements) {
			if (currentPlacement.hasCategory(category)) {
				floorLois.add(currentPlacement);
			}
		}
		floorVisiblePoiMap.put(floor, floorLois);
	}

	private void mapHighestLois(Floor floor, PoiCategory category) {
		if (floorHighestLoiMap == null) {
			floorHighestLoiMap = new HashMap<>();
		} else {
			floorHighestLoiMap.clear();
		}
		Set<PlacedPoi> highestFloorLois = new HashSet<>();
		// Same pattern, with the infrastructure placements. They are shown as their own layer by
		// setCurrentPoi.
		List<PlacedPoi> placements = PlacedPoi.getInfrastructure(Screen.forProperties(category.getScreenProperties()));
		for (PlacedPoi currentPlacement : placements) {
			if (currentPlacement.hasCategory(category)) {
				highestFloorLois.add(currentPlacement);
			}
		}
		floorHighestLoiMap.put(floor, highestFloorLois);
	}

	/**
	 * Collects all (recursive) poi children of the given category that are mapped to a position on its screen.
	 *
	 * @param toCollect the root category of all poi children to extract
	 * @param result result collection to write extracted lois into
	 */
	public void collectPlacedPois(PoiCategory toCollect, List<PlacedPoi> result) {
		if (toCollect != null) {
			// Subcategories are collected first, depth-first, before the category's own pois.
			// Results are therefore ordered from the deepest level up.
			for (PoiCategory subcategory : toCollect.getChildren()) {
				if (subcategory != null) {
					collectPlacedPois(subcategory, result);
				}
			}
			Screen screen = Screen.forProperties(toCollect.getScreenProperties());
			for (POI poi : POI.findByCategory(toCollect)) {
				// Each poi adds the placements of its screen element on the category's own screen.
				result.addAll(PlacedPoi.ofList(poi.getElement(screen.getProperties(), false).getPlacements()));
			}
		}
	}

	@Override
	public void onPositionChanged(BELTAVIOSensorAccess source, UtmCoordinate newPosition) {
		super.onPositionChanged(source, newPosition);
	}

	@Override
	public void onTrackAdded(PositionTrack newTrack) {
		super.onTrackAdded(newTrack);
	}

	/*** end cadms database ***/

	/*** BEGIN custom context views ***/

	/**
	 * Returns all POIs of the current subtree which are displayed
	 *
	 * @return all POIs of the current subtree which are displayed
	 */
	public List<ObjectOfInterest> getCurrentLoiList() {
		// The list comes from the selected list, else from the current poi's parent, else from the
		// root children. It is never empty: an empty or missing list gets the list placeholder of
		// the context, so callers can always iterate it.
		ObjectOfInterest currentContext = getCurrentList();
		List<ObjectOfInterest> result;
		if (currentContext != null) {
			result = currentContext.getChildren();
		} else if (screenRootPoi != null) {
			result = screenRootPoi.getChildren();
		} else {
			result = null;
		}
		if (result == null || result.size() == 0) {
			result = new ArrayList<ObjectOfInterest>();
			result.add(getNoPoisInList(currentContext));
		}
		return result;
	}

	public synchronized ObjectOfInterest getCurrentList() {
		ObjectOfInterest selectedParent = selectedParentPoi;
		// The selected list wins. Without one, the parent of the current poi is the list, and it
		// is null for a root poi.
		return selectedParent == null ? currentPoi.getParent() : selectedParent;
	}

	public String getCurrentListName() {
		return getCurrentList().getLabel();
	}

	public List<String> getContextNames() {
		List<String> results = new ArrayList<String>();
		for (ObjectOfInterest p : getContextPath()) {
			results.add(p.getLabel());
		}
		return results;
	}

	public List<ObjectOfInterest> getContextPath() {
		List<ObjectOfInterest> poisOnLevel;
		if (hasSelectedParent()) {
			// With a selected list, the path runs through that list and includes it. Without one,
			// the path holds the ancestors of the current poi but not the poi itself.
			poisOnLevel = selectedParentPoi.getAncestors();
			poisOnLevel.add(selectedParentPoi);
		} else {
			poisOnLevel = currentPoi.getAncestors();
		}
		return poisOnLevel;
	}

	public synchronized ObjectOfInterest getCurrentPoi() {
		return currentPoi;
	}

	public ObjectOfInterest getPreviousPoi() {
		// Navigation uses the siblings in the current list, so a selected user list decides what
		// previous and next mean.
		return getCurrentList().getPreviousSibling(currentPoi);
	}

	public boolean showPreviousPoi() {
		boolean importantPoiFound = false;
		ObjectOfInterest prev = getPreviousPoi();
		if (prev != null) {
			// Passing keepZoom false means that choosing the already-current poi does nothing.
			setCurrentPoi(prev, false);
			importantPoiFound = true;
		}
		return importantPoiFound;
	}

	public boolean hasPreviousPoi() {
		// The null check keeps getPreviousPoi from dereferencing a missing list.
		return getCurrentList() != null && getPreviousPoi() != null;
	}

	public ObjectOfInterest getNextPoi() {
		return getCurrentList().getNextSibling(currentPoi);
	}

	public boolean showNextPoi() {
		boolean importantPoiFound = false;
		ObjectOfInterest next = getNextPoi();
		if (next != null) {
			setCurrentPoi(next, false);
			importantPoiFound = true;
		}
		return importantPoiFound;
	}

	public boolean hasNextPoi() {
		return getCurrentList() != null && getNextPoi() != null;
	}

	public boolean showParentList() {
		boolean changed = false;
		// Going up is allowed only without a selected list, and only when the current list has a
		// parent. The list itself then becomes the current poi.
		if (canGoUp(currentPoi) && getCurrentList().getParent() != null) {
			setCurrentPoi(getCurrentList(), false);
			changed = true;
		}
		return changed;
	}

	public boolean hasParentList() {
		ObjectOfInterest parentPoi = getCurrentList();
		return parentPoi != null && parentPoi.getParent() != null;
	}

	public boolean changeGroup(ObjectOfInterest newPoi) {
		boolean groupChanged = false;
		// A group can be entered from outside any selected list, or from inside it. The selected
		// group is then made current, followed by its first child or the placeholder.
		boolean currentPoiInSubTree = isInSelectedSubtree(currentPoi);
		if (selectedParentPoi == null || currentPoiInSubTree) {
			ObjectOfInterest groupRep = newPoi.getFirstChild();
			if (groupRep == null) {
				groupRep = getNoPoisInList(newPoi);
			}
			if (groupRep != null) {
				setCurrentPoi(newPoi, false);
				// Two selections are made, so the group itself is pushed onto the history before
				// its child is shown. Back then returns to the group.
				setCurrentPoi(groupRep, false);
				groupChanged = true;
			}
		}
		return groupChanged;
	}

	public void openCurrentPoi() {
		openPoi(getCurrentPoi());
	}

	public void openPoi(ObjectOfInterest newPoi) {
		// Placeholders cannot be opened. A poi whose element action is handled by performAction is
		// not selected here.
		if (!isNoPoisPlaceholder(newPoi) && !performAction(newPoi)) {
			setCurrentPoi(newPoi, false);
			// A poi with children and no info of its own is entered as a group; any other poi has
			// its info screen opened.
			if (shouldChangeGroup(newPoi)) {
				changeGroup(newPoi);
			} else {
				resetOverlays().setInfoScreenVisibility(true, newPoi);
			}
		}
	}

	public boolean shouldChangeGroup(ObjectOfInterest poi) {
		return !poi.hasHtmlInfo() && !poi.hasImageCollection()
				&& !poi.hasNotices() && !poi.hasWebLink()
				&& poi.hasChildren();
	}

	public boolean canGoUp(ObjectOfInterest poi) {
		// The answer depends only on the list state, not on the given poi.
		return !hasSelectedParent() && hasParentList();
	}

	public boolean isMultiElementPoi(ObjectOfInterest obj) {
		return !hasSelectedParent() && obj.hasChildren();
	}

	public boolean changeGroupOfCurrentPoi() {
		return changeGroup(currentPoi);
	}

	public boolean isNoPoisPlaceholder(ObjectOfInterest newPoi) {
		// Both placeholder getters create and cache their placeholder when it is missing, so this
		// check can fill those caches.
		return newPoi.equals(getNoPoisInList(newPoi.getParent())) || newPoi.equals(getFloorPoi());
	}

	public boolean isCurrentPoiPlaceholder() {
		return isNoPoisPlaceholder(getCurrentPoi());
	}

	public boolean currentPoiHasChildren() {
		return currentPoi.hasChildren();
	}

	public boolean canExpandCurrentPoi() {
		// The result is false while a selected list exists and the current poi lies outside it.
		// Otherwise it tells whether the current poi has children.
		return selectedParentPoi != null && !isInSelectedSubtree(currentPoi) ? false : currentPoi.hasChildren();
	}

	public void centerOnPoi(ObjectOfInterest poiToShow, boolean loadInfo) {
		UtmCoordinate pos = poiToShow.getCenterPoint();
		LbsViewController mapControl = resetOverlays();
		// In the split layout or with the main menu open, the split-view centring is used, so the
		// poi lands in the visible part of the map.
		if (!mapControl.isSplitLayoutActive() && !mapControl.isMainMenuShown()) {
			mapControl.setCenterOfContent(pos);
		} else {
			mapControl.centerInSplitView(pos);
		}
		if (loadInfo) {
			double poiZoomLevel = poiToShow.getZoomLevel();
			// The poi's own zoom level is used only above 70. For example, a poi level of 65 zooms
			// to 80.5, while 90 zooms to 90.
			if (poiZoomLevel > 70) {
				mapControl.zoomToScale(poiZoomLevel, pos);
			} else {
				mapControl.zoomToScale(80.5, pos);
			}
		}
		// Placed pois are centred once more after the zoom, so a zoom that shifts the view does
		// not move them off centre.
		if (pos != null && poiToShow.hasPlacedIcon()) {
			mapControl.setCenterOfContent(pos);
		}
	}

	@Override
	public void onDoubleTap(Vector2D touchVector) {
		super.onDoubleTap(touchVector);
		if (!resetOverlays().isBusy()) {
			UtmCoordinate touchedUtm = resetOverlays().pointToPosition(touchVector);
			UtmCoordinate currentUtm = getLatestPosition();
			// check if user is away from current position or currently not on map
			if (currentUtm == null || touchedUtm.distanceTo(currentUtm) > resetOverlays().pixelsToContent(35)) {
				// Picking runs on a daemon thread, away from the UI thread, and cannot keep the
				// process alive.
				Thread thread = new Thread(new SelectDoubleTappedPoi(this, touchVector));
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	@Override
	public void onSingleTapUp(Vector2D touchVector) {
		super.onSingleTapUp(touchVector);
		if (!resetOverlays().isBusy()) {
			// Single taps are also resolved on a daemon thread, and only while the view is not
			// busy.
			Thread thread = new Thread(new SelectSingleTappedPoi(this, touchVector));
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void createPoi(ObjectOfInterest currentPoi) {
		if (currentPoi != null) {
			Intent creationIntent = new Intent(this, PoiDetailsInput.class);
			// Only the parent category id is sent. onActivityResult reads the missing modify key
			// as -1, which marks the result as a newly created poi.
			creationIntent.putExtra("poi_category_to_modify_parent_key", currentPoi.getCategory().getId());
			startActivityForResult(creationIntent, POI_DETAILS_REQUEST);
		}
	}

	public void modifyPoi(ObjectOfInterest toModify) {
		if (toModify != null) {
			// The poi is selected first, so onActivityResult can restore its info screen after
			// editing.
			setCurrentPoi(toModify, false);
			Intent creationIntent = new Intent(this, PoiDetailsInput.class);
			creationIntent.putExtra("poi_category_to_modify_parent_key",
					toModify.getParent().getCategory().getId());
			creationIntent.putExtra("poi_category_to_modify_key", toModify.getCategory().getId());
			startActivityForResult(creationIntent, POI_DETAILS_REQUEST);
		}
	}

	/**
	 * Carries out the action of the given poi.
	 * @param poiToDisplay poi whose action is to be performed
	 *
	 * @return true if the action is being handled, false otherwise
	 */
	public boolean performAction(ObjectOfInterest poiToDisplay) {
		// A non-null short-click action is dispatched by type, and each handled type returns true.
		// Without an action, the deadline, floor-change and group tags are tried instead.
		// Everything else returns false, so openPoi shows the poi normally.
		ElementAction actionType = poiToDisplay.getShortClickAction();
		if (actionType != null) {
			if (actionType.getType().equals(ElementAction.Type.SCREEN_CHANGE)) {
				ScreenChangeAction screenChangeAction = (ScreenChangeAction) actionType;
				Screen newScreen = Screen.forProperties(screenChangeAction.getScreen2());
				ScreenProperties.ViewMode viewMode = screenChangeAction.getViewMode();
				// A view mode named by the action is stored for the target screen before the
				// switch, so that mode is applied there.
				if (viewMode != null) {
					viewModeByScreen.put(newScreen, viewMode);
				}
				PoiCategory targetCategory = screenChangeAction.getCategory2();
				ObjectOfInterest newPoi;
				if (targetCategory != null) {
					newPoi = ObjectOfInterest.forCategory(targetCategory);
				} else {
					newPoi = ObjectOfInterest.forCategory(newScreen.getPrimaryCategory());
				}
				// A category root has no parent and cannot be selected, so its first child is
				// used. If there is none, the screen's floor placeholder is used.
				if (newPoi.getParent() == null) {
					ObjectOfInterest firstChild = newPoi.getFirstChild();
					if (firstChild != null) {
						newPoi = firstChild;
					}
				}
				if (newPoi.getParent() == null) {
					newPoi = getNoPoisOnFloor(newScreen);
				}
				Log.i(TAG, "Executing screen change action to screen "
						+ newScreen.getProperties().getName() + " to poi " + newPoi.getLabel());
				// The poi that started the switch is pushed unless it is already on top, so back
				// returns to it from the new screen.
				if (!poiToDisplay.equals(poiHistory.peek())) {
					poiHistory.push(poiToDisplay);
				}
				AppHelper.runOnUiThread(new ShowScreenChangePoi(this, newPoi));
				return true;
			}
			if (actionType.getType().equals(ElementAction.Type.PERFORM_SEARCH)) {
				String pattern = ((PerformSearchAction) actionType).getSearchTerm();
				// The tag search runs as a background task, with the action's search term and the
				// list poi that receives the results.
				AppHelper.runBackgroundTask(new ShowTagSearchResults(this, pattern, poiToDisplay));
				return true;
			}
			if (actionType.getType().equals(ElementAction.Type.PERFORM_EXTENDED_SEARCH)) {
				resetOverlays().setFilterForPoi(true, poiToDisplay);
				return true;
			}
			if (actionType.getType().equals(ElementAction.Type.GO_TO_PATH)) {
				Path tour = ((GoToPathAction) actionType).getPath2();
				// The tour poi comes from the tours map. A path that was never loaded as a tour
				// gives null here.
				ObjectOfInterest tourPoi = pathToPoi.get(tour);
				resetOverlays().setFilterForPoi(true, tourPoi);
				return true;
			}
			if (actionType.getType().equals(ElementAction.Type.OPEN_HTTP_URL)
					|| actionType.getType().equals(ElementAction.Type.CALL_TEL_NUMBER)
					|| actionType.getType().equals(ElementAction.Type.SEND_MAIL_TO)) {
				// The poi is shown on the UI thread while the intent is built.
				AppHelper.runOnUiThread(new ShowUrlActionPoi(this, poiToDisplay));
				String url2Display;
				// Each of the three action classes supplies its own URI getter. Another subclass
				// with one of these types gets no URI and leads to the toast.
				if (actionType instanceof OpenHttpUrlAction) {
					url2Display = ((OpenHttpUrlAction) actionType).getUrl();
				} else if (actionType instanceof CallTelNumberAction) {
					url2Display = ((CallTelNumberAction) actionType).getUrl();
				} else if (actionType instanceof MailToAction) {
					url2Display = ((MailToAction) actionType).getMailUrl();
				} else {
					url2Display = null;
				}
				Intent urlIntent;
				if (url2Display != null) {
					Uri uri = Uri.parse(url2Display);
					urlIntent = new Intent(Intent.ACTION_VIEW, uri);
				} else {
					urlIntent = null;
				}
				// The intent is started only when some installed app can handle it. Otherwise the
				// toast appends the URI, which may be null.
				if (urlIntent != null && AppHelper.canHandleIntent(urlIntent)) {
					Log.i(TAG, "Executing " + actionType.getType().toString() + " action for " + url2Display);
					startActivity(urlIntent);
				} else {
					AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.no_application_for_viewing_found)
							+ ": " + url2Display);
				}
				return true;
			}
		} else {
			// open date picker if poi requires that or handle other special tags if necessary
			if (poiToDisplay.isDeadlinePoi()) {
				// Deadline pois open a date picker preset to their current deadline.
				new DatePickerHandler(this, poiToDisplay).showDatePicker(poiToDisplay.getDeadline());
				return true;
			}
			if (poiToDisplay.isFloorChange()) {
				Integer targetFloor = poiToDisplay.getRelativeFloorChange();
				if (targetFloor != null) {
					Log.i(TAG, "Executing floorchange special tag to relative floor " + targetFloor);
					// The relative offset is turned into a floor by the base class. The switch is
					// posted to the UI thread, and only when both a control and a target floor
					// exist.
					Floor newFloor = getPointAtOffset(targetFloor.intValue());
					BimControl control = getActiveControl();
					if (control != null && newFloor != null) {
						AppHelper.runOnUiThread(new SelectFloor(this, control, newFloor));
					}
				}
				// A floor-change tag counts as handled even when no offset or target floor is
				// found.
				return true;
			}
			if (poiToDisplay.isGroup()) {
				ObjectOfInterest firstChild = poiToDisplay.getFirstChild();
				// A group selects its first child, or its list placeholder when it is empty.
				setCurrentPoi(firstChild == null ? getNoPoisInList(poiToDisplay) : firstChild, false);
				return true;
			}
		}
		return false;
	}

	public boolean hasCustomAction(ElementAction action) {
		// Any action other than SHOW_POI_INFO counts as custom, and null does not.
		return action != null && !action.getType().equals(ElementAction.Type.SHOW_POI_INFO);
	}

	public boolean isUrlAction(ElementAction action) {
		return action != null && action.getType().equals(ElementAction.Type.OPEN_HTTP_URL);
	}

	/*** END custom context views ***/

	/*** BEGIN touch actions ***/

	private void showPlacedPoi(PlacedPoi newLoi, boolean keepZoom) {
		// The tapped placement is shown on the UI thread, because this is called from the picking
		// threads.
		runOnUiThread(new ShowTappedPoi(this, newLoi, keepZoom));
	}

	@Override
	public void onTouchEnd(Vector2D p) {
		super.onTouchEnd(p);
		// Any popup opened during the touch is removed when the finger lifts.
		resetOverlays().clearPopup();
	}

	@Override
	public void onLongTap(Vector2D touchVector) {
		super.onLongTap(touchVector);
	}

	public void centerOnCurrentPoi(boolean showInfo) {
		centerOnPoi(currentPoi, showInfo);
	}

	public void showScreenHistory() {
		if (poiHistory != null) {
			int size = poiHistory.size();
			if (size > 0) {
				Map<String, Bitmap> categoryBitmaps = new HashMap<>();
				Map<String, Integer> categoryTints = new HashMap<>();
				List<String> categories = new ArrayList<>();
				Map<Integer, Integer> indexMap = new HashMap<>();
				Screen previousScreen = getCurrentScreen();
				int index = 0;
				ObjectOfInterest previousEntry = null;
				// The history is walked from top to bottom. An entry is listed when its screen
				// differs from the last listed screen, or when it is the bottom entry, equal to
				// the start poi, and different from the entry before it. Skipped entries keep the
				// last listed entry and screen as the reference.
				for (int i = size - 1; i >= 0; i--, index++) {
					ObjectOfInterest poi = poiHistory.get(i);
					Screen poiScreen = poi.getScreen();
					if (poi != null && !poiScreen.equals(previousScreen)
							|| i == 0 && poi.equals(startPoi) && !poi.equals(previousEntry)) {
						indexMap.put(index, i);
						boolean isStartPoi = poi.equals(startPoi);
						String categoryName;
						if (isStartPoi) {
							categoryName = AppHelper.getStringRes(ResourceIds.show_start_view);
						} else {
							categoryName = poi.getScreen().getProperties().getName();
						}
						categories.add(categoryName);
						categoryBitmaps.put(categoryName, isStartPoi ?
								AppHelper.getResourceBitmap(DrawableRes.home, 75, 75) : poi.getIcon());
						categoryTints.put(categoryName, poi.getColor());
					} else {
						poi = previousEntry;
						poiScreen = previousScreen;
					}
					previousScreen = poiScreen;
					previousEntry = poi;
				}
				// An exit entry is always appended last, and its position is passed to the
				// listener so that choice can be told apart.
				String exitString = AppHelper.getStringRes(ResourceIds.exit_app);
				categories.add(exitString);
				int exitIndex = categories.size() - 1;
				categoryBitmaps.put(exitString, AppHelper.getResourceBitmap(DrawableRes.main_menu_close_app, 75, 75));
				categoryTints.put(exitString, -1);
				if (categories.size() > 0) {
					ImageListAdapter adapter = new ImageListAdapter(AppHelper.getContext(),
							Layouts.text_icon_menu_row, categories, categoryBitmaps, categoryTints);
					// An open menu is dismissed first, so only one menu dialog exists at a time.
					if (menuDialog != null) {
						menuDialog.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getContext());
					builder.setTitle(ResourceIds.go_back_to);
					builder.setSingleChoiceItems(adapter, -1, new GoBackToScreenListener(this, exitIndex, categories));
					menuDialog = builder.create();
					menuDialog.show();
				}
			}
		}
	}

	/**
	 * Removes history entries of the current screen that are not siblings of the current poi.
	 */
	public void trimHistory() {
		Screen currentScreen = getCurrentScreen();
		ObjectOfInterest currentPoi = getCurrentPoi();
		if (currentPoi != null) {
			// Entries are compared against the siblings of the current poi's parent. A root poi
			// has none, so only the screen test can stop the loop.
			ObjectOfInterest parent = currentPoi.getParent();
			List<ObjectOfInterest> poisOnSubLevel;
			if (parent != null) {
				poisOnSubLevel = parent.getSiblings();
			} else {
				poisOnSubLevel = null;
			}
			ObjectOfInterest nextPoi = null;
			boolean isDifferentScreen;
			boolean isSubLevel;
			// Entries of the current screen that are not among those siblings are popped from the
			// top. The loop stops at the first entry from another screen or among the siblings, or
			// when the history is empty.
			do {
				if (poiHistory.size() > 0) {
					nextPoi = poiHistory.peek();
				}
				isDifferentScreen = !nextPoi.getScreen().equals(currentScreen);
				isSubLevel = poisOnSubLevel != null && poisOnSubLevel.contains(nextPoi);
				if (!isDifferentScreen && !isSubLevel) {
					poiHistory.pop();
				}
			} while (!isDifferentScreen && !isSubLevel && poiHistory.size() > 0);
		}
	}

	@Override
	public void onBackPressed() {
		LbsViewController mapControl = resetOverlays();
		// When the current poi would show its info directly, the view does not get the back key
		// first.
		boolean poiInfoActive = shouldShowInfoDirectly(getCurrentPoi());
		boolean handledByView;
		if (!poiInfoActive) {
			handledByView = mapControl.handleBackPressed();
		} else {
			handledByView = false;
		}
		// This branch is taken when the view did not handle the key and the history has a top
		// entry, or when the direct info case applies.
		if (!handledByView && poiHistory.size() > 0 && poiHistory.peek() != null || poiInfoActive) {
			trimHistory();
			if (poiHistory.size() > 0 && poiHistory.peek() != null) {
				ObjectOfInterest thisPoi = getCurrentPoi();
				ObjectOfInterest nextPoi = poiHistory.peek();
				// keepZoom true makes the selection refresh even if the top entry is already
				// current.
				setCurrentPoi(nextPoi, true);
				Screen thisScreen = thisPoi.getScreen();
				boolean showingDifferentScreen;
				if (thisScreen != null && nextPoi != null) {
					showingDifferentScreen = !thisScreen.equals(nextPoi.getScreen());
				} else {
					showingDifferentScreen = false;
				}
				ObjectOfInterest poppedPoi = null;
				// After a screen switch, or when the selection already landed on the entry,
				// entries are popped down to and including that entry. At least one entry is
				// always kept.
				if (showingDifferentScreen || nextPoi.equals(getCurrentPoi())) {
					// pop at least once, go back in history until the shown poi is reached
					while (poiHistory.size() > 1) {
						poppedPoi = poiHistory.pop();
						if (poppedPoi.equals(nextPoi)) {
							break;
						}
					}
					if (mapControl.isSplitLayoutActive()) {
						mapControl.resetViewState();
					}
				}
				// When nothing was popped on the same screen and at most one entry is left, there
				// is nowhere to go. The direct info case goes up a list level instead, and
				// otherwise the activity's default back runs.
				if (!showingDifferentScreen && poiHistory.size() <= 1 && poppedPoi == null) {
					if (poiInfoActive) {
						showParentList();
						return;
					}
					super.onBackPressed();
				}
				// If the entry now on top is the poi just left, it is removed, so the next back
				// press goes further back.
				if (poiHistory.size() > 1 && poiHistory.peek().equals(thisPoi)) {
					// if history went back to current point, move further back
					poiHistory.pop();
				}
			} else {
				if (poiInfoActive) {
					showParentList();
					return;
				}
				super.onBackPressed();
			}
		} else if (!handledByView && poiHistory.size() <= 1 || poiHistory.peek() == null) {
			// With nothing handled and no history left to walk, the default back handling runs.
			super.onBackPressed();
		}
		if (poiInfoActive) {
			mapControl.setInfoScreenVisibility(false);
		}
		// The history is never left empty: the start poi is pushed back, so later peeks find an
		// entry.
		if (poiHistory.size() < 1 || poiHistory.peek() == null) {
			poiHistory.add(startPoi);
		}
	}

	/**
	 * Shows the poi history in a list.
	 */
	public void showPoiHistory() {
		if (poiHistory != null) {
			int size = poiHistory.size();
			if (size > 0) {
				Map<String, Bitmap> categoryBitmaps = new HashMap<>();
				Map<String, Integer> categoryTints = new HashMap<>();
				// One slot more than the history is reserved for the exit entry. The slots are
				// filled from the top of the history down, and null entries leave null slots.
				int entryCount = size + 1;
				String[] categories = new String[entryCount];
				int k = 0;
				for (int i = size - 1; i >= 0; i--, k++) {
					ObjectOfInterest poi = poiHistory.get(i);
					if (poi != null) {
						String categoryName = poi.getLabel();
						categories[k] = categoryName;
						categoryBitmaps.put(categoryName, poi.equals(startPoi) ?
								AppHelper.getResourceBitmap(DrawableRes.home, 75, 75) : poi.getIcon());
						categoryTints.put(categoryName, poi.getColor());
					}
				}
				String exitString = AppHelper.getStringRes(ResourceIds.exit_app);
				// entryCount now equals the history size, which is the position of the exit entry.
				// It is passed to the listener so that entry can be told apart.
				entryCount--;
				categories[entryCount] = exitString;
				categoryBitmaps.put(exitString, AppHelper.getResourceBitmap(DrawableRes.main_menu_close_app, 75, 75));
				categoryTints.put(exitString, -1);
				if (categoryBitmaps.size() > 0) {
					ImageListAdapter adapter = new ImageListAdapter(AppHelper.getContext(),
							Layouts.text_icon_menu_row, Arrays.asList(categories), categoryBitmaps, categoryTints);
					if (menuDialog != null) {
						menuDialog.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getContext());
					builder.setTitle(ResourceIds.go_back_to);
					builder.setSingleChoiceItems(adapter, -1, new GoBackInHistoryListener(this, entryCount));
					menuDialog = builder.create();
					menuDialog.show();
				}
			}
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// long press back button -> show history
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A long back press first closes the info screen or the main menu, then lists the
			// history.
			LbsViewController mapControl = resetOverlays();
			if (mapControl.isInfoScreenVisible()) {
				mapControl.setInfoScreenVisibility(false);
			} else if (mapControl.isMainMenuShown()) {
				mapControl.setMainMenuShown(false);
			}
			if (poiHistory.size() > 0 && poiHistory.peek() != null) {
				showPoiHistory();
			}
		}
		// The event is always passed to the base class as well, and its result is returned.
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onFloorChanged(Floor prevFloor, Floor newFloor) {
		super.onFloorChanged(prevFloor, newFloor);
		// switch floors for current poi
		if (screenRootPoi != null) {
			ObjectOfInterest newPoi = null;
			// When the current poi already belongs to the new floor, newPoi stays null.
			// setCurrentPoi then returns at once, and only the floor view is reset.
			if (!newFloor.equals(poiToFloorMap.get(currentPoi))) {
				Set<PlacedPoi> lois = floorLoiMap.get(newFloor);
				// A floor with no collected placements is computed now, so the choice below has
				// data.
				if (lois == null || lois.size() == 0) {
					updateTouchableLois(newFloor);
					lois = floorLoiMap.get(newFloor);
				}
				// The poi last shown on the floor is preferred, then the poi of an arbitrary
				// placement on it, then the floor placeholder.
				newPoi = floorToPoiMap.get(newFloor);
				if (newPoi == null && lois != null && lois.size() > 0) {
					newPoi = lois.iterator().next().getInterest();
				} else if (newPoi == null) {
					newPoi = getFloorPoi();
				}
				if (hasSelectedParent()) {
					// open the first context of the list that has lois on the new floor
					updateTouchableLois(newFloor);
					// With a list selected, floorLois was just rebuilt for the new floor. The
					// first entry of the list with a placement on the floor wins, and the floor
					// placeholder is used if none has one.
					Set<PlacedPoi> newFloorLois = floorLois;
					newPoi = getFloorPoi();
					for (ObjectOfInterest context : getCurrentLoiList()) {
						ObjectOfInterest candidate = newPoi;
						for (PlacedPoi loi : context.getPlacedPois()) {
							if (newFloorLois.contains(loi)) {
								candidate = context;
								break;
							}
						}
						if (!candidate.equals(getFloorPoi())) {
							newPoi = candidate;
							break;
						}
						newPoi = candidate;
					}
				} else {
					// focus the current poi or a poi of its path that has lois on the new floor
					Set<PlacedPoi> mainPathLois = new HashSet<>();
					// The existing comment on this line holds that getAncestors comes root first,
					// so reversing puts the nearest ancestor first. The current poi is then
					// inserted at the front.
					List<ObjectOfInterest> parents = currentPoi.getAncestors();
					Collections.reverse(parents); // nearest first: the ancestors come root first
					parents.add(0, currentPoi);
					PoiCategory newCategory = floorCategoryMap.get(newFloor);
					// Without a list, the ancestors are checked starting with the current poi
					// itself. The current poi wins when it has a loi among those found. Otherwise
					// the nearest poi of the path with lois on the new floor is focused, so that
					// its lois there show.
					for (ObjectOfInterest contextToCheck : parents) {
						// mainPathLois grows across iterations, so the loop stops at the first
						// path poi whose subtree reaches the new floor.
						collectLoisOfCategory(mainPathLois, newCategory, contextToCheck);
						if (mainPathLois.size() > 0) {
							boolean currentPoiOnFloor = false;
							for (PlacedPoi loiToCheck : currentPoi.getPlacedPoisOf(newCategory)) {
								if (mainPathLois.contains(loiToCheck)) {
									currentPoiOnFloor = true;
									break;
								}
							}
							if (currentPoiOnFloor) {
								newPoi = currentPoi;
							} else {
								newPoi = contextToCheck;
							}
							break;
						}
					}
				}
			}
			// the poi is shown on the new floor now (a path poi may have lois on several floors)
			poiToFloorMap.put(newPoi, newFloor);
			// The floor view is reset before the selection is applied. keepZoom true refreshes the
			// layers even when the chosen poi is already current.
			navigationView.resetFloorView();
			setCurrentPoi(newPoi, true, true);
		}
	}

	public boolean isGeoPathChooser() {
		boolean isGeoPathChooser = false;
		ObjectOfInterest parentPoi = getMyListPoi();
		if (parentPoi != null) {
			Set<Screen> relatedScreens = new HashSet<>();
			int totalCount = 0;
			int geoScreenCount = 0;
			for (ObjectOfInterest subpoi : parentPoi.getChildren()) {
				Screen poiScreen = subpoi.getScreen();
				// Each screen is counted once. The chooser applies only when all entries of my
				// list lie on exactly one geo screen that has routes.
				if (relatedScreens.add(poiScreen)) {
					boolean geoScreen = poiScreen.getProperties().getType().equals(ScreenProperties.Type.GEO);
					totalCount++;
					if (geoScreen) {
						geoScreenCount++;
					}
				}
			}
			if (relatedScreens.size() == 1 && geoScreenCount == 1
					&& isGeoScreenWithRoutes(relatedScreens.iterator().next())) {
				isGeoPathChooser = true;
			}
		}
		return isGeoPathChooser;
	}

	public void showMyListRoute(boolean resetRouting) {
		if (myList != null && myList.getLabel().equals(myListName)) {
			// selectedParentPoi must be the my-list poi here, since its children supply the route
			// points. The symbol centres of all entries are joined in list order.
			List<ObjectOfInterest> listElements = selectedParentPoi.getChildren();
			List<UtmCoordinate> points = new ArrayList<>();
			for (ObjectOfInterest currentPlacement : listElements) {
				points.addAll(currentPlacement.getSymbolCenters());
			}
			// Without points or without routes on the current screen, a toast is shown instead.
			// resetRouting is passed on unchanged to showRoute.
			if (points.size() > 0 && hasRoutesOnCurrentScreen()) {
				((LbsViewController) navigationView).prepareRouting();
				if (!resetRouting) {
					showRoute(myList.getLabel(), points, false);
				} else {
					showRoute(myList.getLabel(), points, true);
				}
			} else {
				AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.no_route_found));
			}
		}
	}

	@Override
	public void onAreaChanged(Area oldArea, Area newArea) {
		super.onAreaChanged(oldArea, newArea);
	}

	/*** END touch actions ***/

	/*** BEGIN user list + custom actions ***/

	public void addToFavorites(ObjectOfInterest poiToAdd) {
		updateUserList(false, AppHelper.getResourceBitmap(DrawableRes.poi_action_add_to_favorites_symbol, 100, 100),
				favoritesListName, poiToAdd);
		// The ui flag caches the favourite state that isFavorite reads. Setting it here avoids a
		// list lookup on the next check.
		poiToAdd.setUiFlag(true);
	}

	public void addToMyList(ObjectOfInterest poiToAdd) {
		// my list keeps no ui flag, so isInMyList always checks the list poi's children.
		updateUserList(false, AppHelper.getResourceBitmap(DrawableRes.poi_action_add_to_my_list_symbol, 100, 100),
				myList.getLabel(), poiToAdd);
	}

	public synchronized void clearFavorites() {
		// The cached favourite flags are reset for every listed poi before the list is emptied.
		for (ScreenElement favorite : nameToList.get(favoritesListName).getElements()) {
			ObjectOfInterest poiToRemove = ObjectOfInterest.forCategory(favorite.getCategory());
			if (poiToRemove != null) {
				poiToRemove.setUiFlag(false);
			}
		}
		clearUserList(AppHelper.getResourceBitmap(DrawableRes.remove_from_favorites, 100, 100), favoritesListName);
		// If the current list lies in the selected subtree, the selected list is dropped, so the
		// emptied list is not shown.
		if (isInSelectedSubtree(getCurrentList())) {
			setSelectedParent(null);
		}
	}

	public synchronized void clearMyList() {
		clearUserList(AppHelper.getResourceBitmap(DrawableRes.remove_from_my_list, 100, 100), myList.getLabel());
		if (isInSelectedSubtree(getCurrentList())) {
			setSelectedParent(null);
		}
	}

	public void clearCurrentList() {
		// The selected list is mapped back to its name, so only my list and favourites can be
		// cleared here. Any other selection has no name and is left as it is.
		String listName = listToName.get(poiToList.get(selectedParentPoi));
		if (listName != null) {
			if (listName.equals(myListName)) {
				clearMyList();
			} else if (listName.equals(favoritesListName)) {
				clearFavorites();
			}
			setSelectedParent(null);
		}
	}

	/**
	 * Clears the given user list totally
	 *
	 * @param bitmap the image of the operation object
	 * @param listName the name of the list to clear
	 */
	private synchronized void clearUserList(Bitmap bitmap, String listName) {
		UserList list = nameToList.get(listName);
		if (list != null) {
			// The elements are copied first, because removing while iterating getElements would
			// change the list being walked.
			List<ScreenElement> elements = new ArrayList<>(list.getElements());
			for (ScreenElement element : elements) {
				list.removeElement(element);
			}
			try {
				// The removals already made on the UserList object stay in memory even when the
				// save or commit fails.
				list.save();
				CadmsDB.getInstance().commit();
				ObjectOfInterest poiList = listToPoi.get(list);
				// The in-memory list poi is emptied to match the database. If it is the selected
				// list, the placeholder is shown.
				poiList.getChildren().clear();
				if (poiList.equals(selectedParentPoi) && poiList.getChildren().size() == 0) {
					setCurrentPoi(getNoPoisInList(poiList), true);
				}

				// show feedback of operation
				String text = elements.size() + " " + AppHelper.getStringRes(ResourceIds.elements) + " "
						+ AppHelper.getStringRes(ResourceIds.removed) + " " + AppHelper.getStringRes(ResourceIds.from) + " "
						+ list.getLabel();
				// The notice counts the removed elements. For example, three elements from My list
				// give "3", the elements, removed and from texts, then "My list".
				resetOverlays().showNotification(bitmap, text);
				resetOverlays().resetViewState();
			} catch (Exception e) {
				Log.e(TAG, "Error saving UserList " + list.getLabel() + " after clearing list", e);
				String text = AppHelper.getStringRes(ResourceIds.error_on_save_of_list) + " " + list.getLabel();
				resetOverlays().showNotification(bitmap, text);
			}
		} else {
			Log.e(TAG, "Unknown UserList " + listName);
		}
	}

	public synchronized void removeFromFavorites(ObjectOfInterest poiToRemove) {
		updateUserList(true, AppHelper.getResourceBitmap(DrawableRes.poi_action_remove_from_favorites_symbol, 100, 100),
				favoritesListName, poiToRemove);
		poiToRemove.setUiFlag(false);
	}

	public synchronized void removeFromMyList(ObjectOfInterest poiToRemove) {
		updateUserList(true, AppHelper.getResourceBitmap(DrawableRes.poi_action_remove_from_my_list_symbol, 100, 100),
				myList.getLabel(), poiToRemove);
	}

	/**
	 * Removes or adds a poi to the given user list, then refreshes the current list.
	 *
	 * @param remove true when element should be removed from list
	 * @param bitmap the operation feedback symbol
	 * @param listName the name of the list to change
	 * @param poiToAdd the poi to remove from or add to the user list
	 */
	private synchronized void updateUserList(boolean remove, Bitmap bitmap, String listName, ObjectOfInterest poiToAdd) {
		ObjectOfInterest nextContext = null;
		UserList list = nameToList.get(listName);
		if (list != null) {
			try {
				// Every screen element of the poi, on any screen and in any category, is added or
				// removed, so the list follows the poi everywhere.
				for (ScreenElement element : ScreenElement.findByPoiScreenCategory(poiToAdd.getPoi(),
						null, null)) {
					if (remove) {
						list.removeElement(element);
					} else {
						list.addElement(element);
					}
				}
				list.save();
				CadmsDB.getInstance().commit();
				ObjectOfInterest poiList = listToPoi.get(list);
				// When the changed list is the one on display, the next poi is picked before the
				// change. Removing the last entry leads to the placeholder, and removing or adding
				// the current poi moves to its next sibling, else its previous one.
				if (poiList.equals(selectedParentPoi)) {
					if (remove && poiList.getChildren().size() == 1) {
						nextContext = getNoPoisInList(poiList);
					} else if (poiToAdd.equals(getCurrentPoi())) {
						nextContext = hasNextPoi() ? getNextPoi() : getPreviousPoi();
					}
				}
				if (remove) {
					poiList.removeChild(poiToAdd);
					String text = poiToAdd.getLabel() + " " + AppHelper.getStringRes(ResourceIds.removed) + " "
							+ AppHelper.getStringRes(ResourceIds.from) + " " + list.getLabel();
					resetOverlays().showNotification(bitmap, text);
				} else {
					poiList.addChild(poiToAdd);
					String text = poiToAdd.getLabel() + " " + AppHelper.getStringRes(ResourceIds.added) + " "
							+ AppHelper.getStringRes(ResourceIds.to) + " " + list.getLabel();
					resetOverlays().showNotification(bitmap, text);
				}
				// nextContext may still be null, for example when adding a poi that is not
				// current. setCurrentPoi ignores a null poi, so only the view state is reset.
				if (poiList.equals(selectedParentPoi)) {
					setCurrentPoi(nextContext, true);
					resetOverlays().resetViewState();
				}
				resetOverlays().resetViewState();
			} catch (Exception e) {
				Log.e(TAG, "Error saving UserList " + list.getLabel() + " after remove poi", e);
				String text = AppHelper.getStringRes(ResourceIds.error_on_save_of_list) + " " + list.getLabel();
				resetOverlays().showNotification(bitmap, text);
			}
		} else {
			Log.e(TAG, "Unknown UserList " + listName);
		}
	}

	public boolean isFavorite(ObjectOfInterest obj) {
		Boolean isFavorite = obj.getUiFlag();
		if (isFavorite == null) {
			// The list is consulted only while the ui flag is unset, and the answer is stored on
			// the poi for later calls.
			isFavorite = isPoiInList(favoritesListName, obj);
			obj.setUiFlag(isFavorite.booleanValue());
		}
		return isFavorite;
	}

	public boolean isInMyList(ObjectOfInterest poiToCheck) {
		return myList != null ? isPoiInList(myList.getLabel(), poiToCheck) : false;
	}

	private synchronized boolean isPoiInList(String listName, ObjectOfInterest poiToCheck) {
		UserList list = nameToList.get(listName);
		ObjectOfInterest poiList = listToPoi.get(list);
		// Membership is read from the in-memory list poi, not from the database.
		return poiList != null && poiList.getChildren().contains(poiToCheck);
	}

	/*** BEGIN menu items ***/

	@Override
	public void setSelectedTour(Path path) {
		// A new path opens its tour list. Clearing an existing tour passes null to showList, since
		// HashMap.get(null) finds no entry, which drops the selected list.
		if (path != null || getSelectedTour() != null) {
			showList(pathToPoi.get(path));
		}
		super.setSelectedTour(path);
	}

	/**
	 * Selects the path that corresponds to the given tour poi.
	 *
	 * @param tourPoi tour choice
	 */
	public void selectTour(ObjectOfInterest tourPoi) {
		// A null tour poi with no tour selected clears the selection. Otherwise the poi is mapped
		// to its path, and an unknown poi maps to null.
		if (tourPoi == null && getSelectedTour() == null) {
			setSelectedTour((Path) null);
		} else {
			setSelectedTour(poiToPath.get(tourPoi));
		}
	}

	public void showList(ObjectOfInterest poi) {
		setSelectedParent(poi);
	}

	public void showOffers() {
		setSelectedParent(getOffersPoi());
	}

	public ObjectOfInterest getOffersPoi() {
		// Offers are built from the current screen on first request if updateScreenView has not
		// built them yet.
		if (offersPoi == null) {
			loadFlyerListPoi(getCurrentScreen());
		}
		return offersPoi;
	}

	public void showMyList() {
		setSelectedParent(getMyListPoi());
	}

	public ObjectOfInterest getMyListPoi() {
		// This is null until initDefaultLists has set myList.
		return listToPoi.get(myList);
	}

	public void showFavorites() {
		setSelectedParent(getFavoritesPoi());
	}

	public ObjectOfInterest getFavoritesPoi() {
		return listToPoi.get(nameToList.get(favoritesListName));
	}

	/**
	 * Shows the given poi as selected parent and moves to its first child.
	 * @param newPoi parent poi
	 */
	private synchronized void setSelectedParent(ObjectOfInterest newPoi) {
		// List mode is on exactly while a list is selected.
		resetOverlays().setListMode(newPoi != null);
		selectedParentPoi = newPoi;
		ObjectOfInterest firstPoi;
		if (selectedParentPoi != null) {
			// With a list selected, its first child is shown. On deselecting, a real current poi
			// stays selected, and a placeholder gives way to the first child of the current list.
			firstPoi = selectedParentPoi.getFirstChild();
		} else if (!isCurrentPoiPlaceholder()) {
			firstPoi = getCurrentPoi();
		} else {
			firstPoi = getCurrentList().getFirstChild();
		}
		// An empty list shows its placeholder. keepZoom true forces the layers to refresh even
		// when the poi does not change.
		setCurrentPoi(firstPoi == null ? getNoPoisInList(selectedParentPoi) : firstPoi, true);
	}

	public void clearSelectedParent() {
		setSelectedParent(null);
	}

	/**
	 * Determines whether the selected parent poi represents a user list.
	 *
	 * @return true if the selected parent poi represents a user list
	 */
	public boolean isUserListSelected() {
		// This is true only when the selected list poi is one of the user list pois built by
		// ensureUserList.
		return hasSelectedParent() && poiToList.get(selectedParentPoi) != null;
	}

	public boolean hasSelectedParent() {
		return selectedParentPoi != null;
	}

	public boolean isInSelectedSubtree(ObjectOfInterest targetPoi) {
		// The subtree covers the selected list itself and all of its descendants.
		return targetPoi.getAncestors().contains(selectedParentPoi) || targetPoi.equals(selectedParentPoi);
	}

	public boolean isMyListSelected() {
		// isUserListSelected guards the lookup, so the map lookup below never yields null here.
		return isUserListSelected() && poiToList.get(selectedParentPoi).equals(nameToList.get(myListName));
	}

	/*** END menu items ***/

	/*** BEGIN utilities ***/

	public void startBackgroundService(String term) {
		// A two-row chooser is built, offering a web search and an encyclopedia search for the
		// term. Each addPendingUiItem call receives the shared mapping, preview, tint and name
		// collections, plus the label, icon and action of one row.
		Integer poiNamePreviewSize = 0;
		HashMap mapping = new HashMap<>();
		HashMap<String, Bitmap> previews = new HashMap<>();
		HashMap<String, Integer> tintMap = new HashMap<>();
		ArrayList names = new ArrayList<>();
		AppHelper.addPendingUiItem(poiNamePreviewSize, mapping, previews, tintMap, names,
				AppHelper.getStringRes(ResourceIds.search_the_web), poiNamePreviewSize,
				AppHelper.getResourceBitmap(DrawableRes.show_web_url, 75, 75), new SearchWebAction(this, term));
		AppHelper.addPendingUiItem(poiNamePreviewSize, mapping, previews, tintMap, names,
				AppHelper.getStringRes(ResourceIds.search_wikipedia), poiNamePreviewSize,
				AppHelper.getResourceBitmap(DrawableRes.show_wikipedia_url, 75, 75), new SearchWikipediaAction(this, term));

		ImageListAdapter adapter = new ImageListAdapter(AppHelper.getContext(),
				Layouts.text_icon_menu_row, names, previews, tintMap);
		AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getContext());
		builder.setTitle(AppHelper.getStringRes(ResourceIds.get_external_info) + "\n" + term);
		// The adapter and MenuActionListener read the same collections, so a row's position links
		// its label to its action.
		builder.setSingleChoiceItems(adapter, -1, new MenuActionListener(this, mapping, names)).show();
	}

	/**
	 * Opens url for Wikipedia search.
	 *
	 * @param term search pattern
	 */
	public void searchWikipedia(String term) {
		try {
			// The wiki subdomain follows the language of the default locale, and the term is
			// URL-encoded as UTF-8.
			String searchBaseUrl = "https://" + Locale.getDefault().getLanguage()
					+ ".wikipedia.org/wiki/Special:Search?fulltext=Search&search=";
			String search = searchBaseUrl + URLEncoder.encode(term, "UTF-8");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(search));
			startActivity(intent);
		} catch (Exception f) {
			// Any failure, including no app able to open the link, ends in the provider-not-found
			// toast.
			f.printStackTrace();
			AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.provider_not_found));
		}
	}

	/**
	 * Opens url for Google search.
	 *
	 * @param term search pattern
	 */
	public void searchWeb(String term) {
		try {
			// The term is URL-encoded as UTF-8, and any failure shows the same toast as the wiki
			// search.
			Uri uri = Uri.parse("http://www.google.com/#q=" + URLEncoder.encode(term, "UTF-8"));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception f) {
			AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.provider_not_found));
		}
	}

	public List<ObjectOfInterest> getExtendedSearchPois() {
		synchronized (this) {
			// The cache is loaded under the activity lock, but returned after the lock is
			// released. A concurrent resetFloorMaps can therefore still null the field before the
			// return.
			if (extendedSearchPois == null) {
				loadExtendedSearchPois();
			}
		}
		return extendedSearchPois;
	}

	public List<PoiResult> searchPoisByName(String query) {
		QueryFilter filter = new QueryFilter(query, false);
		try {
			// A failing query is only printed, and whatever sub-filters the filter holds at that
			// point are returned.
			CadmsDB.getInstance().searchPois(filter);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return filter.getSubFilters();
	}

	public List<PoiResult> searchPoisByAdditionalInfo(AddInfoFunction.Type type, String value) {
		List<PoiResult> res = new ArrayList<PoiResult>();
		for (Screen currentScreen : Screen.getAll()) {
			for (POI poi : POI.findByAdditionalInfo(currentScreen.getProperties(), type, value)) {
				// Each match gets rank 1 and a label made of the type's string, a colon and the
				// value. Every screen is searched, so a poi may appear once per screen.
				res.add(new PoiResult(poi, 1, type.toString() + ":" + value));
			}
		}
		return res;
	}

	public List<PoiResult> searchPois(String query, Collection<AdditionalInfo> addInfos, boolean and) {
		List<PoiResult> res = new ArrayList<PoiResult>();
		List<PoiResult> poiNames;
		// A null or empty query skips the name search, so the name side is empty.
		if (query != null && !query.isEmpty()) {
			poiNames = searchPoisByName(query);
		} else {
			poiNames = new ArrayList<PoiResult>();
		}
		List<PoiResult> addInfoResults = new ArrayList<PoiResult>();
		List<PoiAdditionalInfo> addInfoPois;
		// The info matches are looked up only when some infos are given; and decides whether a poi
		// must match all of them or any one.
		if (addInfos.size() > 0) {
			addInfoPois = PoiAdditionalInfo.findByAdditionalInfos(and,
					addInfos.toArray(new AdditionalInfo[addInfos.size()]));
		} else {
			addInfoPois = new ArrayList<>();
		}
		for (PoiAdditionalInfo currentAdditionalInfoPoi : addInfoPois) {
			addInfoResults.add(new PoiResult(currentAdditionalInfoPoi.getPoi(),
					1, currentAdditionalInfoPoi.getAdditionalInfo().getLabel()));
		}
		// In AND mode the result holds the name hits that are also info hits. Each empty side is
		// skipped, so if one input is empty the other passes through.
		if (and) {
			List<PoiResult> mergeList1 = new ArrayList<PoiResult>(poiNames);
			if (addInfos.size() > 0) {
				// retainAll keeps the name hits equal to some info hit, by PoiResult equality.
				mergeList1.retainAll(addInfoResults);
			}
			res.addAll(mergeList1);
			List<PoiResult> mergeList2 = new ArrayList<PoiResult>(addInfoResults);
			if (query != null && !query.trim().isEmpty()) {
				// the info hits that are also name hits are in mergeList1 already
				mergeList2.clear();
			}
			res.addAll(mergeList2);
		} else {
			res.addAll(poiNames);
			res.addAll(addInfoResults);
		}
		// The merged results are sorted by PoiResultRankComparator, which is given this activity.
		Collections.sort(res, new PoiResultRankComparator(this));
		return res;
	}

	/**
	 * Starts the barcode scanner.
	 */
	public void startBarcodeScan() {
		// Below API 23 the camera permission was granted at install. Otherwise the scanner starts
		// only if checkPermission reports the permission as granted. A request it sends is
		// answered in onRequestPermissionsResult, which retries this method.
		if (Build.VERSION.SDK_INT < 23
				|| AppHelper.checkPermission(this, "android.permission.CAMERA", true, CAMERA_PERMISSION_REQUEST, null)) {
			Intent intent = new Intent(AppHelper.getContext(), CaptureActivity.class);
			intent.setAction("com.google.zxing.client.android.SCAN");
			startActivityForResult(intent, BARCODE_SCAN_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every result reaches facebook first, before the request codes are checked.
		facebook.a(this, requestCode, resultCode, intent);
		// Cancelled results are ignored for all request codes, and forceGc runs only for the
		// others.
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == SITE_SCAN_REQUEST) {
				if (resultCode == RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");
					intent.getStringExtra("SCAN_RESULT_FORMAT");
					// A site scan stores the scanned text as the current poi's barcode.
					currentPoi.setBarcode(contents);
				}
			} else if (requestCode == BARCODE_SCAN_REQUEST) {
				if (resultCode == RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");
					intent.getStringExtra("SCAN_RESULT_FORMAT");
					// qr code incl. geoposition
					if (QrCodeParser.isLocationOrDirection(contents)) {
						// A location code centres the map on the parsed position and shows the
						// query as a low-priority task. The user position is moved only when a BIM
						// control exists and parsing gave a position.
						UtmCoordinate qrPosition = QrCodeParser.parseCoordinates(contents);
						navigationView.setCenterOfContent(qrPosition);
						AppHelper.runUnimportantTask(new ShowQrQueryOnMap(this, contents));
						BimControl control = getActiveControl();
						if (control != null && qrPosition != null) {
							updatePosition(qrPosition, true);
						}
					} else if (QrCodeParser.isWebUrl(contents)) {
						// A web URL is opened with a view intent from the application context.
						Context context = AppHelper.getContext();
						Uri urlUri = Uri.parse(contents);
						context.startActivity(new Intent(Intent.ACTION_VIEW, urlUri));
					} else {
						// text or unknown code -> show barcode symbol and text
						resetOverlays().applyAddInfo(AddInfoFunction.Type.BARCODE, contents);
					}
				}
			} else if (requestCode == REQUEST_SCAN_START) {
				if (resultCode == RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");
					intent.getStringExtra("SCAN_RESULT_FORMAT");
					if (QrCodeParser.isLocationOrDirection(contents)) {
						// A location code scanned at start leads to the map being shown through
						// ShowMapWhenNotified.
						AppHelper.runUnimportantTask(new ShowMapWhenNotified(this));
					}
				}
			} else if (requestCode == POI_DETAILS_REQUEST && resultCode == RESULT_OK) {
				int modifyId = intent.getIntExtra("poi_category_to_modify_key", -1);
				// A missing modify key gives -1, which marks the result as a new poi.
				boolean isNew = modifyId < 0;
				LbsViewController mapControl = resetOverlays();
				boolean showInfoDialog = mapControl.isInfoScreenVisible();
				// The info screen is hidden while the edited poi is selected again, then reopened,
				// so it shows the updated data.
				if (showInfoDialog) {
					mapControl.setInfoScreenVisibility(false);
				}
				if (!isNew) {
					setCurrentPoi(ObjectOfInterest.forCategory(PoiCategory.findById(Integer.valueOf(modifyId))), true);
					if (showInfoDialog) {
						mapControl.setInfoScreenVisibility(true);
					}
				} else {
					// After a new poi is created, the user lists are rebuilt, so the list pois
					// match the database.
					initDefaultLists();
				}
				resetOverlays().resetViewState();
			}
			AppHelper.forceGc();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Info screen requests are matched first. Each one counts as granted only when its first
		// result is PERMISSION_GRANTED, and the answer is handed to the matching capture call.
		InfoScreenLayout infoScreen = resetOverlays().getInfoScreen();
		if (infoScreen != null) {
			if (requestCode == InfoScreenLayout.PERMISSION_CAMERA_PICTURE) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					infoScreen.takePicture(Boolean.valueOf(true));
					return;
				}
				infoScreen.takePicture(Boolean.valueOf(false));
				return;
			}
			if (requestCode == InfoScreenLayout.PERMISSION_CAMERA_VIDEO) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					infoScreen.recordVideo(Boolean.valueOf(true));
					return;
				}
				infoScreen.recordVideo(Boolean.valueOf(false));
				return;
			}
			if (requestCode == InfoScreenLayout.PERMISSION_RECORD_AUDIO) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					infoScreen.recordVoice(Boolean.valueOf(true));
					return;
				}
				infoScreen.recordVoice(Boolean.valueOf(false));
				return;
			}
		}
		if (requestCode == CAMERA_PERMISSION_REQUEST) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A granted camera permission retries the scan, and checkPermission now succeeds.
				startBarcodeScan();
			} else {
				AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.cancel) + ": "
						+ AppHelper.getStringRes(ResourceIds.camera_not_available));
			}
		} else {
			// Request codes not matched here go to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Goes to the preferences view, whose class is defined by the derived classes.
	 */
	public void showPreferences() {
		AppHelper.forceGc();
		// The preferences screen is the class that subclasses return from getNextActivityClass.
		startActivity(new Intent(AppHelper.getContext(), getNextActivityClass()));
	}

	private void showMessage(String title, String message) {
		// The dialog is built on the calling thread, so callers must be on the UI thread.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(ResourceIds.ok, null).show();
	}

	public void postPhoto(String msg, File file) {
		Privacy privacy = new aa().a(Privacy.PrivacySettings.ALL_FRIENDS).a();
		Photo photo = new u().a(file).a(msg).a(privacy).a();
		o.a().a(photo, new FacebookPhotoPostCallback(this));
	}

	public void postPhotoWithAlbum(String albumName, File file) {
		Privacy privacy = new aa().a(Privacy.PrivacySettings.ALL_FRIENDS).a();
		aq album = new ar().a(file).b(albumName).a(privacy).a();
		o.a().a(album, new FacebookAlbumPostCallback(this));
	}

	public void postMessage(String message) {
		com.sromku.simple.fb.entities.j feed = new com.sromku.simple.fb.entities.k().c(message).a();
		o.a().a(feed, new FacebookStatusPostCallback(this));
	}

	public void loginToFacebook(Runnable runnable) {
		if (facebook != null) {
			facebook.a(new FacebookLoginCallback(this, runnable));
		}
	}

	public void logoutFromFacebook() {
		if (facebook != null) {
			facebook.a(new FacebookLogoutCallback(this));
		}
	}

	public boolean isFacebookLoggedIn() {
		// This is false while facebook has not been fetched.
		return facebook != null && facebook.c();
	}

	/**
	 * Returns the media gallery overlay of the main layout, which plays the pictures, videos and
	 * sounds of the current poi, or null while the layout has none.
	 */
	public MediaGalleryOverlay getPlayerOverlay() {
		return (MediaGalleryOverlay) findViewById(ViewIds.galleryOverlay);
	}

	/**
	 * Shows the media gallery overlay with the media set up by the caller.
	 */
	public void openMediaDetails() {
		MediaGalleryOverlay overlay = getPlayerOverlay();
		if (overlay != null) {
			overlay.setInfoScreenVisible(true);
		}
	}

	/**
	 * Tells whether the info screen is open and shows the given poi.
	 */
	public boolean isInfoShown(ObjectOfInterest poi) {
		// The poi must be the current one, matched with equals, and the info screen must be
		// visible.
		return poi != null && poi.equals(currentPoi) && resetOverlays().isInfoScreenVisible();
	}

	/**
	 * Returns the poi of the root category of the current screen.
	 */
	public ObjectOfInterest getRootPoi() {
		return screenRootPoi;
	}

	/**
	 * Tells whether the given poi is the root of its tree, which has no parent.
	 */
	public boolean isRootPoi(ObjectOfInterest poi) {
		// A null poi is not a root.
		return poi != null && poi.getParent() == null;
	}

	/**
	 * Tells whether the given placement belongs to the current poi.
	 */
	public boolean isPoiActive(PlacedPoi placedPoi) {
		ObjectOfInterest poi = currentPoi;
		// The poi is read into a local once, so a concurrent selection cannot swap it between the
		// null check and the test.
		return placedPoi != null && poi != null && poi.containsPlacedPoi(placedPoi);
	}

	/**
	 * Tells whether an installed app can show a maps link, for routes and destinations outside
	 * this app.
	 */
	public boolean hasExternalNavigation() {
		// The check builds a maps link for position 0, 0 and asks whether any installed app can
		// open it.
		return AppHelper.canHandleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.getMapsUrl(0, 0))));
	}

	/**
	 * Tells whether the given action opens a PDF document.
	 */
	public boolean isPdfEnabled(ElementAction action) {
		if (action instanceof OpenHttpUrlAction) {
			String url = ((OpenHttpUrlAction) action).getUrl();
			// The test is a case-insensitive suffix match. For example, "Plan.PDF" counts, while
			// "plan.pdf?page=2" does not, because of the query part.
			return url != null && url.toLowerCase(Locale.ROOT).endsWith(".pdf");
		}
		return false;
	}

	/**
	 * Tells whether the list of the given poi may not be changed, because it belongs to the user
	 * list that is shown as selected parent.
	 */
	public boolean isListLocked(ObjectOfInterest poi) {
		// A list is locked only while a user list is selected and the poi lies inside it.
		return isUserListSelected() && isInSelectedSubtree(poi);
	}

	/**
	 * Tells whether the given poi can be entered: it has children or changes the screen.
	 */
	public boolean isNavigable(ObjectOfInterest poi) {
		if (poi == null) {
			return false;
		}
		ElementAction action = poi.getShortClickAction();
		return poi.hasChildren()
				|| (action != null && action.getType().equals(ElementAction.Type.SCREEN_CHANGE));
	}

	/**
	 * Tells whether the current list is the root of its tree.
	 */
	public boolean isCurrentRoot() {
		return isRootPoi(getCurrentList());
	}

	/**
	 * Goes into the category with the given id: selects the given child of it, or the category
	 * and its first child.
	 */
	public void goToCategory(Integer categoryId, ObjectOfInterest child) {
		PoiCategory category = categoryId != null ? PoiCategory.findById(categoryId) : null;
		ObjectOfInterest poi = category != null ? ObjectOfInterest.forCategory(category) : null;
		if (poi != null) {
			// A child that belongs to the category is selected directly. Any other case enters the
			// category as a group and shows its first child.
			if (child != null && poi.getChildren().contains(child)) {
				setCurrentPoi(child, false);
			} else {
				changeGroup(poi);
			}
		}
	}

	/**
	 * Redraws the layers after a checklist item was ticked.
	 */
	public void onPoiCheckedChanged() {
		// Only the layers are redrawn. The selection and the placement sets stay as they are.
		resetOverlays().postLayerUpdate();
	}

	/**
	 * Tells whether the category bar keeps its default colours; otherwise it takes the map's
	 * background colour while locked and collapsed.
	 */
	public boolean useDefaultCategoryBarColors() {
		// Always false here, so the category bar takes the map's background colour while locked
		// and collapsed.
		return false;
	}

	public Location getCurrentPoiLocation() {
		List<UtmCoordinate> coord = getCurrentPoi().getSymbolCenters();
		Location center = null;
		if (coord != null && coord.size() > 0) {
			UtmCoordinate coords = coord.get(0);
			// The first symbol centre is converted through integer microdegrees, which truncates
			// it to six decimal places. The accuracy is then set to 5000 metres, which Location
			// reads as metres.
			GeoPoint p = new GeoPoint((int) (coords.getLatitude() * 1E6), (int) (coords.getLongitude() * 1E6));
			center = new Location("reverseGeocoded");
			center.setLatitude(p.getLatitudeE6() / 1E6);
			center.setLongitude(p.getLongitudeE6() / 1E6);
			center.setAccuracy(5000.0F);
		}
		return center;
	}

	public String[] getRootPoiNames() {
		// This is a single-element array with the root label, or an empty array while no root is
		// loaded.
		return screenRootPoi != null ? new String[] {screenRootPoi.getLabel()} : new String[0];
	}

	public Integer getDaysUntilDeadline(ObjectOfInterest poi) {
		Integer daysUntilDeadline = poi.getNeededDays();
		if (poi.isDeadlinePoi()) {
			// A deadline poi counts with zero needed days, so its own deadline is the parent's
			// deadline.
			daysUntilDeadline = 0;
		}
		if (daysUntilDeadline != null) {
			ObjectOfInterest parent = poi.getParent();
			if (parent != null && parent.hasDeadlinePoi()) {
				Calendar dayDeadline = parent.getDeadlineOfChildren();
				if (dayDeadline != null) {
					Calendar newDeadline = Calendar.getInstance();
					newDeadline.setTime(dayDeadline.getTime());
					// The poi's own deadline is the parent's deadline for its children, moved back
					// by the needed days.
					newDeadline.add(Calendar.DAY_OF_YEAR, -daysUntilDeadline.intValue());
					Calendar currentDate = Calendar.getInstance();
					long diffMillis = newDeadline.getTimeInMillis() - currentDate.getTimeInMillis();
					// TimeUnit.convert truncates toward zero, so a positive remainder adds one
					// day. For example, 7.5 days ahead gives 7 + 1 = 8, and 1.5 days overdue gives
					// -1 + 0 = -1.
					return (diffMillis > 0L ? 1 : 0) + (int) TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS);
				}
				// Pois without needed days, and parents without a deadline, give null.
				Log.d(TAG, "Category deadline of " + parent.getLabel() + " not set yet");
			}
		}
		return null;
	}

	public Integer getDeadlineColor(Integer days) {
		// Red marks a deadline that is due or past. For example, 0 or -2 days give red, while 1
		// day or null give null.
		return days != null && days.intValue() <= 0 ? Integer.valueOf(Color.RED) : null;
	}

	public Integer getDeadlineColorOf(ObjectOfInterest obj) {
		return getDeadlineColor(getDaysUntilDeadline(obj));
	}

	/**
	 * Subclasses supply the activity classes that this screen opens next: preferences, details and
	 * map.
	 */
	public abstract Class getNextActivityClass();

	public abstract Class getDetailsActivityClass();

	public abstract Class getMapActivityClass();

	/*** END utilities ***/
}
