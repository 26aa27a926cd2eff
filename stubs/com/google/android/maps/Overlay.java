/*
 * Stand-in for Google Maps v1's Overlay (com.google.android.maps, Google APIs add-on): not served
 * on Maven Central. Something drawn over a MapView.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
