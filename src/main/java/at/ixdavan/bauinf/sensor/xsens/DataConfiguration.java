/*
 * Describes which sensor data elements a sample record holds and how many units each record spans,
 * by instantiating the element classes it is given and sorting them in two fixed orders. Storage
 * order fills elements, while processing order fills orderedElements and sets each element's
 * offset, with -1 for absent ones. The type mask, built from each element's type ordinal, is the
 * sole basis of equals and hashCode. Instances come from class lists, a mask, another
 * configuration or the comma-separated class names stored under configKey in the "General"
 * settings.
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
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DataConfiguration {
  public static final DataConfiguration standardConfig;
  public static final DataConfiguration alternateConfig;
  /**
   * Total size of a configuration holding all nine element classes, taken in the static block from
   * an instance that is then discarded.
   */
  public static final int defaultSize;
  public static final int defaultCapacity = 100;
  /**
   * Settings key whose value loadFromSettings reads as comma-separated simple class names.
   */
  public static final String configKey = "xsens_data_config";
  private static final Logger log = Logger.getLogger(DataConfiguration.class);
  /**
   * Prefix that parseClassNames puts before each simple name so Class.forName can resolve it.
   */
  private static final String dataPackage = "at.ixdavan.bauinf.sensor.xsens.data";
  /**
   * Element instances sorted by StorageOrderComparator; the list cannot be modified.
   */
  public final List<DataElement> elements;
  /**
   * The same instances sorted by ProcessingOrderComparator; every offset field and toString follow
   * this order.
   */
  public final List<DataElement> orderedElements;
  public final int totalSize;
  /**
   * Start of the element within a record, counted in getSize units, or -1 when the configuration
   * lacks that element; the same holds for the offsets below.
   */
  public final int accGyroMagOffset;
  public final int gpsOffset;
  public final int positionOffset;
  public final int quaternionOffset;
  public final int sampleCountOffset;
  public final int statusOffset;
  public final int temperatureOffset;
  public final int velocityOffset;
  public final int pressureOffset;
  /**
   * One bit per element type at the type's ordinal; equal masks make two configurations equal
   * whatever order their classes came in.
   */
  public final int typeMask;
  static {
    // All nine classes go in here only to compute defaultSize.
    List<Class<? extends DataElement>> fullConfig = new ArrayList<>();
    fullConfig.add(AccGyroMagElement.class);
    fullConfig.add(GpsElement.class);
    fullConfig.add(PositionElement.class);
    fullConfig.add(QuaternionElement.class);
    fullConfig.add(SampleCountElement.class);
    fullConfig.add(StatusElement.class);
    fullConfig.add(TemperatureElement.class);
    fullConfig.add(VelocityElement.class);
    fullConfig.add(PressureElement.class);
    DataConfiguration defaultConfig = new DataConfiguration(fullConfig);
    defaultSize = defaultConfig.totalSize;
    List<Class<? extends DataElement>> testConfig = new ArrayList<>();
    testConfig.add(AccGyroMagElement.class);
    testConfig.add(QuaternionElement.class);
    testConfig.add(SampleCountElement.class);
    testConfig.add(PressureElement.class);

    // standardConfig and alternateConfig are built from the same four classes, so their masks
    // match and equals reports them equal.
    standardConfig = new DataConfiguration(testConfig);

    List<Class<? extends DataElement>> testConfig2 = new ArrayList<>();
    testConfig2.add(AccGyroMagElement.class);
    testConfig2.add(QuaternionElement.class);
    testConfig2.add(SampleCountElement.class);
    testConfig2.add(PressureElement.class);

    alternateConfig = new DataConfiguration(testConfig2);
  }

  /**
   * Rebuilds the class list from the set bits of the mask, so any bit with no matching type is
   * ignored.
   */
  public DataConfiguration(int mask) {
    this(classesForMask(mask));
  }


  /**
   * Creates fresh element instances of the same classes as the given configuration rather than
   * sharing its objects.
   */
  public DataConfiguration(DataConfiguration config) {
    this(classesOf(config.elements));
  }


  @SafeVarargs
  public DataConfiguration(Class<? extends DataElement>... elements) {
    this(Arrays.asList(elements));
  }


  /**
   * Instances are created once and sorted twice: storage order for elements, processing order for
   * the offsets. Every element must report a positive size, or a RuntimeException naming it is
   * thrown. If instantiation fails partway, only the elements created before the failure are kept.
   */
  public DataConfiguration(Collection<Class<? extends DataElement>> types) {
    List<DataElement> tmpElements = instantiate(types);
    Collections.sort(tmpElements, new StorageOrderComparator());
    elements = Collections.unmodifiableList(tmpElements);

    List<DataElement> tmpProcOrdered = new ArrayList<>(elements);
    Collections.sort(tmpProcOrdered, new ProcessingOrderComparator());
    orderedElements = Collections.unmodifiableList(tmpProcOrdered);

    // offsets are laid out in processing order; missing elements get -1
    Map<Class<?>, Integer> offsets = new HashMap<>();
    int tmpOffset = 0;
    // Offsets are running sums in processing order. With made-up sizes of 4 for SampleCount and 36
    // for AccGyroMag, those two would get offsets 0 and 4 and totalSize 40. A duplicated class
    // overwrites its map entry with the later offset, but both copies add to totalSize.
    for (DataElement elem : orderedElements) {
      offsets.put(elem.getClass(), tmpOffset);
      tmpOffset += elem.getSize();
    }
    totalSize = tmpOffset;

    Integer accGyroMagIndex = offsets.get(AccGyroMagElement.class);
    accGyroMagOffset = accGyroMagIndex == null ? -1 : accGyroMagIndex;
    Integer gpsIndex = offsets.get(GpsElement.class);
    gpsOffset = gpsIndex == null ? -1 : gpsIndex;
    Integer positionIndex = offsets.get(PositionElement.class);
    positionOffset = positionIndex == null ? -1 : positionIndex;
    Integer quaternionIndex = offsets.get(QuaternionElement.class);
    quaternionOffset = quaternionIndex == null ? -1 : quaternionIndex;
    Integer sampleCountIndex = offsets.get(SampleCountElement.class);
    sampleCountOffset = sampleCountIndex == null ? -1 : sampleCountIndex;
    Integer statusIndex = offsets.get(StatusElement.class);
    statusOffset = statusIndex == null ? -1 : statusIndex;
    Integer temperatureIndex = offsets.get(TemperatureElement.class);
    temperatureOffset = temperatureIndex == null ? -1 : temperatureIndex;
    Integer velocityIndex = offsets.get(VelocityElement.class);
    velocityOffset = velocityIndex == null ? -1 : velocityIndex;
    Integer pressureIndex = offsets.get(PressureElement.class);
    pressureOffset = pressureIndex == null ? -1 : pressureIndex;

    // This runs after the offsets are set, so toString in the message can already list
    // orderedElements.
    for (DataElement je : this.elements) {
      if (je.getSize() <= 0) {
        String exM = "Unable to perform any sample file IO with the current data configuration. ";
        exM += je.getElementName() + " does not provide appropriate information. " + toString();
        throw new RuntimeException(exM);
      }
    }
    // computeMask creates its own instances from types instead of reusing elements.
    this.typeMask = computeMask(types);
  }


  /**
   * With the key missing, the default "" is passed to parseClassNames. Classes that fail to
   * resolve are dropped, so the result may hold fewer elements than configured.
   */
  public static DataConfiguration loadFromSettings() {
    String tmpClassNames = ConfigRegistry.getConfig("General").getProperty(configKey, "");
    Set<Class<? extends DataElement>> tmpClasses = parseClassNames(tmpClassNames);
    return new DataConfiguration(tmpClasses);
  }


  /**
   * Adds getSize of each element; an empty collection gives 0.
   */
  public static int totalSizeOf(Collection<? extends DataElement> elements) {
    int tmpTotalSize = 0;
    for (Iterator<? extends DataElement> iterator = elements.iterator(); iterator.hasNext();) {
      DataElement elem = iterator.next();
      tmpTotalSize += elem.getSize();
    }
    return tmpTotalSize;
  }


  /**
   * Names follow processing order, not storage order.
   */
  public String toString() {
    StringBuilder descBuilder = new StringBuilder();
    descBuilder.append("Data Configuration: ");
    for (DataElement elem : orderedElements) {
      descBuilder.append(elem.getElementName());
      descBuilder.append(", ");
    }
    // Removes the trailing ", "; with no elements it removes ": " instead, leaving "Data
    // Configuration".
    descBuilder.delete(descBuilder.length() - 2, descBuilder.length());
    return descBuilder.toString();
  }


  public boolean equals(Object other) {
    boolean equal = false;
    if (other instanceof DataConfiguration) {
      DataConfiguration otherConfig = (DataConfiguration) other;
      equal = otherConfig.typeMask == this.typeMask;
    }
    return equal;
  }


  /**
   * Returns the mask, so configurations that equals treats as equal also share a hash code.
   */
  public int hashCode() {
    return this.typeMask;
  }


  /**
   * Each type adds 1 << ordinal. For example, ordinals 0 and 3 give 1 + 8 = 9. The assert keeps
   * the shift inside the 32 bits of an int.
   */
  private static int computeMask(Collection<Class<? extends DataElement>> types) {
    List<DataElement> elements = instantiate(types);
    int tmpTypeMask = 0;
    for (DataElement element : elements) {
      int elementTypeOffset = element.getType().ordinal();
      assert ((elementTypeOffset >= 0) && (elementTypeOffset <= 31));
      tmpTypeMask += (1 << elementTypeOffset);
    }
    return tmpTypeMask;
  }


  /**
   * Walks every DataElement.Type and keeps those whose bit is set. For example, mask 5 (binary
   * 101) selects the types with ordinals 0 and 2.
   */
  private static Collection<Class<? extends DataElement>> classesForMask(int typeMask) {
    Collection<Class<? extends DataElement>> resultClasses = new ArrayList<>();
    for (DataElement.Type type : DataElement.Type.values()) {
      int elementTypeOffset = 1 << type.ordinal();
      if ((elementTypeOffset & typeMask) == 0) {
        continue;
      }
      resultClasses.add(type.getElementClass());
    }
    return resultClasses;
  }


  private static Collection<Class<? extends DataElement>> classesOf(
      Collection<DataElement> elements) {
    Collection<Class<? extends DataElement>> classes = new ArrayList<>();

    for (DataElement element : elements) {
      classes.add(element.getClass());
    }

    return classes;
  }


  /**
   * Splits on commas, trims each part and resolves it inside dataPackage. The result is a set, so
   * repeated names collapse to one class.
   */
  public static Set<Class<? extends DataElement>> parseClassNames(String names) {
    Set<Class<? extends DataElement>> tmpClasses = new HashSet<>();
    try {
      String[] split = names.split(",");
      for (int i = 0; i < split.length; i++) {
        @SuppressWarnings("unchecked")
        Class<? extends DataElement> elementClass = (Class<? extends DataElement>) Class
            .forName(dataPackage + "." + split[i].trim());
        tmpClasses.add(elementClass);
      }
    } catch (ClassNotFoundException exc) {
      log.error("Could not configure data configuration", exc);
    }
    return tmpClasses;
  }


  /**
   * Calls the no-argument constructor of each class in the collection's order.
   */
  private static List<DataElement> instantiate(Collection<Class<? extends DataElement>> classes) {
    List<DataElement> elements = new ArrayList<>();
    try {
      for (Class<? extends DataElement> tmpType : classes) {
        DataElement element = tmpType.newInstance();
        elements.add(element);
      }
    } catch (Exception exc) {
      log.error("Could not create new element instance", exc);
    }
    return elements;
  }
}
