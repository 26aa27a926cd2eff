/*
 * Orders DataElements by their position in a sample file, SampleCount first and Pressure last.
 * DataConfig walks this order to assign each element its offset.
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

class FileOrderComparator implements Comparator<DataElement> {

    /**
     * File positions 0 to 8 per class. They differ from the ElementSortComparator ranks, and only
     * this table moves offsets.
     */
    private static final HashMap<Class<? extends DataElement>, Integer> FILE_ORDER = new HashMap<>();

    static {
        FILE_ORDER.put(SampleCount.class, 0);
        FILE_ORDER.put(Temperature.class, 1);
        FILE_ORDER.put(AccGyroMag.class, 2);
        FILE_ORDER.put(Quaternion.class, 3);
        FILE_ORDER.put(Position.class, 4);
        FILE_ORDER.put(Velocity.class, 5);
        FILE_ORDER.put(Status.class, 6);
        FILE_ORDER.put(GPS.class, 7);
        FILE_ORDER.put(Pressure.class, 8);
    }

    @Override
    public int compare(DataElement o1, DataElement o2) {
        return compareElements(o1, o2);
    }

    public int compareElements(DataElement o1, DataElement o2) {
        // Uses the same difference scheme as the sort comparator. Quaternion against Temperature
        // gives 3 - 1 = 2, so Temperature comes first in the file.
        return FILE_ORDER.get(o1.getClass()) - FILE_ORDER.get(o2.getClass());
    }
}
