/*
 * Sorts DataElement instances by a fixed rank per class: GPS first, sample count last.
 * DataConfiguration uses this order for its elements list; offsets and descriptions use a
 * different order. Sorting an element whose class has no rank fails with a NullPointerException,
 * because the missing map entry is unboxed.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.xsens.data.AccGyroMagElement;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.sensor.xsens.data.GpsElement;
import at.ixdavan.bauinf.sensor.xsens.data.PositionElement;
import at.ixdavan.bauinf.sensor.xsens.data.PressureElement;
import at.ixdavan.bauinf.sensor.xsens.data.QuaternionElement;
import at.ixdavan.bauinf.sensor.xsens.data.SampleCountElement;
import at.ixdavan.bauinf.sensor.xsens.data.StatusElement;
import at.ixdavan.bauinf.sensor.xsens.data.TemperatureElement;
import at.ixdavan.bauinf.sensor.xsens.data.VelocityElement;

import java.util.Comparator;
import java.util.HashMap;

class StorageOrderComparator implements Comparator {
  private static final HashMap<Class<? extends DataElement>, Integer> s;

  static {
    s = new HashMap<>();
    s.put(GpsElement.class, 0);
    s.put(PressureElement.class, 1);
    s.put(TemperatureElement.class, 2);
    s.put(AccGyroMagElement.class, 3);
    s.put(QuaternionElement.class, 4);
    s.put(PositionElement.class, 5);
    s.put(VelocityElement.class, 6);
    s.put(StatusElement.class, 7);
    s.put(SampleCountElement.class, 8);
  }

  public int compare(Object one, Object two) {
    return compareElements((DataElement) one, (DataElement) two);
  }

  public int compareElements(DataElement one, DataElement two) {
    int oneOffset = s.get(one.getClass()).intValue();
    int twoOffset = s.get(two.getClass()).intValue();
    // Ranks are 0–8, so the subtraction cannot overflow.
    return oneOffset - twoOffset;
  }
}
