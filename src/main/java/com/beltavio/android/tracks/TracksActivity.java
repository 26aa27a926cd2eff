package com.beltavio.android.tracks;

import android.os.Bundle;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;
import com.beltavio.android.tracks.views.BELTAVIOTracksViewController;

/**
 * 
 * Activity that shows the tracks navigation view and sets up its menu items.
 * 
 */
public class TracksActivity extends NavigationActivity {

	private static final String TAG = TracksActivity.class.getSimpleName();

	/**
	 * returns the current view
	 * */
	@Override
	public BELTAVIONavigationViewController getNavigationView() {
		// Casts the navigation view; it fails if the layout did not provide a tracks view
		// controller.
		return resetOverlays();
	}

	/**
	 * Sets up the application helper with the app's resource values before
	 * creating the activity.
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate so the helper is configured before the base activity
		// starts using it.
		AppHelper.setup(this, getString(ResourceIds.app_name),
				getString(ResourceIds.app_data_folder_name),
				getString(ResourceIds.app_base64_key),
				getString(ResourceIds.app_expansion_file_1_app_version),
				getString(ResourceIds.app_expansion_file_1_size_bytes),
				getString(ResourceIds.app_expansion_file_2_app_version),
				getString(ResourceIds.app_expansion_file_2_size_bytes));
		super.onCreate(savedInstanceState);
	}

	/**
	 * Lets the navigation view know that the activity started.
	 * */
	@Override
	protected void onStart() {
		super.onStart();
		// Called after super.onStart so the base activity has started first.
		this.navigationView.addGestureListener(this);
	}

	/**
	 * Lets the navigation view know that the activity stopped.
	 * */
	@Override
	protected void onStop() {
		// Notified before super.onStop, the reverse of the start order.
		this.navigationView.removeGestureListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets the content layout and looks up the navigation view.
	 * */
	@Override
	public void setupContentView() {
		setContentView(Layout.main_tracks);
		// Assumes the layout's content view is an BELTAVIONavigationViewController; otherwise the
		// cast throws.
		navigationView = (BELTAVIONavigationViewController) findViewById(Id.contentView);
	}

	/**
	 * Returns the navigation view as a tracks view controller.
	 * */
	public BELTAVIOTracksViewController resetOverlays() {
		BELTAVIOTracksViewController overlaysMain = (BELTAVIOTracksViewController) this.navigationView;
		return overlaysMain;
	}

	/**
	 * Sets up the menu items and loads the provided {@link Screen}; on
	 * success the full map screen is shown.
	 * 
	 * @param destination
	 *            the {@link Screen} that should be loaded
	 * @return returns true if the {@link Screen} could be loaded
	 * */
	@Override
	public boolean loadScreen(Screen destination) {
		// Blocks until the database has started, because the config lookups below depend on it.
		DatabaseManager.waitForStartup();
		ApplicationSettings.setCurrentApplication(ApplicationSettings.APPLICATION.MOBILE_APP);
		// The service menu shows by default unless the General config sets allow_service_menu to
		// false.
		setMenuItemEnabled(MENU_SERVICE,
				ConfigRegistry.getConfig("General").getBoolean(
						"allow_service_menu", true));
		setMenuItemEnabled(MENU_TOURS, true);
		setMenuItemEnabled(MENU_ROTATE_CONTENT, true);

		setMenuItemEnabled(MENU_SHOW_SENSOR_TRACK, true);
		setMenuItemEnabled(MENU_CLEAN_SENSOR_TRACK, true);
		setMenuItemEnabled(MENU_ROUTE_ALL_FLOORS, true);
		setMenuItemEnabled(MENU_SPARE, true);
		setMenuItemEnabled(MENU_SAVE_SCREENSHOT, true);
		setMenuItemEnabled(MENU_POSITION_RECEIVER, true);
		setMenuItemEnabled(MENU_AUTO_FLOOR_SWITCH, true);
		// Menu visibility is set before the screen loads, whether or not loading succeeds.
		boolean screenLoaded = super.loadScreen(destination);
		if (screenLoaded) {
			// View changes must happen on the UI thread, since loadScreen may be called from
			// another thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetOverlays().showFullMapScreen();
					// A redraw 100 ms later picks up the layer change after the layout pass.
					resetOverlays().postInvalidateDelayed(100);
					resetOverlays().zoomToMap(false);
				}
			});
		}
		createDefaultPlan();
		return screenLoaded;
	}

	private void createDefaultPlan() {
	}

	@Override
	public void onPositionChanged(BELTAVIOSensorAccess beltavioSensorAccess,
			UtmCoordinate newPosition) {
		super.onPositionChanged(beltavioSensorAccess, newPosition);
		// Refreshes the display after the base class has handled the new position.
		refreshDisplay();
	}
}
