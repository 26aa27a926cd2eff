/*
 * Robolectric shadow for Geocoder that answers every reverse or name lookup with at most max
 * entries from the static answer list, whatever the coordinates or name.
 */
package com.beltavio.android.lbs.misc;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder for these tests: answers every lookup with the addresses a test set. */
@Implements(Geocoder.class)
public class GeocoderOfTest {

    static final List<Address> answer = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder as present on every device.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        // Returns a copy, so callers cannot change answer; max 0 gives an empty list, and a
        // negative max makes subList throw.
        return new ArrayList<>(answer.subList(0, Math.min(max, answer.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        return getFromLocation(0, 0, max);
    }
}
