/*
 * Orders DataElement instances by a fixed rank for each concrete class, from GPS first to
 * SampleCount last. DataConfiguration sorts sortedElements with it. The ranks live in a static map
 * that is filled once when the class loads.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.lpms.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.lpms.data.DataElement;
import at.ixdavan.bauinf.sensor.lpms.data.GPS;
import at.ixdavan.bauinf.sensor.lpms.data.Position;
import at.ixdavan.bauinf.sensor.lpms.data.Pressure;
import at.ixdavan.bauinf.sensor.lpms.data.Quaternion;
import at.ixdavan.bauinf.sensor.lpms.data.SampleCount;
import at.ixdavan.bauinf.sensor.lpms.data.Status;
import at.ixdavan.bauinf.sensor.lpms.data.Temperature;
import at.ixdavan.bauinf.sensor.lpms.data.Velocity;

import java.util.Comparator;
import java.util.HashMap;

class PriorityOrderComparator implements Comparator {

    private final static HashMap<Class<? extends DataElement>, Integer> PRIORITY_ORDER = new HashMap<Class<? extends DataElement>, Integer>();
    static {
        PRIORITY_ORDER.put(GPS.class, 0);
        PRIORITY_ORDER.put(Pressure.class, 1);
        PRIORITY_ORDER.put(Temperature.class, 2);
        PRIORITY_ORDER.put(AccGyroMag.class, 3);
        PRIORITY_ORDER.put(Quaternion.class, 4);
        PRIORITY_ORDER.put(Position.class, 5);
        PRIORITY_ORDER.put(Velocity.class, 6);
        PRIORITY_ORDER.put(Status.class, 7);
        PRIORITY_ORDER.put(SampleCount.class, 8);
    }

    @Override
    public int compare(Object l, Object r) {
        // Any argument that is not a DataElement throws ClassCastException.
        return compareElements((DataElement) l, (DataElement) r);
    }

    public int compareElements(DataElement l, DataElement r) {
        // Subtracting the ranks gives the sign of the comparison; Pressure (1) against AccGyroMag
        // (3) gives -2, so Pressure sorts first. A class missing from the map yields null, and
        // unboxing it throws NullPointerException.
        return PRIORITY_ORDER.get(l.getClass()) - PRIORITY_ORDER.get(r.getClass());
    }
}
