package com.beltavio.android.backend.sensor;

import android.location.Location;

/**
 * A LocationFix keeps the best of all received location fixes
 */
public class LocationFix
{
    /**
     * Two minutes; fixes farther apart than this count as significantly newer or older.
     */
    private final int timeWindowMillis = 120000;
    private final double baseWeight = 1.0;
    private final double accuracyScale = 0.001;
    private Location location;
    private long timeMillis;

    public LocationFix(Location location, long time)
    {
        this.location = location;
        this.timeMillis = time;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public long getTimeMillis()
    {
        return timeMillis;
    }

    public void setTimeMillis(long time_milli)
    {
        this.timeMillis = time_milli;
    }

    /**
     * Replaces the stored fix when the other is judged better; returns whether it replaced it.
     */
    public boolean updateIfBetter(LocationFix other)
    {
        boolean update_fix = false;

        if ( getLocation() == null )
        {
            // A new LocationFix is always better than no LocationFix
            update_fix = true;
        }
        else
        {
            // Check whether the new LocationFix is more recent or older
            long time_difference_millis = other.getTimeMillis() - this.getTimeMillis();
            boolean isSignificantlyNewer = time_difference_millis > timeWindowMillis;
            boolean isSignificantlyOlder = time_difference_millis < -timeWindowMillis;
            boolean isNewer = time_difference_millis > 0;

            // This result is always overwritten by the accuracy checks below, which decide on
            // their own.
            if ( isSignificantlyNewer )
            {
                // If the new Location is significantly new, it's better
                update_fix = true;
            }
            else if ( isSignificantlyOlder )
            {
                // If the new Location is significantly older, it's not better unless more accurate
                update_fix = false;
            }

            // Check accuracy and provider of the fixes

            // Check whether the new LocationFix is less accurate than the old
            int accuracyDelta = (int)(other.getLocation().getAccuracy() - this.getLocation().getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            // Allowed accuracy loss grows by 1 m per second of age, e.g. 30,000 ms newer allows 30
            // m more.
            double old_accuracy_with_time = baseWeight * (other.getTimeMillis() - this.getTimeMillis()) * accuracyScale;
            boolean isSignificantlyLessAccurate = other.getLocation().getAccuracy() > old_accuracy_with_time + this.getLocation().getAccuracy();

            // Check whether the location is from the same provider
            boolean isFromSameProvider = sameProvider(other.getLocation().getProvider(), this.getLocation().getProvider());

            // Determine whether the new LocationFix is better
            if ( isMoreAccurate )
            {
                update_fix = true;
            }
            else if ( isNewer && !isLessAccurate )
            {
                update_fix = true;
            }
            else if ( isNewer && !isSignificantlyLessAccurate && isFromSameProvider )
            {
                update_fix = true;
            }
        }

        // Update the LocationFix with the best location
        if ( update_fix )
        {
            this.location = other.getLocation();
            this.timeMillis = other.getTimeMillis();
        }

        return update_fix;
    }

    /*
     * Checks whether two providers are the same
     */
    private boolean sameProvider(String provider1, String provider2)
    {
        // Two null providers count as equal.
        if ( provider1 == null )
        {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
