/*
 * Application subclass that sets up process-wide state before any activity runs. onCreate
 * registers a PngImage as the ImageReader prototype and then starts push setup through
 * AirshipHelper.
 */
package com.beltavio.android.backend;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import at.ixdavan.bauinf.i14y.ImageReader;

import com.beltavio.android.backend.image.PngImage;
import com.beltavio.android.backend.util.AirshipHelper;

public class BELTAVIOApp extends Application {
    private static final String logTag = BELTAVIOApp.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Pictures stored in the databases are decoded to Android bitmaps.
        ImageReader.setPrototype(new PngImage());
        Log.d(logTag, logTag + " Configuring UrbanAirship Push");

        AirshipHelper.initialize(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // by then.
        MultiDex.install(this);
    }
}
