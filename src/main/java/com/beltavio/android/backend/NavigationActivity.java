package com.beltavio.android.backend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.control.BimControlListener;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;
import at.ixdavan.bauinf.utils.WaypointRouter;

import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.DatabaseAccess;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.util.QrCodeParser;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.GestureListener;
import com.beltavio.android.resources.DrawableResources;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the main BELTAVIO navigation activity class. It does navigation in BELTAVIO's pseudo-UTM coordinates.
 */
public class NavigationActivity extends PositioningActivity implements BimControlListener, TrackListener, GestureListener {

   /**
    * Screens smaller than these dimensions are considered narrow or short.
    */
   private static final int SCREEN_WIDTH_THRESHOLD = 1000;
   private static final int SCREEN_HEIGHT_THRESHOLD = 480;

   /**
    * Default index.
    */
   private static final int DEFAULT_INDEX = 0;

   /**
    * A request code.
    */
   public static final int REQUEST_CODE_LOCATION = 35;

   /**
    * Constant to identify an empty value
    */
   protected static final int NONE = -1;

   /**
    * This tag will be used for debugging this class.
    */
   static final String TAG = NavigationActivity.class.getSimpleName();

   /**
    * Main menu options.
    */
   protected static final int MENU_SERVICE = AppHelper.nextAlternateId();
   protected static final int MENU_ROTATE_CONTENT = AppHelper.nextAlternateId();
   protected static final int MENU_SHOW_SENSOR_TRACK = AppHelper.nextAlternateId();
   protected static final int MENU_CLEAN_SENSOR_TRACK = AppHelper.nextAlternateId();
   protected static final int MENU_POSITION_RECEIVER = AppHelper.nextAlternateId();
   protected static final int MENU_SAVE_SCREENSHOT = AppHelper.nextAlternateId();
   protected static final int MENU_AUTO_FLOOR_SWITCH = AppHelper.nextAlternateId();
   protected static final int MENU_ROUTE_ALL_FLOORS = AppHelper.nextAlternateId();
   protected static final int MENU_SPARE = AppHelper.nextAlternateId(); // spare menu value
   protected static final int MENU_SHOW_MAP_DATA = AppHelper.nextAlternateId();
   protected static final int MENU_TOURS = AppHelper.nextAlternateId();

   /**
    * Indicator whether this is a "narrow" screen.
    */
   public static boolean isNarrowScreen = false;
   /**
    * Indicator whether this is a "short" screen.
    */
   public static boolean isShortScreen = false;

   /**
    * An activity identifier number.
    */
   public static final int REQUEST_SCAN_START = AppHelper.nextId(); 

   /**
    * An activity identifier number.
    */
   public static final int REQUEST_SCAN_CONDITION = AppHelper.nextId(); 

   /**
    * An activity identifier number
    */
   public static final int REQUEST_GOOGLE_PIC = AppHelper.nextId();
   /**
    * The dedicated request code for returning an OSM background picture upon selection
    */
   public static final int REQUEST_OSM_PIC = AppHelper.nextId();

   private Screen currentScreen;

   /**
    * The destinations of the last requested route.
    */
   private List<UtmCoordinate> trackPoints;

   /**
    * A default geo screen.
    */
   private final Screen dummyScreen = new Screen(new ScreenProperties("DummyScreen", ScreenProperties.Type.GEO));

   /**
    * Mutex, protecting fields related to currentScreen.
    */
   public final Object screenLock = new Object();

   /**
    * The current location.
    */
   protected Location currentLocation = null;


   boolean sensorTrackVisible = false;
   boolean followPosition = false;

   private UtmCoordinate currentPoint = null;

   Map<Screen, BimControl> controlsByScreen = null;

   Map<BimControl, List<Floor>> sortedPointsByControl = null;

   private List<BimControlListener> controlListeners = new ArrayList<BimControlListener>();

   boolean autoFloorSwitch = false;
   WaypointRouter waypointRouter = null;
   private String routeTitle = "";

   private boolean waitingForPosition = false;
   private boolean zoomToRoute = false;

   private List<Path> tours = null;
   private Path selectedTour = null;

   private UtmCoordinate scanStartPoint = null;
   private UtmCoordinate scanResultPoint = null;
   private Vector3D scanDirection = null;

   /**
    * This is the actual map view. 
    */
   public BELTAVIONavigationViewController navigationView = null;

   /**
    * Maps elements with views on it to their supported view class
    */
   private Map<Class, List<View>> viewsByClass = new HashMap<Class, List<View>>();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // this needs to be called before the content view is set
      requestWindowFeature(Window.FEATURE_ACTION_BAR);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // adjust screen properties
      getWindow().setBackgroundDrawable(null);
      NavigationActivity.isNarrowScreen = AppHelper.getScreenHeightPixels() < SCREEN_WIDTH_THRESHOLD;
      NavigationActivity.isShortScreen = AppHelper.getScreenWidthPixels() < SCREEN_HEIGHT_THRESHOLD;

      // setup the UI elements
      setupContentView();

      // start a background thread
      Thread thread = new Thread(new LoadNavigationDataTask(this));
      thread.start();
   }

   /**
    * Sets the content view for this activity.
    * 
    * Needs to be overridden in order to have another main layout file.
    */
   public void setupContentView() {
      setContentView(Layout.main_minimal_ui); 

      navigationView = (BELTAVIONavigationViewController)findViewById(Id.contentView);
      // the minimal UI: the plan and its layers instead of the splash screen
      navigationView.backupMatrices();
   }


   /**
    * This method should be used by all views that implement one of these interfaces, so the UI can update them when required.
    * @param view The view to register for.
    * @param cls The class of the view for overlay dialogs.
    */
   public void registerView(View view, Class cls) {
      getViewsForClass(cls).add(view);
   }

   /**
    * Retrieves all views attached for the supplied class.
    * @param cls the view class
    * @return the registered views, never null
    */
   public List<View> getViewsForClass(Class cls) {
      // The list is created lazily and stored, so callers always get the same mutable list for a
      // class.
      List<View> ints = viewsByClass.get(cls);
      if (ints == null) {
         ints = new ArrayList<View>();
         viewsByClass.put(cls, ints);
      }
      return ints;
   }

   @Override
   protected void onStart() {
      // The listener is registered only while the activity is visible and removed again in onStop.
      navigationView.addGestureListener(this);
      super.onStart();
   }

   @Override
   protected void onStop() {
      navigationView.removeGestureListener(this);
      super.onStop();
   }

   @Override
   protected void onDestroy() {
      // The activity's tasks end first (the sensors stop) while the view is still there: a stopping
      // ISU reports its shutdown to this activity, which redraws the view's layers.
      super.onDestroy();

      // The position listener and control listener are removed before the view is released, so no
      // callbacks reach this activity after teardown.
      if (BackgroundService.getSensorAccess() != null) {
         BackgroundService.getSensorAccess().removePositionListener((TrackListener) this);
      }

      BimControl control = getActiveControl();
      if (control != null) {
         control.removeListener(this);
      }

      if (navigationView != null) {
         navigationView.release();
      }
      navigationView = null;
   }

   /**
    * Clears the screen.
    */
   public boolean clearScreen() {
      loadScreen((Screen)null);
      return true;
   }

   /**
    * Loads the supplied {@link Screen} into the view.
    */
   public boolean loadScreen(Screen screen) {
      boolean loaded = false;
      // This blocks until the database has started. If startup fails, nothing is loaded and false
      // is returned.
      if (DatabaseManager.waitForStartup()) {
         updateScreenView(screen);
         loaded = loadScreenLocations(screen);
      }
      return loaded;
   }

   /**
    * Loads all location specific data (maps, pictures, etc) into the view.
    */
   public boolean loadScreenLocations(Screen screen) {
      boolean loaded = false;
      // A null screen asks for locations with null properties. Only the first location found is
      // used, and nothing is loaded when the list is empty.
      List<Location> locs = DatabaseAccess.getInstance().getLocationsInScreen(screen != null ? screen.getProperties() : null);
      if (locs.size() > 0) {
         Location loc = locs.get(0);
         // if this is a real screen, use loadLocationContext, else use loadLocation
         if (screen != null)
            loaded = loadLocationContext(loc);
         else
            loaded = loadLocation(loc);
         if (loaded && screen != null) {
            double rotation = screen.getProperties().getDefaultRotation();
            navigationView.setContentRotation(rotation);
         }
      }
      return loaded;
   }

   /**
    * Loads the context data (plan, picture) of the location of a real screen.
    * 
    * @param loc the location
    * @return true, if location was successfully loaded
    */
   private boolean loadLocationContext(Location loc) {
      resetOverlays();
      AppHelper.forceGc();
      boolean loaded = selectLocation(loc);


      // A location without a local origin mapping cannot be placed in global coordinates. The user
      // is told, and loading aborts with an exception instead of continuing with a null mapping.
      CoordinateTransform localToGlobal = loc.getLocalOriginPoint();
      if (localToGlobal == null) {
         String message = "Error: Location " + loc.getLabel() + " (ID" + loc.getId() + ") has no mapping!";
         AppHelper.showLongToast(message);
         throw new IllegalStateException(message);
      }

      getNavigationView().resetTransform();

      // local to global
      ApplicationState.setLocalToGlobal(localToGlobal);

      List<IpsModel> ipsModels = IpsModel.findByLocation(loc);
      RegionNode ipsModel = null;
      if (ipsModels.size() > 0) {
         IpsModel model = ipsModels.get(0);
         ipsModel = model.getModel(false, false);
         ipsModel.setMapping(localToGlobal);
      }


      // The results are OR-combined, so the location counts as loaded if the selection, the plan
      // or the picture succeeded. A null model here falls back to the default plan.
      loaded |= loadPlan(ipsModel, 0);


      List<DbImage> pictures = DbImage.findByLocation(loc);
      if (pictures.size() > 0) {
         DbImage dbImage = pictures.get(0);
         Picture picture = new Picture(dbImage);
         loaded |= showPicture(picture);
      }

      AppHelper.forceGc();


      if (!loaded) {
         Log.e(TAG, "Could not load context data.");
      }

      return loaded;
   }

   /**
    * Selects and loads a context data (map, picture) for the specified
    * location
    * 
    * @param loc the location
    * @return true, if location was successfully loaded
    */
   public boolean loadLocation(Location loc) {
      // save selected to location settings
      boolean loaded = selectLocation(loc);

      DatabaseAccess db = DatabaseAccess.getInstance();
      int pictureId = -1;
      if (db.hasPictures(loc.getId().intValue()))
         pictureId = db.latestPicture(loc).getPicturesId().intValue();
      int mapId = -1;
      if (db.hasContent(loc.getId().intValue()))
         mapId = db.latestMap(loc).getMapId().intValue();
      loaded = loadContextData(pictureId, mapId, 0);
      return loaded;
   }

   /**
    * Loads the context data (map, picture) with the supplied ids.
    * @param pictureId the picture id or -1
    * @param mapId the map id or -1
    * @param elevation
    * @return true, if the location was successfully loaded
    */
   private boolean loadContextData(int pictureId, int mapId, double elevation) {
      boolean loaded = false;

      resetOverlays();
      AppHelper.forceGc();

      boolean currentLocationInBeltavioServiceMissing = isCurrentLocationMissing();

      // load plan from database
      RegionNode plan = null;
      // A plan is only fetched from the backend when the location has content. Otherwise the
      // picture is loaded, even with id -1, and the default plan is used afterwards.
      if (mapId != -1 && !currentLocationInBeltavioServiceMissing) {
         plan = BackgroundService.getBackendConnection().loadMap(mapId);
         loaded |= loadPlan(plan, elevation);
      }

      // load picture from database
      Picture picture = null;
      if (pictureId != -1 || currentLocationInBeltavioServiceMissing) {
         picture = BackgroundService.getBackendConnection().getPicture(Integer.valueOf(pictureId));
         loaded |= showPicture(picture);
      }

      if (currentLocationInBeltavioServiceMissing) {
         loaded |= loadPlan(null, elevation);
      }

      AppHelper.forceGc();

      if (!loaded)
         Log.e(TAG, "Could not load context data.");

      return loaded;
   }

   /**
    * Loads a specified location and saves selected to location settings.
    */
   public boolean selectLocation(Location loc) {
      boolean loaded = false;
      try {
         currentLocation = loc;

         loaded = currentLocation != null;

         if (loaded) {
            BackgroundService.getBackendConnection().getLocationSettings().setCurrentLocationId(loc.getId());
         }
         // if the current location could not be read
         else {
            String message = AppHelper.getStringRes(ResourceIds.location_not_found);
            Log.e(TAG, message);
            AppHelper.showLongToast(message);
         }
      } catch (Exception ex) {
         String message = AppHelper.getStringRes(ResourceIds.another_beltavio_running);
         Log.e(TAG, message);
         Log.e(TAG, ex.toString(), ex);
         AppHelper.showLongToast(message);
      }

      return loaded;
   }

   /**
    * shows the specified picture on the map view
    */
   public boolean showPicture(Picture picture) {
      boolean loaded = true;
      if (picture != null) {
         // Passing true always replaces the current point with the picture's center.
         setCurrentPointIfMissing(picture.getCenter(), true);
         navigationView.setMap(picture);
      } else {
         AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.map_not_found));
         loaded = false;
      }
      return loaded;
   }

   /**
    * Loads the specified plan, or a default plan if none is given.
    */
   public boolean loadPlan(RegionNode model, double elevation) {
      boolean planLoaded = false;
      if (model == null) {
         model = createDefaultPlan();
      }

      if (model != null) {
         // a map has been loaded	
         if (ApplicationState.getLocalToGlobal() == null) {
            // no mapping has been setup so far - so use the mapping from the plan/model itself
            ApplicationState.setLocalToGlobal(model.getMapping());
         } else {
            // translate the model according to the set mapping
            model.changeMapping(ApplicationState.getLocalToGlobal());
         }

         CoordinateTransform transform = model.getMapping();
         // The first control point's geo coordinate supplies the UTM zone for the view, so the
         // mapping must contain at least one control point.
         UtmCoordinate origin = transform.getControlPoints().get(0).getGeoCopy();


         navigationView.setZoneInfo(origin.getZoneLetter(), origin.getZoneNumber());
         // The view receives the 2D affine part of the inverse matrix, which converts global
         // coordinates back into plan coordinates.
         Matrix3x3 translationPlan = CoordinateTransform.extractAffine2D(transform.getInverseMatrix());

         navigationView.setMatrixLocalToGlobalTranslationPlan(translationPlan);

         // get plan, that will be displayed
         BimControl control = getOrCreateControl(model, elevation, true);

         // The listener is removed before it is added, so a control that is reused across reloads
         // never notifies this activity twice.
         control.removeListener(this);
         control.addListener(this);

         refreshSelectedPoint();
         // move to the current or starting floor
         onFloorChanged(null, control.getSelectedFloor());

         planLoaded = true;
      } else {
         AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.plan_not_found));
      }


      return planLoaded;
   }



   private void resetOverlays() {
      navigationView.setPlan((Floor)null);
      navigationView.setMap((Picture)null);
   }


   /**
    * Updates view according to the current screen.
    * 
    * @param screen
    *           either null or a screen
    */
   private void updateScreenView(Screen screen) {
      BELTAVIONavigationViewController contentView = getNavigationView();
      contentView.setGeoImageUsed(isGeoScreen());
      // Without a screen, the background falls back to white.
      contentView.setViewBackgroundColor(screen != null ? screen.getProperties().getBackgroundColor() : Color.WHITE);
   }

   /**
    * @return the current screen
    */
   public Screen getCurrentScreen() {
      return currentScreen;
   }

   /**
    * Sets the current screen and loads it.
    * 
    * @param screen
    * @return whether the screen has been loaded
    */
   public boolean setCurrentScreen(Screen screen) {
      // The screen is assigned and waiters are woken under screenLock. The screen is then loaded
      // outside the lock, so waitForScreen returns as soon as the screen is set, possibly before
      // it finishes loading.
      synchronized (screenLock) {
         currentScreen = screen;
         navigationView.setCurrentScreen(currentScreen);
         screenLock.notifyAll();
      }
      return loadScreen(currentScreen);
   }

   /**
    * Waits until a current screen has been set.
    * 
    * @return always true
    */
   public boolean waitForScreen() {
      synchronized (screenLock) {
         // The loop guards against spurious wakeups. Interrupts are swallowed, so this call only
         // returns once a non-null screen has been set.
         while (getCurrentScreen() == null) {
            try {
               screenLock.wait();
            } catch (InterruptedException e) {
            }
         }
      }
      return true;
   }

   /**
    * Creates a default plan with a single building and floor.
    * 
    * @return the default plan
    */
   private RegionNode createDefaultPlan() {
      RegionNode plan = new RegionNode(0);
      Building building = new Building(0);
      Floor floor = new Floor(0);
      floor.setLabel("VF");
      building.addChild(floor);
      plan.addChild(building);
      // The default plan adopts the global mapping when one exists; otherwise its mapping stays as
      // constructed.
      if (ApplicationState.getLocalToGlobal() != null)
         plan.setMapping(ApplicationState.getLocalToGlobal()); 
      return plan;
   }

   /**
    * Check, if in the database, there is an entry that is assigned to the current location in the BELTAVIO-service.
    */
   private boolean isCurrentLocationMissing() {
      // currentLocation must be non-null here; callers set it through selectLocation first.
      boolean hasContent = DatabaseAccess.getInstance().hasContent(currentLocation.getId().intValue());
      return !hasContent;
   }



   /**
    * Refreshes the navigation on the UI thread.
    */
   @Override
   public void refreshDisplay() {
      runOnUiThread(refreshRunnable);
   }

   /**
    * Determines if the current screen is a geo screen.
    * 
    * @return true if the current screen is a geo screen
    */
   public boolean isGeoScreen() {
      // When no screen is set, the view is treated as a geo screen.
      return getCurrentScreen() != null ? getCurrentScreen().getProperties().getType().equals(ScreenProperties.Type.GEO)
            : true;
   }

   private final Runnable refreshRunnable = new RedrawTask(this);

   /**
    * Centers on the current position and synchronizes the floor, or shows the positioning options.
    */
   public void refreshNavigation() {
      // The positioning options are shown when either position is missing, or when there is no
      // pending position and the sensor has no history.
      if (startPosition == null || currentPosition == null || (pendingPosition == null && !BackgroundService.getSensorAccess().hasPositions())) {
         showPositioningOptions();
      } else {
         // update the routing-point
         navigationView.centerOnPosition(currentPosition);

         // synchronize the BimControl with the real position
         BimControl ac = getActiveControl();
         if (ac != null) {
            // The floor is derived from the position's height through the global mapping and may
            // be null when no mapping exists.
            Floor selection = toIpsPoint(currentPosition);
            ac.setSelectedFloor(selection);
         }
      }
   }

   @Override
   public void onPositioningChanged() {
      navigationView.postLayerUpdate();
   }

   /**
    * Centers the view on the current point.
    */
   public void centerOnCurrentPoint() {
      UtmCoordinate point = getCurrentPoint();
      if (point != null)
         navigationView.centerOnPosition(point);
   }

   /**
    * Sets the current point.
    * 
    * @param point
    *           a point or null, if the user selected no point
    */
   public void startPositionThread(UtmCoordinate point) {
      currentPoint = point;
   }

   /**
    * Returns the current point of the current plan.
    * 
    * @return the current point
    */
   public UtmCoordinate getCurrentPoint() {
      return currentPoint;
   }

   /**
    * Only set the supplied point, if current point is not available or if it must be set.
    * 
    * @param point
    */
   public void setCurrentPointIfMissing(UtmCoordinate point, boolean mustBeSet) {
      if (getCurrentPoint() == null || mustBeSet) {
         startPositionThread(point);
      }
   }

   /**
    * @param l the new current location
    */
   public void setCurrentLocation(Location l) {
      currentLocation = l;
   }

   @Override
   public void updatePosition(UtmCoordinate globalStartPoint, boolean notify) {
      // This must be read before the super call, because super.updatePosition may set
      // startPosition. Only a change from "no position" to "position" while a route is pending
      // replays showRoute.
      boolean isFirstPositionAvailable = startPosition != null;
      super.updatePosition(globalStartPoint, notify);
      if (!isFirstPositionAvailable && waitingForPosition) {
         showRoute(routeTitle, trackPoints, zoomToRoute);
      }

      refreshDisplay();
   }

   @Override
   public void onPositionChanged(BELTAVIOSensorAccess sensorAccess, UtmCoordinate point) {
      super.onPositionChanged(sensorAccess, point);
      if (isFollowingPosition()) {
         AppHelper.runOnUiThread(new ShowPositionTask(this, point));
      }
   }

   /**
    * Clears all positions and the position history.
    */
   public void clearRoute() {
      startPosition = null;
      currentPosition = null;
      pendingPosition = null;
      getPositionHistory().clear();

      refreshDisplay();
   }


   @Override
   public void onTrackAdded(PositionTrack track) {
      BimControl control = getActiveControl();
      if (control != null) {
         control.setPositionSource(track);
         // A new track makes the control follow it only when automatic floor switching is enabled.
         setBimFollowing(autoFloorSwitch);
      }
   }

   /**
    * @return the {@link BimControl} of the current screen or null
    */
   public BimControl getActiveControl() {
      return getControlFor(getCurrentScreen());
   }

   /**
    * @param screen
    * @return the {@link BimControl} of the screen or null
    */
   public BimControl getControlFor(Screen screen) {
      return screen != null ? this.controlsByScreen.get(screen) : null;
   }

   /**
    * Creates a {@link BimControl} for the current {@link Screen}.
    * 
    * @param plan
    * @param elevation
    * @param followPositioning
    * @return the {@link BimControl} for the current {@link Screen}
    */
   private BimControl getOrCreateControl(RegionNode plan, double elevation, boolean followPositioning) {
      BimControl control = getActiveControl();
      if (control == null) {
         control = new BimControl(plan, Double.valueOf(elevation), followPositioning);
         // Each control is stored under currentScreen, the same key getActiveControl looks up. A
         // control created while no screen is set is stored under the null key, which
         // getControlFor never returns.
         this.controlsByScreen.put(currentScreen, control);
      }
      return control;
   }



   @Override
   public List<UtmCoordinate> getPositionHistory() {
      BELTAVIOSensorAccess sa = BackgroundService.getSensorAccess();
      return sa != null ? sa.getPositionHistory() : new ArrayList<UtmCoordinate>();
   }

   /**
    * Pauses position tracking.
    */
   public void pausePositionTracking() {
      BELTAVIOSensorAccess sa = BackgroundService.getSensorAccess();
      if (sa != null) {
         sa.clearPositionHistory();
      }
   }

   /**
    * Checks if user position is followed, which means that the application automatically pans the map to current user position.
    * 
    * @return true, if user position is continuously followed
    */
   public boolean isFollowingPosition() {
      return followPosition;
   }

   /**
    * Sets if the user position should be followed, which means that the application automatically pans the map to current user position.
    */
   public void setFollowPosition(boolean follow) {
      followPosition = follow;
      // Following the position always enables automatic control updates. Turning it off falls back
      // to the auto-floor-switch setting.
      if (follow) {
         setBimFollowing(true);
      } else {
         setBimFollowing(autoFloorSwitch);
      }

      AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.follow_my_position) + " "
            + (follow ? AppHelper.getStringRes(ResourceIds.on) : AppHelper.getStringRes(ResourceIds.off)));
   }

   /**
    * Centers on the given position and zoom to it.
    */
   private void centerZoomOn(UtmCoordinate location) {
      // This zooms in by a factor of 1.5 but never goes below a scale of 50. Example: a scale of
      // 60 gives 40, which is raised to 50.
      double scale = navigationView.getScale() / 1.5;
      double maxScale = 50.0;
      scale = scale > maxScale ? scale : maxScale;
      navigationView.zoomToScale(scale, location);
   }

   /**
    * Checks if the sensor track is visible according to setting.
    * 
    * @return true, if the sensor track is visible according to setting
    */
   public boolean isSensorTrackVisible() {
      return sensorTrackVisible;
   }

   /**
    * @return the map view
    */
   public BELTAVIONavigationViewController getNavigationView() {
      return this.navigationView;
   }

   /**
    * Retrieves all available tours. They will be cached on the first call.
    * 
    * @return all tours of all screens
    */
   public List<Path> getTours() {
      // The tours are gathered once from all screens and cached for the lifetime of the activity.
      if (tours == null) {
         List<Path> points = new ArrayList<Path>();
         for (final Screen screen : Screen.getAll()) {
            Location location = screen.getLocation();
            points.addAll(DatabaseAccess.getInstance().getPaths(location));
         }
         tours = points;
      }
      return tours;
   }

   /**
    * shows a list of tours for the selected location, if there is any
    */
   public void showTourMenu() {
      // get a list of all available tours
      final List<Path> locsOrTours = new ArrayList<Path>(getTours());
      final List<String> listEntries = new ArrayList<String>();
      final Map<String, Bitmap> iconsByLabel = new HashMap<String, Bitmap>();
      final Map<String, Integer> resultByLabel = new HashMap<String, Integer>();
      // first the default "route"
      Path defaultMenuItem = new Path();
      defaultMenuItem.setLabel(AppHelper.getStringRes(ResourceIds.show_no_tour));
      // The "no tour" entry is inserted at index 0 of a copy, so the cached tour list is left
      // unchanged and the dialog positions are shifted by one.
      locsOrTours.add(0, defaultMenuItem);
      for (int id = 0; id < locsOrTours.size(); id++) {
         // Entries are keyed by their label text, so two tours with identical label and subtitle
         // share one icon and one result entry.
         String routeLabelWithSubtitle = id == 0 ? locsOrTours.get(id).getLabel() : 
            getTourName(locsOrTours.get(id)) + "\n"+ getTourSubtitle(locsOrTours.get(id));
         listEntries.add(routeLabelWithSubtitle);
         iconsByLabel.put(routeLabelWithSubtitle,
               AppHelper.getResourceBitmap(DrawableResources.main_menu_my_tours, 100, 100));
         resultByLabel.put(routeLabelWithSubtitle, 0);
      }
      // This replaces the generic icon set in the loop for the first entry, whose key is its plain
      // label.
      iconsByLabel.put(defaultMenuItem.getLabel(), AppHelper.getResourceBitmap(DrawableResources.no_tour, 100, 100));

      ListAdapter mapAdapter = new ImageListAdapter(AppHelper.getContext(), Layout.text_icon_menu_row, listEntries,
            iconsByLabel, resultByLabel);

      Context ctx = AppHelper.getContext();
      AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      builder.setTitle(ResourceIds.available_tours);
      builder.setSingleChoiceItems(mapAdapter, -1, new TourChoiceListener(this, locsOrTours));

      builder.show();
   }

   /**
    * Overrideable method to return a label of the tour.
    * @param path
    * @return the tour label
    */
   protected String getTourName(Path path) {
      return path.getLabel();
   }

   /**
    * Overrideable method to return a subtitle for a tour consisting of time duration and/or its distance.
    * @param path
    * @return the tour subtitle
    */
   protected String getTourSubtitle(Path path) {
      String durationString = null;
      String time = path.getDescription();
      double length = path.getLength();
      if (time != null && !time.isEmpty()) {
         durationString = path.getDescription() +" min";
      }
      String distanceString = AppHelper.formatDistance(length);
      // The output is "<description> min, <distance>" when a description exists, and only the
      // distance otherwise.
      String paranthesizedDistance = (durationString != null ? durationString+", " : "") + distanceString;
      return paranthesizedDistance;
   }

   /**
    * Sets currently selected tour. Only the last position of the tour is used as route target.
    * @param tourPath
    */
   public void setSelectedTour(Path tourPath) {
      if (tourPath != null) {
         // The selected tour is stored even when it is null, which clears it.
         List<UtmCoordinate> points = new ArrayList<UtmCoordinate>();
         List<UtmCoordinate> tourPositions = tourPath.getPositions();
         if (tourPositions.size() > 0) {
            // Only the final position becomes the route target; a tour with no positions gets an
            // empty target list.
            points.add(tourPositions.get(tourPositions.size()-1));
         }
         navigationView.setRoute(tourPath.getLabel(), points, tourPath);
      } else {
         navigationView.clearRoute();
      }
      selectedTour = tourPath;
   }

   /**
    * Gets currently selected tour.
    * @return the selected tour or null
    */
   public Path getSelectedTour() {
      return selectedTour;
   }

   /**
    * Checks if this {@link Screen} is a geo screen and has at least one route.
    * 
    * @param screen
    * @return true if the screen is a geo screen with routes
    */
   public boolean isGeoScreenWithRoutes(Screen screen) {
      // getLocation is called on the screen, so a null screen is not accepted here.
      return WaypointRouter.findGraphsForLocation(screen.getLocation()).size() > 0
            && screen.getProperties().getType().equals(ScreenProperties.Type.GEO);
   }

   /**
    * Checks if the current active {@link Screen} is a geo screen and has at least one route.
    * 
    * @return true if the current active {@link Screen} is a geo screen and has at least one one route
    */
   public boolean hasRoutesOnCurrentScreen() {
      return isGeoScreenWithRoutes(getCurrentScreen());
   }

   /**
    * Shows a route from the current position to the supplied points. If no points are given, the last requested ones are used.
    */
   public synchronized void showRoute(final String routeName, List<UtmCoordinate> aEnvironmentPoints, boolean shouldZoomTo) {
      if (hasRoutesOnCurrentScreen()) {
         if (getSelectedTour() != null) {
            // clean up the selected tour
            setSelectedTour(null);
         } 

         zoomToRoute = shouldZoomTo;

         if (aEnvironmentPoints == null) {
            aEnvironmentPoints = trackPoints;
            String previousRouteTitle = routeTitle;
         } else {
            // keep these parameters in case, you can not compute the route immediately
            this.trackPoints = aEnvironmentPoints;
            this.routeTitle = routeName;
         }
         TimestampedPosition startPosition = BackgroundService.getSensorAccess().getLastPosition();
         // No usable position from any source: the sensor is deactivated and calibration is
         // requested. The route request stays stored and is replayed by updatePosition once the
         // first position arrives.
         if (startPosition == null && currentPosition == null && pendingPosition == null) {
            BackgroundService.getSensorAccess().setActive(false);
            BackgroundService.getSensorAccess().showCalibrationDialog();
            waitingForPosition = true;
         } else {
            waitingForPosition = false;
            // do some waypoint / route cache management
            if (waypointRouter == null) {
               waypointRouter = new WaypointRouter(currentLocation, ApplicationState.getLocalToGlobal());
            }

            // convert position to pseudo-UTM
            if (pendingPosition != null) {
               if (!pendingPosition.hasAltitude()) {
                  pendingPosition.setAltitude(0.0);
               }
               // Routing works in local plan coordinates, so the global pending position is mapped
               // back with the inverse of the local-to-global transform. Altitude is set to 0
               // beforehand when it is missing, so the transform always receives a height.
               Vector3D startVector = ApplicationState.getLocalToGlobal().inverseTransform(pendingPosition);
               // The timestamp is in seconds with a fractional part, since milliseconds are
               // divided by 1000.0.
               startPosition = new TimestampedPosition(System.currentTimeMillis()/1000.0, startVector);
               // set the original position as a global control point
               startPosition.setGlobal(new UtmCoordinate(pendingPosition));
            }
            // The current position is only used when neither the sensor's last position nor a
            // pending position produced a start point.
            if (startPosition == null) {
               if (!currentPosition.hasAltitude()) {
                  currentPosition.setAltitude(0.0);
               }
               Vector3D currentVector = ApplicationState.getLocalToGlobal().inverseTransform(currentPosition);
               startPosition = new TimestampedPosition(System.currentTimeMillis()/1000.0, currentVector);
               // set the original position as a global control point
               startPosition.setGlobal(new UtmCoordinate(currentPosition));
            }

            if (startPosition != null && aEnvironmentPoints != null) {
               // These are the stored fields rather than the parameter. When the parameter was
               // null it was replaced by them above; otherwise they were just assigned from it, so
               // both cases hold the same list.
               final List<UtmCoordinate> finalEnvironmentPoints = trackPoints;
               final String finalRouteName = routeTitle;

               final List<Vector3D> endpoints = new ArrayList<Vector3D>();

               for (UtmCoordinate point : finalEnvironmentPoints) {
                  Vector3D localizedPoint = ApplicationState.getLocalToGlobal().inverseTransform(point);
                  endpoints.add(localizedPoint);
               }

               List<Vector3D> waypoints = waypointRouter.getWaypoints();
               // Both the start point and the set of destinations are compared with the router's
               // cached state, and the route is only recomputed when that comparison reports a
               // change.
               boolean routeContextHasChanged = !(waypoints != null && waypointRouter.getStartPoint() != null
                     && waypointRouter.getStartPoint().equals(startPosition));
               if (!routeContextHasChanged) {
                  // now check for new destinations
                  routeContextHasChanged = !(waypoints.size() != endpoints.size()
                        && waypoints.containsAll(endpoints) && endpoints.containsAll(waypoints));
               }

               if (routeContextHasChanged) {
                  // The router cache is cleared before the background computation is queued, so no
                  // earlier waypoints stay attached to the new start point.
                  waypointRouter.clear();

                  // compute route in a background thread
                  AppHelper.runBackgroundTask(new RouteTask(this, startPosition, endpoints, shouldZoomTo,
                        finalEnvironmentPoints, finalRouteName));
               }
            }
         }
      }
   }

   @Override
   public void onPositionCleared() {
      if (currentLocation != null) {
         navigationView.showSensorConditionSelection();
      }
      else {
         AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.pick_a_map));
      }
   }

   @Override
   protected void onPositionUpdate(UtmCoordinate currentLocation)  {
      // set current point fixed and paint it
      UtmCoordinate offsetPoint = offsetPoint(currentLocation);
      navigationView.setPosition(currentLocation, offsetPoint);
      // Each new position drops the scanned direction, so offsets are only produced until the next
      // position update.
      scanDirection = null;
   }

   @Override
   public void onSingleTapDown(Vector2D point) {
   }

   @Override
   public void onSingleTapUp(Vector2D point)	{
   }

   @Override
   public void onDoubleTap(Vector2D point) {
   }

   @Override
   public void onLongTap(Vector2D point) {
      UtmCoordinate getLoc = navigationView.screenToPosition((int) point.x, (int) point.y);
      // A long tap zooms in around the map point under the finger.
      centerZoomOn(getLoc);
   }

   @Override
   public void onTouchBegin(Vector2D point)	{
   }

   @Override
   public void onTouchEnd(Vector2D point) {
   }

   /**
    * Turns the map back to the default rotation of the current screen.
    */
   public void cancelRotation() {
      Screen screen = getCurrentScreen();
      ScreenProperties properties = screen != null ? screen.getProperties() : null;
      navigationView.setContentRotation(properties != null ? properties.getDefaultRotation() : 0);
   }

   /**
    * Sets the supplied {@link BimControl} to be following the sensor input.
    * 
    * @param following
    */
   public void setBimFollowing(boolean following) {
      BimControl control = getActiveControl();
      if (control != null) {
         control.setAutoUpdate(following);
      }
   }

   /**
    * Method to check if the floor of the specified location is the currently selected floor.
    * 
    * @param targetLocation
    *           location to check
    * @return true, if the floor of the location is the selected floor or there is no control
    */
   public boolean isCurrentPoint(UtmCoordinate targetLocation) {
      BimControl control = getActiveControl();
      // With no control the check always reports true. Otherwise the control must have a selected
      // floor.
      return control != null ? control.getSelectedFloor().equals(toIpsPoint(targetLocation)) : true;
   }

   /**
    * Converts the supplied global {@link UtmCoordinate} point location to the nearest {@link Floor} using the common geo mapping.
    * 
    * @param point
    * @return the nearest {@link Floor} or null
    */
   public Floor toIpsPoint(UtmCoordinate point) {
      // based upon the plan from the top level region, find the vertical plan matching
      // the height of the transformed point
      CoordinateTransform transform = ApplicationState.getLocalToGlobal();
      BimControl control = getActiveControl();
      // This returns null without a control or mapping, and in that case the position is not
      // converted.
      return control != null && transform != null ? control.findNearestFloor(transform.inverseTransform(point)) : null;
   }

   /**
    * Returns the current point label.
    * 
    * @return the label of the selected floor or the empty string, if there is no control
    */
   public String getCurrentPointLabel() {
      final BimControl control = getActiveControl();
      return control != null ? control.getSelectedFloor().getLabel() : "";
   }

   /**
    * Returns the point label.
    * 
    * @param point
    *           a point
    * @return the label of the nearest floor or the empty string, if there is no control or mapping
    */
   public String getPointLabel(UtmCoordinate point) {
      CoordinateTransform transform = ApplicationState.getLocalToGlobal();
      final BimControl control = getActiveControl();
      // This assumes findNearestFloor returns a floor whenever a control and a mapping exist.
      return control != null && transform != null ? control.findNearestFloor(transform.inverseTransform(point)).getLabel() : "";
   }

   /**
    * Moves the selected index by a given offset.
    * 
    * @param indexOffset
    *           offset for the selected index
    */
   private void moveByStep(int indexOffset) {
      selectPoint(getPointAtOffset(indexOffset));
   }

   /**
    * Returns a point which is in the provided offset of the current point in the sorted points list.
    * 
    * @param pointOffset
    *           offset of the returned point
    * @return point at the provided offset or null if it is not existent.
    */
   public Floor getPointAtOffset(int pointOffset) {
      Floor point = null;
      final BimControl control = getActiveControl();
      if (control != null) {
         final Floor currentPoint = control.getSelectedFloor();
         if (currentPoint != null) {
            // indexOf returns -1 when the selected floor is not in the sorted list, so the offset
            // is applied to -1. Out-of-range indices yield null through getPointByIndex.
            point = getPointByIndex(getSortedPoints().indexOf(currentPoint) + pointOffset);
         }
      }
      return point;
   }

   /**
    * Sets the current point to the given point.
    * 
    * @param selectedPoint
    *           a valid selected point
    */
   protected void selectPoint(Floor selectedPoint) {
      if (selectedPoint != null) {
         getActiveControl().setSelectedFloor(selectedPoint);
         refreshSelectedPoint();
      }
   }

   /**
    * Sets the current point to the given point index.
    * 
    * @param selectedPointIndex
    *           a valid point index
    */
   public void selectPointIndex(int selectedPointIndex) {
      Floor currentPoint = getPointByIndex(selectedPointIndex);
      if (currentPoint != null)
         selectPoint(currentPoint);
   }

   /**
    * Returns the point for a given index or <code>null</code> if the index value is invalid or the point is not existent.
    * 
    * @param index
    *           point index
    * @return point for given index or <code>null</code>
    */
   private Floor getPointByIndex(int index) {
      List<Floor> sortedPoints = getSortedPoints();
      // Negative and too-large indices return null instead of throwing.
      return index >= 0 && index < sortedPoints.size() ? sortedPoints.get(index) : null;
   }

   /**
    * Returns ordered list of points by altitude.
    * 
    * @return ordered list of points by altitude
    */
   public List<Floor> getSortedPoints() {
      BimControl control = getActiveControl();
      List<Floor> sortedPoints = sortedPointsByControl.get(control);
      if (sortedPoints == null) {
         sortedPoints = new ArrayList<Floor>();
         if (control != null && !isCurrentLocationMissing()) {
            // The floors come from the building that contains the currently selected floor, so the
            // control must have a selected floor whose parent is a Building.
            List<Floor> points = control.getSelectedFloor().getParent().getChildren();
            List<Double> heights = new ArrayList<Double>();
            // add unsorted and sorted altitudes to two separate lists
            for (int indexPoint = 0; indexPoint < points.size(); indexPoint++) {
               Floor p = points.get(indexPoint);

               double height = control.getFloorHeight(p);
               heights.add(height);
               sortedPoints.add(p);
            }

            // After sorting, the list index of each floor's height is that floor's position in
            // altitude order.
            Collections.sort(heights);

            for (int indexPoint = 0; indexPoint < points.size(); indexPoint++) {
               Floor p = points.get(indexPoint);
               // get index in sorted list and insert point at right index
               int alt = heights.indexOf(control.getFloorHeight(p));
               // The floor is inserted at its sorted index and the element that was pushed one
               // step to the right is removed, so the list keeps the same length throughout.
               sortedPoints.add(alt, p);
               // delete old entry if it was at wrong index
               sortedPoints.remove(alt + 1);
            }
            // The result is cached per control. An empty list is not cached when there is no
            // control or the location has no content, so it is rebuilt on the next call.
            sortedPointsByControl.put(control, sortedPoints);
         }
      }
      return sortedPoints;
   }

   /**
    * Moves to previous point in order.
    */
   public void moveToPrevious() {
      moveByStep(-1);
   }

   /**
    * Moves ro next point in order.
    */
   public void moveToNext() {
      moveByStep(1);
   }

   /**
    * Returns previous point order if it is available.
    * 
    * @return previous point order or <code>null</code>
    */
   public Floor getPreviousPoint() {
      return getPointAtOffset(-1);
   }

   /**
    * Returns next point in order if it is available.
    * 
    * @return next point in order or <code>null</code>
    */
   public Floor getNextPoint() {
      return getPointAtOffset(1);
   }

   /**
    * Shows the selected floor in the view.
    */
   protected void refreshSelectedPoint() {
      Floor currentPoint = getActiveControl().getSelectedFloor();
      navigationView.setPlan(currentPoint);
   }

   /**
    * Forwards the area change to all registered listeners.
    * 
    * @param oldArea
    * @param newArea
    */
   @Override
   public void onAreaChanged(Area oldArea, Area newArea) {
      for (final BimControlListener listener : controlListeners)
         listener.onAreaChanged(oldArea, newArea);
   }

   /**
    * Forwards the floor change to all registered listeners and refreshes the view.
    */
   @Override
   public void onFloorChanged(Floor oldFloor, Floor newFloor) {
      for (final BimControlListener listener : controlListeners)
         listener.onFloorChanged(oldFloor, newFloor);

      refreshSelectedPoint();
      refreshDisplay();

   }

   @Override
   protected RegionNode getPositionModel() {
      BimControl control = getActiveControl();
      return control != null ? control.getModel() : null;
   }

   /**
    * Adds the given {@link BimControlListener} to the list of all listeners.
    * 
    * @param listener
    *           the {@link BimControlListener} to add to all listeners
    */
   public void addControlListener(BimControlListener listener) {
      controlListeners.add(listener);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      // Cancelled results and results without data are ignored for every request code.
      if (resultCode != RESULT_CANCELED && intent != null) {
         if (requestCode == REQUEST_GOOGLE_PIC) {
            if (resultCode == RESULT_OK) {
               String selectedLocation = intent.getStringExtra("loadedGooglePicResult");
               navigationView.loadOverlay(selectedLocation);
               AppHelper.hideKeyboard();
            }
         } else if (requestCode == REQUEST_OSM_PIC) {
            if (resultCode == RESULT_OK) {
               final String selectedLocation = intent.getStringExtra("loadedOSMPicResult");
               // load OSM picture in the navigationView
               navigationView.loadOverlay(selectedLocation);
               AppHelper.hideKeyboard();
            }
         } else if (requestCode == REQUEST_SCAN_START || requestCode == REQUEST_SCAN_CONDITION) {
            if (resultCode == RESULT_OK) {
               String resultString = intent.getStringExtra("SCAN_RESULT");
               intent.getStringExtra("SCAN_RESULT_FORMAT");
               
               {
                  // scanned a start point
                  UtmCoordinate scannedPoint = QrCodeParser.parseCoordinates(resultString);
                  // A scan that contains no coordinates keeps the previous start point.
                  if (scannedPoint != null) {
                     scanStartPoint = scannedPoint;
                  }
                  
                  scanResultPoint= QrCodeParser.parseDirection(resultString);
                  if (scanResultPoint != null) {
                     // The direction is the difference between the scanned direction point and the
                     // start point, so a start point must already exist.
                     scanDirection = new Vector3D(
                           scanResultPoint.getEasting() - scanStartPoint.getEasting(),
                           scanResultPoint.getNorthing() - scanStartPoint.getNorthing(),
                           scanResultPoint.getAltitude() - scanStartPoint.getAltitude()
                           );
                  } else {
                     scanResultPoint = null;
                     scanDirection = null;
                  }
                  
                  // Without a usable direction, a condition scan is handled the same way as a
                  // start scan.
                  if (requestCode == REQUEST_SCAN_START || scanDirection == null) {
                     // scanned a start point
                     navigationView.centerOnPosition(scannedPoint);
                     navigationView.setSensorConditionPointSuggestion(scannedPoint);
                  } else if (requestCode == REQUEST_SCAN_CONDITION) {
                     // The suggested point lies 20 units from the current position along the
                     // scanned direction.
                     UtmCoordinate newPoint = offsetPoint(currentPosition);
                     navigationView.centerOnPosition(newPoint);
                     navigationView.setSensorConditionPointSuggestion(newPoint);
                  }

                  BimControl control = getActiveControl();
                  if (control != null && scannedPoint != null) {
                     control.setSelectedFloor(toIpsPoint(scannedPoint));
                  }
               }
            }

         }
      }
   }

   /**
    * This method is called, just before the menu has opened. Overwritten here to open the menu {@link #MENU_SERVICE}
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean active = super.onPrepareOptionsMenu(menu);
      boolean hasLoc = currentLocation != null;
      // The service submenu is only offered on geo screens with a selected location.
      if (hasLoc && isGeoScreen()) {
         if (isMenuItemEnabled(MENU_SERVICE)) {
            menu.addSubMenu(Menu.NONE, MENU_SERVICE, 0, ResourceIds.service_menu);
            active |= true;
         }
      }
      return active;
   }

   /**
    * Controls the program actions when a menu item is selected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The return value of the super call is ignored, and only MENU_SERVICE is reported as
      // handled.
      super.onOptionsItemSelected(item);
      boolean used = false;

      if (item.getItemId() == MENU_SERVICE) {
         showServiceMenu();
         used = true;
      }

      return used;
   }

   /**
    * Shows the service menu with all enabled entries.
    */
   public void showServiceMenu() {
      // these details are needed in addMenuItem(...) as state to create the menu
      final List<String> stringList = new ArrayList<String>();
      final Map<String, Bitmap> imagesByString = new HashMap<String, Bitmap>();
      final Map<String, Integer> resultByString = new HashMap<String, Integer>();
      // these maps are used to store runnable methods and to execute the one selected
      final Map<String, Runnable> runnableByString = new HashMap<String, Runnable>();
      String menuItemCaption;

      boolean hasLoc = this.currentLocation != null;
      boolean active = false;
      if (hasLoc && isGeoScreen() && isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_ROTATE_CONTENT)) {

         addMenuItem(AppHelper.getStringRes(ResourceIds.rotateContent), 0, null, new ShowRotationLayer(this), stringList, imagesByString,
               resultByString, runnableByString);
         active = true;
      }
      if (hasLoc && isGeoScreen() && isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_SHOW_SENSOR_TRACK)) {

         menuItemCaption = sensorTrackVisible ? AppHelper.getStringRes(ResourceIds.hide_sensor_track) : AppHelper
            .getStringRes(ResourceIds.show_sensor_track);

            addMenuItem(menuItemCaption, 0, null, new ToggleSensorTrack(this), stringList, imagesByString,
                  resultByString, runnableByString);
            active = true;
      }
      if (hasLoc && isGeoScreen() && isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_CLEAN_SENSOR_TRACK)) {

         addMenuItem(AppHelper.getStringRes(ResourceIds.clean_sensor_track), 0, null, new CleanSensorTrack(this), stringList, imagesByString,
               resultByString, runnableByString);
         active = true;
      }
      if (hasLoc && isGeoScreen() && isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_POSITION_RECEIVER)) {
         active = true;
         String localRemote = AppHelper.getStringPref(Preferences.Keys.POSITION_RECEIVER_IP);
         String localRemoteString = localRemote != null ? localRemote : "?";
         boolean isLvRemote = BackgroundService.hasActiveConnection();
         addMenuItem((!isLvRemote ? AppHelper.getStringRes(ResourceIds.connect_to_position_receiver)
               : AppHelper.getStringRes(ResourceIds.connected_to_position_receiver)) + ": " + localRemoteString, 0, null, new ShowIpDialogTask(
                     this), stringList, imagesByString, resultByString, runnableByString);
      }

      if (hasLoc && isGeoScreen() && isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_ROUTE_ALL_FLOORS)) {
         active = true;
         final Boolean showOnAllFloors = AppHelper.getBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS);
         final boolean showOnFloorsDefault = true;
         // When the preference is unset, the setting defaults to showing routes on all floors.
         boolean showOnAllFloorsValue = showOnAllFloors != null ? showOnAllFloors : showOnFloorsDefault;
         String routesOnFloors = showOnAllFloorsValue ? AppHelper.getStringRes(ResourceIds.show_route_only_on_current_floor) : AppHelper.getStringRes(ResourceIds.show_route_on_all_current_floor);

         addMenuItem(routesOnFloors, 0, null, new ToggleRouteOnAllFloors(this), stringList, imagesByString,
               resultByString, runnableByString);
      }
      if (hasLoc && isGeoScreen() && isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_AUTO_FLOOR_SWITCH)) {
         active = true;
         menuItemCaption = (autoFloorSwitch ? AppHelper.getStringRes(ResourceIds.off) : AppHelper.getStringRes(ResourceIds.on))
            + " " + AppHelper.getStringRes(ResourceIds.automatic_floorplan_switch);
            addMenuItem(menuItemCaption, 0, null, new ToggleAutoFloorSwitch(this), stringList, imagesByString,
                  resultByString, runnableByString);
      }
      if (hasLoc && isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_SHOW_MAP_DATA)) {
         addMenuItem(AppHelper.getStringRes(ResourceIds.button_show_map), 0, null, new Runnable() {
            @Override
            public void run() {
               navigationView.setManageDataContextScreenVisibility(true);
            }
         }, stringList, imagesByString, resultByString, runnableByString);
         active = true;
      }
      if (isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_TOURS) && !getTours().isEmpty()) {
         addMenuItem(AppHelper.getStringRes(ResourceIds.available_tours), 0, null, new Runnable() {
            @Override
            public void run() {
               showTourMenu();
            }
         }, stringList, imagesByString, resultByString, runnableByString);
         active = true;
      }
      if (hasLoc && isMenuItemEnabled(MENU_SERVICE) && isMenuItemEnabled(MENU_SAVE_SCREENSHOT)) {
         addMenuItem(AppHelper.getStringRes(ResourceIds.save_screenshot), 0, null, new SaveScreenshotAction(this), stringList,
               imagesByString, resultByString, runnableByString);
         active = true;
      }
      // When no entry applies, a single cancel entry keeps the dialog from being empty.
      if (!active) {
         addMenuItem(AppHelper.getStringRes(ResourceIds.cancel), 0, null, new CancelMenuAction(this), stringList,
               imagesByString, resultByString, runnableByString);
      }
      ListAdapter mapAdapter = new ImageListAdapter(AppHelper.getContext(), Layout.text_icon_menu_row, stringList,
            imagesByString, resultByString);

      final Context ctx = AppHelper.getContext();
      AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      builder.setTitle(ResourceIds.service_menu);
      builder.setSingleChoiceItems(mapAdapter, -1, new ServiceMenuListener(this, stringList, runnableByString));
      builder.show();
   }

   private void addMenuItem(String caption, int result, Bitmap icon, Runnable runnable, List<String> stringList,
         Map<String, Bitmap> imagesByString, Map<String, Integer> resultByString, Map<String, Runnable> runnableByString) {
      stringList.add(caption);
      imagesByString.put(caption, icon);
      // Entries are keyed by caption, so two items with the same caption would overwrite each
      // other's runnable.
      resultByString.put(caption, result);
      runnableByString.put(caption, runnable);
   }

   /**
    * Asks for confirmation before closing, if the app is configured to use the internal database only.
    */
   public void onBackPressed() {

      // The exit confirmation only appears when the General config enables the
      // internal-database-only mode.
      if (ConfigRegistry.getConfig("General").getBoolean("allow_internal_db_only_app", false)) {
         final AlertDialog.Builder b = new AlertDialog.Builder(this);
         b.setTitle(AppHelper.getStringRes(ResourceIds.exit_app));
         b.setMessage(AppHelper.getCachedAppName(AppHelper.getDbFileName()) + ": " + AppHelper.getStringRes(ResourceIds.do_you_want_to_quit));
         b.setPositiveButton(AppHelper.getStringRes(ResourceIds.ok), new QuitConfirmListener(this));
         b.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel), new QuitCancelListener(this));
         b.show();
      }
      else
         closeActivity();
   }

   /**
    * Computes a point 20 units from the supplied point in the scanned direction.
    * 
    * @param point
    * @return the offset point or null, if there is no scanned direction
    */
   private UtmCoordinate offsetPoint(UtmCoordinate point) {
      // The field is cleared first, so it only holds a value when a scanned direction exists;
      // callers that read it afterwards see null otherwise.
      scanResultPoint = null;
      if (scanDirection != null) {
         double stepLength = 20;
         // Scale factor that turns the direction vector into a horizontal step of stepLength
         // units; the vertical component is ignored. Example: a direction of (3, 4) gives 20 / 5 =
         // 4, so the offset is (12, 16).
         double distance = stepLength / Math.hypot(scanDirection.x, scanDirection.y);
         // The result keeps the zone of the input point and carries no altitude from the
         // direction.
         scanResultPoint = new UtmCoordinate(point.getEasting() + (distance * scanDirection.x), point.getNorthing() + (distance * scanDirection.y), point.getZoneLetter(),
               point.getZoneNumber());
      }
      return scanResultPoint;
   }

   /**
    * Opens the provided coordinate on a map.
    * 
    * @param location The coordinate to visualize
    */
   public void showLocationToast(UtmCoordinate location){

      if (location != null) 
         AppHelper.openMapLocation(location.getLatitude(), location.getLongitude());
      else
         AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.location_not_available));
   }

   /**
    * Opens the provided Route in Google Maps
    * @param route
    */
   public void openRouteInGoogleMaps(List<UtmCoordinate> route) {
      if (route != null && route.size() > 0) {
         UtmCoordinate start = getLatestPosition();
         if (start == null)
            start = pendingPosition;

         UtmCoordinate intermediateGoal = route.get(0);

         String destination = "daddr=";
         destination += "" + intermediateGoal.getLatitude() + "," + intermediateGoal.getLongitude();

         // Each further route point is appended as an additional "+to" destination after the first
         // one.
         for (int j = 1; j < route.size(); j++) {
            UtmCoordinate wp = route.get(j);
            destination += "+to:" + wp.getLatitude() + "," + wp.getLongitude();
         }

         String uri1 = "http://maps.google.com/maps?";
         String source = "";
         if (start != null)
            source = "saddr=" + start.getLatitude() + "," + start.getLongitude() + "&";

         String uri2 = source + destination + "&hl=zh&t=h&dirflg=w";

         String uri = uri1 + uri2;
         AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.show_route_in_google_maps));
         Intent intent = new Intent(Intent.ACTION_VIEW, 
               Uri.parse(uri));
         AppHelper.getContext().startActivity(intent);
      } else 
         AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.no_route_found));
   }
}
