/*
 * Orders DataElement instances by their position inside a serialized sample, from SampleCount
 * first to Pressure last. DataConfiguration sorts serializedElements with it and derives each
 * element's value offset from this order. The ranks live in a static map that is filled once when
 * the class loads.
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

class SampleOrderComparator implements Comparator {

    private final static HashMap<Class<? extends DataElement>, Integer> SAMPLE_ORDER = new HashMap<Class<? extends DataElement>, Integer>();
    static {
        SAMPLE_ORDER.put(SampleCount.class, 0);
        SAMPLE_ORDER.put(Temperature.class, 1);
        SAMPLE_ORDER.put(AccGyroMag.class, 2);
        SAMPLE_ORDER.put(Quaternion.class, 3);
        SAMPLE_ORDER.put(Position.class, 4);
        SAMPLE_ORDER.put(Velocity.class, 5);
        SAMPLE_ORDER.put(Status.class, 6);
        SAMPLE_ORDER.put(GPS.class, 7);
        SAMPLE_ORDER.put(Pressure.class, 8);
    }

    @Override
    public int compare(Object l, Object r) {
        return compareElements((DataElement) l, (DataElement) r);
    }

    public int compareElements(DataElement l, DataElement r) {
        // Subtracting the ranks gives the sign of the comparison; SampleCount (0) against
        // Temperature (1) gives -1, so SampleCount comes first. An unmapped class yields null, and
        // unboxing it throws NullPointerException.
        return SAMPLE_ORDER.get(l.getClass()) - SAMPLE_ORDER.get(r.getClass());
    }
}
