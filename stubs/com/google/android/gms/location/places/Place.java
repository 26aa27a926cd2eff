/*
 * Stand-in for Play services Places' Place (play-services-places): not served on Maven Central.
 * A picked place: its name and position.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only name and position are offered; the Play services Place also has getId, getAddress and more.
 */
public interface Place {

    CharSequence getName();

    LatLng getLatLng();
}
