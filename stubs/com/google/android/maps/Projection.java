/*
 * Stand-in for Google Maps v1's Projection (com.google.android.maps, Google APIs add-on): not
 * served on Maven Central. Converts between screen pixels and GeoPoints of a MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * The add-on's Projection also has metersToEquatorPixels, which is not declared here.
 */
public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
