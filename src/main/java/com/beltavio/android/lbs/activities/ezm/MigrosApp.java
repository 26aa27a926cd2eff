/*
 * Configures an LbsActivity for one app variant. onCreate hands app resource strings to AppHelper
 * before the base activity's own onCreate runs. loadScreen waits for database startup, sets which
 * menu items are enabled and then delegates to the base loader. Three getters each return one
 * activity class, for the next, details and map roles. Map data and service are always enabled,
 * and every other item follows a MobileAppSettings switch.
 */
package com.beltavio.android.lbs.activities.ezm;

import android.os.Bundle;
import android.view.Menu;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.screen.Screen;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.views.layers.interaction.ezm.AboutLbsMigrosActivity;
import com.beltavio.android.lbs.views.layers.interaction.ezm.MainMenuBarEZM;
import com.beltavio.android.lbs.views.layers.interaction.ezm.SplashScreenLayoutEZM;

public class MigrosApp extends LbsActivity
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG;
    @SuppressWarnings("unused")
	private static final double DEFAULT_OFFSET = -42.5D;

    public MigrosApp()
    {
    }

    @Override
    public void onCreate(Bundle bundle)
    {
    	// AppHelper.setup runs before super.onCreate, so it is configured by the time the base
    	// creation code runs.
    	AppHelper.setup(this, getString(ResourceIds.spot_app_name), getString(ResourceIds.spot_app_data_folder_name), getString(ResourceIds.app_base64_key), getString(ResourceIds.app_expansion_file_1_app_version), getString(ResourceIds.app_expansion_file_1_size_bytes), getString(ResourceIds.app_expansion_file_2_app_version), getString(ResourceIds.app_expansion_file_2_size_bytes));
        super.onCreate(bundle);
    }

    @Override
    public boolean loadScreen(Screen screen)
    {
        // On a false result from waitForStartup, no menu item is touched and false is returned
        // without calling the base loader.
        boolean started = DatabaseManager.waitForStartup();
        if(started)
        {
            // The settings below are read only after the current application has been set to
            // MOBILE_APP.
            ApplicationSettings.setCurrentApplication(ApplicationSettings.APPLICATION.MOBILE_APP);
            setMenuItemEnabled(MENU_SHOW_MAP_DATA, Boolean.valueOf(true));
            setMenuItemEnabled(MENU_ROTATE_CONTENT, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_USER_CONTENT_ROTATION.toString()));
            setMenuItemEnabled(MENU_SERVICE, Boolean.valueOf(true));
            setMenuItemEnabled(MENU_SHOW_SENSOR_TRACK, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_WHOLE_SENSOR_TRACK_DISPLAY.toString()));
            setMenuItemEnabled(MENU_ROUTE_ALL_FLOORS, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_ALL_ROUTE_SECTION_DISPLAY.toString()));
            setMenuItemEnabled(MENU_SAVE_SCREENSHOT, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_SCREENSHOTS.toString()));
            setMenuItemEnabled(MENU_POSITION_RECEIVER, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_POSITION_RECEIVER_CONNECTION.toString()));
            // The auto floor switch item follows the ALLOW_SHOWCASE_SETTINGS key, not a key named
            // after the item.
            setMenuItemEnabled(MENU_AUTO_FLOOR_SWITCH, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_SHOWCASE_SETTINGS.toString()));
            // Menu state is settled before the base loader runs, and its result becomes this
            // method's result.
            return super.loadScreen(screen);
        } else
        {
            return started;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Class getNextActivityClass()
    {
        return AboutLbsMigrosActivity.class;
    }

    @Override
    public Class getDetailsActivityClass()
    {
        return MainMenuBarEZM.class;
    }

    @Override
    public Class getMapActivityClass()
    {
        return SplashScreenLayoutEZM.class;
    }

    static 
    {
        LOG_TAG = MigrosApp.class.getSimpleName();
    }
}
