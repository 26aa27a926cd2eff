/*
 * Stand-in for Google Maps v1's MapActivity (com.google.android.maps, Google APIs add-on): not
 * served on Maven Central. An Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
