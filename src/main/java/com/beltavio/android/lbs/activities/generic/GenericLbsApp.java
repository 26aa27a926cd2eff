/*
 * Configures an LbsActivity for the generic app variant. onCreate hands app resource strings to
 * AppHelper before the base activity's own onCreate runs. loadScreen waits for database startup,
 * enables or disables each menu item and then delegates to the base loader. Three getters each
 * return one activity class, for the next, details and map roles. Map data is always off, the
 * spare item is always on, and the service item comes from a config entry.
 */
package com.beltavio.android.lbs.activities.generic;

import android.os.Bundle;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.views.layers.interaction.generic.AboutLbsGenericActivity;
import com.beltavio.android.lbs.views.layers.interaction.generic.MainMenuBarLbsGeneric;
import com.beltavio.android.lbs.views.layers.interaction.generic.SplashScreenLayoutLbsGeneric;

public class GenericLbsApp extends LbsActivity
{
    @SuppressWarnings("unused")
	private static final String LOG_TAG = GenericLbsApp.class.getSimpleName();

    public GenericLbsApp()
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
            // The service item follows the General config's allow_service_menu entry and is
            // enabled when that entry is absent, because of the default true.
            setMenuItemEnabled(MENU_SERVICE, Boolean.valueOf(ConfigRegistry.getConfig("General").getBoolean("allow_service_menu", true)));
            // Map data stays disabled whatever the settings say.
            setMenuItemEnabled(MENU_SHOW_MAP_DATA, Boolean.valueOf(false));
            setMenuItemEnabled(MENU_ROTATE_CONTENT, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_USER_CONTENT_ROTATION.toString()));
            setMenuItemEnabled(MENU_SHOW_SENSOR_TRACK, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_WHOLE_SENSOR_TRACK_DISPLAY.toString()));
            setMenuItemEnabled(MENU_ROUTE_ALL_FLOORS, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_ALL_ROUTE_SECTION_DISPLAY.toString()));
            setMenuItemEnabled(MENU_SPARE, Boolean.valueOf(true));
            setMenuItemEnabled(MENU_SAVE_SCREENSHOT, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_SCREENSHOTS.toString()));
            setMenuItemEnabled(MENU_POSITION_RECEIVER, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_POSITION_RECEIVER_CONNECTION.toString()));
            // The auto floor switch item follows the ALLOW_SHOWCASE_SETTINGS key, not a key named
            // after the item.
            setMenuItemEnabled(MENU_AUTO_FLOOR_SWITCH, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_SHOWCASE_SETTINGS.toString()));
            return super.loadScreen(screen);
        } else
        {
            return started;
        }
    }

    @Override
    public Class getNextActivityClass()
    {
        return AboutLbsGenericActivity.class;
    }

    @Override
    public Class getDetailsActivityClass()
    {
        return MainMenuBarLbsGeneric.class;
    }

    @Override
    public Class getMapActivityClass()
    {
        return SplashScreenLayoutLbsGeneric.class;
    }
}
