/*
 * Stand-in for Play services Places' PlacePicker (play-services-places): not served on Maven
 * Central; Google's place picker screen and service are not rebuilt. build() makes the picker
 * intent (action PICK_PLACE, the bounds as extras); a picker that answers puts the place into the
 * result intent as the extras "name", "latitude" and "longitude" (and may hand bounds back), which
 * getPlace and getLatLngBounds read.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_BOUNDS = "latlng_bounds";

    public static Place getPlace(Context context, Intent data) {
        if (data == null || !data.hasExtra(EXTRA_LATITUDE) || !data.hasExtra(EXTRA_LONGITUDE))
            return null;
        final String name = data.getStringExtra(EXTRA_NAME);
        final LatLng position = new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0),
                data.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return position;
            }

            @Override
            public String toString() {
                return "Place{name=" + name + ", latLng=" + position + "}";
            }
        };
    }

    public static LatLngBounds getLatLngBounds(Intent data) {
        return data == null ? null : (LatLngBounds) data.getParcelableExtra(EXTRA_BOUNDS);
    }

    public static class IntentBuilder {

        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        /**
         * Never throws here, though declared; the Play services version throws these when Play
         * services is missing, disabled or out of date.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            if (bounds != null)
                intent.putExtra(EXTRA_BOUNDS, bounds);
            return intent;
        }
    }
}
