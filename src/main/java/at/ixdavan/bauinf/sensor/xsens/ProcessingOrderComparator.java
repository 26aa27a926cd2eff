/*
 * Sorts DataElement instances by a fixed rank per class: sample count first, pressure last.
 * DataConfiguration uses this order to lay out element offsets and to build its description.
 * Sorting an element whose class has no rank fails with a NullPointerException, because the
 * missing map entry is unboxed.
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

class ProcessingOrderComparator implements Comparator {
  private static final HashMap<Class<? extends DataElement>, Integer> m;

  static {
    m = new HashMap<>();
    m.put(SampleCountElement.class, 0);
    m.put(TemperatureElement.class, 1);
    m.put(AccGyroMagElement.class, 2);
    m.put(QuaternionElement.class, 3);
    m.put(PositionElement.class, 4);
    m.put(VelocityElement.class, 5);
    m.put(StatusElement.class, 6);
    m.put(GpsElement.class, 7);
    m.put(PressureElement.class, 8);
  }

  public int compare(Object one, Object two) {
    return compareElements((DataElement) one, (DataElement) two);
  }

  public int compareElements(DataElement one, DataElement two) {
    int oneOffset = m.get(one.getClass()).intValue();
    int twoOffset = m.get(two.getClass()).intValue();
    // Ranks are 0–8, so the subtraction cannot overflow.
    return oneOffset - twoOffset;
  }
}
