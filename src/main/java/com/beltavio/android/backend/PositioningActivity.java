/*
 * Ties an Android screen to the static BackgroundService. The activity registers itself with the
 * service and starts it on create, stops the backend's sync on pause or stop and restarts it on
 * resume according to stored preferences, and tears the backend down on destroy. Position fixes
 * arrive through onPositionChanged and go to updatePosition. Under this activity's monitor,
 * updatePosition fixes a start, either starts positioning on a new thread or parks the fix as
 * pending until the sensors are calibrated, and then asks the subclass to redraw. Request-code
 * maps route activity results and permission replies to registered callbacks.
 */
package com.beltavio.android.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.TrackListener;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.SensorPositionListener;
import com.beltavio.android.backend.sensor.HeadingCorrection;
import com.beltavio.android.backend.utils.ActivityResultHandler;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.ResultListener;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base activity that starts the background service, keeps the positioning state and
 * offers the positioning options menu. Subclasses provide the display of the positions.
 */
public abstract class PositioningActivity extends Activity
    implements ActivityCompat.OnRequestPermissionsResultCallback,TrackListener, SensorPositionListener {


	static final String LOG_TAG = PositioningActivity.class.getSimpleName();
	/**
	 * Intent extra key. onCreate reads the database name under it and startBackgroundService
	 * forwards that name to the service intent under the same key; a missing extra gives null,
	 * which is forwarded as is.
	 */
	public static final String DB_TO_LOAD_NAME = "DbToLoadName";

	/**
	 * Chosen at class load from the second id counter, so the id is not a compile-time constant;
	 * it is the only id the options menu adds and checks.
	 */
	protected static int POSITIONING_MENU_ID = AppHelper.nextAlternateId();
	/**
	 * The three request codes below each take a new id at class load, so they differ.
	 */
	public static final int ACTIVITY_RESULT_REQUEST = AppHelper.nextId();
	public static final int OPTION_REQUEST_CODE = AppHelper.nextId();
	/**
	 * onRequestPermissionsResult handles this code itself and shows the calibration dialog on a
	 * grant. A handler registered under it through requestPermissionWithCallback is stored but
	 * never called.
	 */
	public static final int PERMISSION_REQUEST_CODE = AppHelper.nextId();

	/**
	 * Ids in this set are left out of the options menu; an id never added counts as enabled, so
	 * every item starts enabled.
	 */
	protected final Set<Integer> disabledMenuIds = new HashSet<Integer>();
	/**
	 * Maps request codes to result listeners. Registering again under the same code replaces the
	 * earlier listener, and nothing here removes entries, so one listener serves every later
	 * result with its code.
	 */
	private final Map<Integer, ResultListener> activityResultCallbacks = new HashMap<Integer, ResultListener>();
	private final Map<Integer, ActivityResultHandler> permissionCallbacks = new HashMap<Integer, ActivityResultHandler>();

	/**
	 * startPosition anchors positioning and gets a value only in updatePosition; currentPosition
	 * is the newest fix; lastPosition keeps the fix that was current when stopNavigation ran;
	 * pendingPosition holds a fix waiting for calibration or for navigation to resume.
	 */
	protected UtmCoordinate startPosition = null;
	protected UtmCoordinate currentPosition = null;
	protected UtmCoordinate lastPosition = null;
	/**
	 * Heading correction in progress, or null; updateSensorPositions forwards to it only while it
	 * is set, and finishHeadingCorrection clears it.
	 */
	HeadingCorrection sensorListener = null;
	protected UtmCoordinate pendingPosition = null;


	/**
	 * Registers this activity with the background service and starts the service if necessary.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BackgroundService.setActivity(this);

		String dbToLoadName = getIntent().getStringExtra(DB_TO_LOAD_NAME);
		startBackgroundService(dbToLoadName);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listener registration runs off the UI thread; onStop undoes it by removing this activity
		// from the sensor access.
		new Thread(new RegisterPositionListenerTask(this)).start();
	}

	@Override
	protected void onPause() {
		if ( BackgroundService.getBackendConnection()!=null) {
			// The sync state is recorded before any stop below, so onResume can tell whether sync
			// was running.
			AppHelper.setBooleanPref(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE, BackgroundService.getBackendConnection().getSyncHandler().isSyncing());
		}
		Boolean askOnlyAtStartup = AppHelper.getBooleanPref(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP);
		// A null preference counts as false, so sync stops here unless ask-only-at-startup is
		// explicitly on; with it on, sync runs through pause, but onStop still stops it.
		if (askOnlyAtStartup == null || !askOnlyAtStartup) {
			if ( BackgroundService.getBackendConnection()!=null)
				if (BackgroundService.getBackendConnection().getSyncHandler().isSyncing()) {
					BackgroundService.getBackendConnection().getSyncHandler().stopSync();
					AppHelper.showToast(AppHelper.getStringRes(StringResources.high_res_image_sync_paused));
				}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if ( BackgroundService.getBackendConnection()!=null) {
			// With ask-only-at-startup on, sync restarts only if it was running at the last pause;
			// otherwise it is started with true in every case.
			Boolean askAtStartup = AppHelper.getBooleanPref(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP);
			if (askAtStartup!=null&&askAtStartup) {
				Boolean wasRunning = AppHelper.getBooleanPref(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE);
				if (wasRunning!=null&&wasRunning) {
					Boolean syncHighResOnlyOnWifi = AppHelper.getBooleanPref(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED);
					// This is true only when the wifi-at-start preference is true and the
					// connection is not on wifi now. Preference true and off wifi gives true;
					// preference true and on wifi gives false; preference null or false gives
					// false.
					boolean isOnWifi = !(syncHighResOnlyOnWifi == null || !syncHighResOnlyOnWifi || BackgroundService.getBackendConnection().getSyncHandler().isOnWifi());
					BackgroundService.getBackendConnection().getSyncHandler().startSync(isOnWifi);
				}
			}
			else {
				BackgroundService.getBackendConnection().getSyncHandler().startSync(true);
			}
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if ( BackgroundService.getBackendConnection()!=null) {
			if (BackgroundService.getBackendConnection().getSyncHandler().isSyncing()) {
				BackgroundService.getBackendConnection().getSyncHandler().stopSync();
				AppHelper.showToast(AppHelper.getStringRes(StringResources.high_res_image_sync_paused));
			}
		}
		if (BackgroundService.getSensorAccess()!=null) {
			// Unregister position listener
			BackgroundService.getSensorAccess().removeListener((SensorPositionListener) this);
			Log.d(LOG_TAG, LOG_TAG + " unregistered as PositionObserver");
		}
	}

	// Starts the Background Service
	private void startBackgroundService(String dbToLoadName){
		BackgroundService.setActivity(this);
		// The service is started only when it is neither running nor starting, so a second
		// onCreate while it is up only re-registers this activity and drops the database name.
		if (!BackgroundService.isRunning() && !BackgroundService.isStarting()) {
			Log.d(LOG_TAG, "Starting Service");

			Intent serviceIntent = new Intent(this, BackgroundService.class);
			serviceIntent.putExtra(DB_TO_LOAD_NAME, dbToLoadName);
			startService(serviceIntent);
		}
	}

	public void stopBackgroundService(){
		Log.d(LOG_TAG, "Stopping Service");
		BackgroundService.shutdown();

		Intent serviceIntent = new Intent(this, BackgroundService.class);
		stopService(serviceIntent);
	}

	public void closeActivity(){
        this.finish();
	}

	public void finishActivityTasks() {
		// Teardown order: clear the sensor position, reset the sensor access, shut down the
		// backend connection before closing its database, stop helper threads, then stop the
		// service. An exception at any step skips all later steps, stopping the service included,
		// and is logged without its stack trace.
		try {
			if (BackgroundService.getSensorAccess()!=null)
				BackgroundService.getSensorAccess().updatePosition((UtmCoordinate) null);

			if (BackgroundService.getSensorAccess()!=null)
				BackgroundService.getSensorAccess().reset();

			if ( BackgroundService.getBackendConnection()!=null) {
				BackgroundService.getBackendConnection().shutdown();
				BackgroundService.getBackendConnection().closeDatabase();
			}

			AppHelper.shutdownThreads();

			// Stop Service here
			stopBackgroundService();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error in finishActivityTasks()");
		}
	}

	@Override
	protected void onDestroy() {
		finishActivityTasks();
		BackgroundService.setActivity(null);

		super.onDestroy();
	}

	/**
	 * Starts a background thread for the given start position.
	 */
	private void startPositionThread(UtmCoordinate areaNode) {
		// Thread.start returns at once, so updatePosition, which calls this while holding the
		// monitor, does not wait for positioning to begin.
		new Thread(new StartPositioningTask(this, areaNode)).start();
	}

	public void updateSensorPositions(UtmCoordinate trans, UtmCoordinate rot) {
		if (sensorListener != null) {
			sensorListener.setReferencePoints(trans, rot);
		}
	}

	/**
	 * Ends the heading correction walk: the correction listener is dropped and the display shows
	 * the changed positioning state.
	 */
	public void finishHeadingCorrection() {
		sensorListener = null;
		onPositioningChanged();
	}

	/**
	 * Exceptions from stop are swallowed and the field stays set; only finishHeadingCorrection
	 * clears it.
	 */
	public void stopSensorListener() {
		if (sensorListener != null) {
			try {
				sensorListener.stop();
			}
			catch (Exception e) {
			}
		}
	}

	public void updatePosition(UtmCoordinate coordinate, boolean disableHighAccuracyMode) {
		if (coordinate == null) {
			return;
		}
		synchronized (this) {
			// A new start is taken when none exists or the caller forces one. Example: with no
			// start and uncalibrated sensors, fix C becomes the start and the pending position; a
			// later fix D with the flag false keeps the start, becomes current and replaces the
			// pending position.
			if (startPosition == null || disableHighAccuracyMode) {
				startPosition = new UtmCoordinate(coordinate);

				if (BackgroundService.getSensorAccess().isCalibrated()) {
					startPositionThread(startPosition);
				} else {
					pendingPosition = startPosition;
				}

				BackgroundService.getSensorAccess().getSensorHub().getPositionTracker().setManualPosition(startPosition);
				Vector2D globalCoordinate = ApplicationState.getLocalToGlobal().transform(startPosition);
				Log.d(LOG_TAG, "Received new start Position " + startPosition + " (" + globalCoordinate + ")");
			}
			currentPosition = new UtmCoordinate(coordinate);


			// While a fix is pending, each new current fix replaces it, so it tracks the newest
			// fix.
			if (pendingPosition != null) {
				pendingPosition = currentPosition;
			}

			if (disableHighAccuracyMode) {
				// Wake threads waiting for a forced position update
				synchronized (this) {
					// The inner lock is re-entrant because the monitor is already held; woken
					// threads continue only after the outer block, refreshDisplay included, has
					// finished.
					this.notifyAll();
				}
			}

			refreshDisplay();

		}
	}


	public void resetPositions() {
		startPosition = null;
		currentPosition = null;
		lastPosition = null;
		pendingPosition = null;
		getPositionHistory().clear();
		refreshDisplay();
	}

	protected abstract void onPositionUpdate(UtmCoordinate coordinate);

	/**
	 * Called by updatePosition while it holds this activity's monitor, and also from
	 * resetPositions and onPositionChanged.
	 */
	public abstract void refreshDisplay();

	public abstract void onPositioningChanged();

	public abstract void onPositionCleared();

	/**
	 * Called when current position has changed.
	 */
	@Override
	public void onPositionChanged(BELTAVIOSensorAccess sensorAccess, UtmCoordinate coordinate) {
		if (shouldUpdateStart())
			updatePosition(coordinate, false);
		else
			refreshDisplay();
	}
	
	/**
	 * No start gives true; a start and a current position give true; a start without a current
	 * position gives false, and the fix is dropped with only a redraw. Because updatePosition is
	 * called with the flag false, an existing start is kept.
	 */
	private boolean shouldUpdateStart() {
		if (startPosition == null)
			return true;
		if (currentPosition != null)
			return true;
		return false;
	}

	
	/**
	 * Returns the history of the most recent positions.
	 *  
	 * @return the list of the most recent positions.
	 */
	public List<UtmCoordinate> getPositionHistory() {
		return BackgroundService.getSensorAccess().getPositionHistory();
	}


	public UtmCoordinate getLatestPosition() {
		// After stopNavigation, currentPosition is null and lastPosition holds the fix it
		// replaced; the result is null when neither is set.
		return currentPosition != null? currentPosition : lastPosition;
	}

	protected abstract RegionNode getPositionModel();

	public void pauseNavigation() {
		// The latest fix is parked as pending and the start is cleared, so the next updatePosition
		// takes a new start. The reset goes to the sensor access singleton, and the callback goes
		// to the activity registered with the service, which need not be this one.
		pendingPosition = getLatestPosition();
		startPosition = null;
		BELTAVIOSensorAccess.getInstance().reset();
		BackgroundService.getActivity().onPositioningChanged();
	}

	protected void resetSensorService() {
		BackgroundService.getSensorAccess().showCalibrationDialog();
	}

	/**
	 * Clears all coordinates stored, except for the last one
	 */
	public synchronized void stopNavigation() {
		// pendingPosition is left unchanged. The old start, possibly null, goes to the correction
		// task on a new thread only if the sensor hub reports it has started.
		lastPosition = currentPosition;
		currentPosition = null;
		UtmCoordinate position = startPosition;
		startPosition = null;

		onPositionCleared();
		if (isPositioningRunning()) {
			new Thread(new ManualCorrectionTask(this, position)).start();
		}
	}

	public void showPositioningOptions() {
		Map<String, Runnable> mapFromNameToAction = new HashMap<String, Runnable>();
		Map<String, Bitmap> iconResources = new HashMap<String, Bitmap>();
		Map<String, Integer> textColorResources = new HashMap<String, Integer>();
		List<String> names = new ArrayList<String>();

		// A database counts as loaded when the local-to-global transform exists; without one, only
		// a toast is shown.
		boolean isDbLoaded = (ApplicationState.getLocalToGlobal() != null);

		if (!isDbLoaded) {
			AppHelper.showLongToast(AppHelper.getStringRes(StringResources.choose_db));
			return;
		}
		boolean isSensorRegistered = BELTAVIOSensorAccess.getInstance().isNetworkPositioning();
		// With network positioning on, only the stop entry is shown. With it off but positioning
		// running, stop and then reset are shown. With it off and not running, the sensor reset
		// opens on the UI thread instead of a dialog.
		if (!isSensorRegistered && !isPositioningRunning()) {
			AppHelper.runOnUiThread(new ResetSensorService(this));
			return;
		}

		// The stop label adds the stored sensor name on a second line; the maps are keyed by label
		// text, and the names list sets the dialog order.
		String stopAction = AppHelper.getStringRes(StringResources.positioning_stop) + "\n" + AppHelper.getStringPref(Preferences.Keys.STARTED_SENSOR_NAME);
		names.add(stopAction);
		mapFromNameToAction.put(stopAction, new PauseNavigation(this));
		iconResources.put(stopAction, AppHelper.getResourceBitmap(DrawableResources.stop_positioning, 100, 100));
		textColorResources.put(stopAction, 0);

		if (!isSensorRegistered) {
			String resetAction = AppHelper.getStringRes(StringResources.positioning_reset);
			names.add(resetAction);
			mapFromNameToAction.put(resetAction, new StopNavigation(this));
			iconResources.put(resetAction, AppHelper.getResourceBitmap(DrawableResources.finger_sensors, 100, 100));
			textColorResources.put(resetAction, 0);
		}

		ImageListAdapter listItemAdapter = new ImageListAdapter(AppHelper.getContext(), LayoutResources.text_icon_menu_row, names, iconResources, textColorResources);

		AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getContext());
		builder.setTitle(StringResources.positioning_options);
		// -1 preselects no item; the listener gets the same names list that backs the adapter, so
		// dialog positions line up with it.
		builder.setSingleChoiceItems(listItemAdapter, -1, new PositioningOptionListener(this, mapFromNameToAction, names));
		builder.show();
	}
	
	public boolean isPositioningRunning() {
		return BackgroundService.getSensorAccess().getSensorHub().isStarted();
	}

	public void startActivityForResultWithCallback(Intent intent, int requestCode, ResultListener resultListener) {
		activityResultCallbacks.put(requestCode, resultListener);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ResultListener listener = activityResultCallbacks.get(requestCode);
		if (listener != null) listener.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean requestPermissionWithCallback(String permission, boolean currentlyLackingPermissionWarningNeeded, int requestCode, ActivityResultHandler handler) {
		// The handler is stored before the check. The return value is whatever
		// AppHelper.checkPermission reports, and the handler runs only if a system reply later
		// reaches onRequestPermissionsResult.
		permissionCallbacks.put(requestCode, handler);
		return AppHelper.checkPermission(this, permission, currentlyLackingPermissionWarningNeeded, requestCode, null);
	}

	//This is the callback from user reaction to the permission request dialog. It is not called when permission was already granted.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				BELTAVIOSensorAccess.getInstance().showCalibrationDialog();
			}
		} else {
			ActivityResultHandler handler = permissionCallbacks.get(requestCode);
			if (handler != null) handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare; returning false when the positioning item is
		// disabled keeps the menu from showing.
		menu.clear();
		if (isMenuItemEnabled(POSITIONING_MENU_ID)) {
			menu.add(Menu.NONE, POSITIONING_MENU_ID, Menu.NONE, StringResources.positioning);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == POSITIONING_MENU_ID) {
			showPositioningOptions();
			return true;
		}
		return false;
	}

	protected void setMenuItemEnabled(int itemId, Boolean enabled) {
		// A null value counts as disabled, so passing null hides the item.
		if (enabled == null || !enabled) {
			disabledMenuIds.add(itemId);
		}
		else {
			disabledMenuIds.remove(itemId);
		}
	}

	protected boolean isMenuItemEnabled(int itemId) {
		return !disabledMenuIds.contains(itemId);
	}
}
