/*
 * Orders DataElements by a fixed rank per class, GPS first and SampleCount last, giving
 * DataConfig.sortedElements its canonical order.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.yei.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.yei.data.DataElement;
import at.ixdavan.bauinf.sensor.yei.data.GPS;
import at.ixdavan.bauinf.sensor.yei.data.Position;
import at.ixdavan.bauinf.sensor.yei.data.Pressure;
import at.ixdavan.bauinf.sensor.yei.data.Quaternion;
import at.ixdavan.bauinf.sensor.yei.data.SampleCount;
import at.ixdavan.bauinf.sensor.yei.data.Status;
import at.ixdavan.bauinf.sensor.yei.data.Temperature;
import at.ixdavan.bauinf.sensor.yei.data.Velocity;

import java.util.Comparator;
import java.util.HashMap;

class ElementSortComparator implements Comparator<DataElement> {

    /**
     * One rank from 0 to 8 per known element class. For a class missing here, get returns null and
     * unboxing throws NullPointerException during sorting.
     */
    private static final HashMap<Class<? extends DataElement>, Integer> SORT_ORDER = new HashMap<>();

    static {
        SORT_ORDER.put(GPS.class, 0);
        SORT_ORDER.put(Pressure.class, 1);
        SORT_ORDER.put(Temperature.class, 2);
        SORT_ORDER.put(AccGyroMag.class, 3);
        SORT_ORDER.put(Quaternion.class, 4);
        SORT_ORDER.put(Position.class, 5);
        SORT_ORDER.put(Velocity.class, 6);
        SORT_ORDER.put(Status.class, 7);
        SORT_ORDER.put(SampleCount.class, 8);
    }

    @Override
    public int compare(DataElement o1, DataElement o2) {
        return compareElements(o1, o2);
    }

    public int compareElements(DataElement o1, DataElement o2) {
        // Ranks lie in 0 to 8, so the difference cannot overflow. Pressure against AccGyroMag
        // gives 1 - 3 = -2, which puts Pressure first.
        return SORT_ORDER.get(o1.getClass()) - SORT_ORDER.get(o2.getClass());
    }
}
